/*
 * Bridges JavaScript in a WebView page to the shared BLE helper returned by
 * Bluetooth.getInstance(). Each @JavascriptInterface method first checks for BLE support and
 * Android 5.0 or later. It then parses its string arguments into UUIDs or bytes and hands the work
 * to the helper. Results come back through the BluetoothResultCallback methods, which post to
 * mHandler and load a javascript: URL calling the matching HBS.BLE.*Callback with a numeric error
 * code. Validation failures take the same posted path, so the page gets its answer asynchronously
 * either way. Discovery can pause for a runtime permission request: discover saves its arguments
 * and registers with the activity, and onRequestPermissionsResult later resumes or fails it.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.device.ble.Bluetooth;
import jp.privatra.kb.client_mitsuichemicals.addon.device.ble.BluetoothResultCallback;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class KaisakuBluetooth implements BluetoothResultCallback
{
    private WebViewActivity mActivity = null;
    private WebView mWebView = null;
    /**
     * Every result callback and the discovery stop task run through this handler, so WebView calls
     * happen on its thread.
     */
    private Handler mHandler = null;

    private static final String TAG = "KaisakuBluetooth";

    /**
     * Hold the discover arguments only while a permission request is pending;
     * onRequestPermissionsResult reads them and then resets them to null and 0.
     */
    private String _serviceUUIDList = null;
    private int _timeOutMs = 0;

    /**
     * 検索停止タスク
     */
    private Runnable mDiscoverStop = new Runnable()
    {
        // Posted by execDiscover after the timeout to end the scan. Keeping a single Runnable
        // instance lets removeCallbacks cancel a stop that is still pending from an earlier
        // discover.
        public void run()
        {
            Bluetooth ble = Bluetooth.getInstance();
            ble.stoptDiscoverDevice();
        }
    };

    /**
     * Constructor
     */
    public KaisakuBluetooth(WebViewActivity activity, WebView webview, Handler handler)
    {
        mActivity = activity;
        mWebView = webview;
        mHandler = handler;

        // BLE対応デバイスでなければなにもしない
        if (!mActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
            // BLE_APIによるBLE機能エミュレートの場合
            !mActivity.getPackageManager()
                .hasSystemFeature("jp.gr.java_conf.ble_profile.api.gatt")) {
            Log.w(TAG, "Not compatible with BLE");
            // Returning here skips registering with the helper singleton. Each interface method
            // repeats these checks and reports error 52 by itself, so the page still gets an
            // answer.
            return;
        }

        // Android5.0未満はなにもしない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.w(TAG, "Not compatible with BLE");
            return;
        }

        // BluetoothManager取得
        final BluetoothManager bluetoothManager =
                (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);

        // BluetoothManagerとコールバックを設定
        Bluetooth ble = Bluetooth.getInstance();
        ble.setBluetoothManager(bluetoothManager);
        // Registers this object to receive the helper's asynchronous results, which arrive in the
        // *Result methods below.
        ble.setResultCallback(this);
    }

    /**
     * 接続可能デバイスの検索開始
     */
    @JavascriptInterface
    public void discover(String serviceUUIDList, int timeOutMs)
    {
        // Registering with the activity lets a permission result that arrives later be routed back
        // to onRequestPermissionsResult.
        mActivity.setKaisakuBluetooth(this);

        // BLE利用に必要なRuntimePermissionを要求して未許可であれば許可を促す
        if (PermissionUtil.requestBluetoothPermission(mActivity)) {
            // 権限要求した場合、権限コールバックで処理する
            _serviceUUIDList = serviceUUIDList;
            // The arguments are kept because the scan cannot start until the permission callback
            // says the request was granted.
            _timeOutMs = timeOutMs;
        }
        else {
            // 権限要求しなかった場合、そのまま実行
            mActivity.setKaisakuBluetooth(null);
            // The activity's reference is cleared first so that no later permission result is
            // routed to this object for this call.
            execDiscover(serviceUUIDList, timeOutMs);
        }
    }

    /**
     * 接続可能デバイスの検索開始(権限有り確認後)
     */
    private void execDiscover(String serviceUUIDList, int timeOutMs)
    {
        // BLE対応デバイスでなければエラー
        if (!mActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                !mActivity.getPackageManager()
                        .hasSystemFeature("jp.gr.java_conf.ble_profile.api.gatt")) {
            Log.w(TAG, "Not compatible with BLE");
            // Error 52 means BLE is unavailable; discoverDeviceResult with a null map makes the
            // page receive discoverCallback(null,52).
            discoverDeviceResult(null, 52);
            return ;
        }

        // Android5.0未満はエラー
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.w(TAG, "Not compatible with BLE");
            discoverDeviceResult(null, 52);
            return;
        }

        // A negative timeout is rejected with 41. A timeout of 0 is accepted and schedules the
        // stop right after the scan starts.
        if (timeOutMs < 0) {
            Log.w(TAG, "discover parameter error. timeOutMs=" + String.valueOf(timeOutMs));
            discoverDeviceResult(null, 41);
            return;
        }

        // BluetoothサービスがON(サポート)されているか
        Bluetooth ble = Bluetooth.getInstance();
        if (!ble.isSupport())
        {
            Log.w(TAG, "Bluetooth Off.");
            // Error 54 is reported when the helper says Bluetooth is not on or not supported.
            discoverDeviceResult(null, 54);
            return;
        }

        // serviceUUIDList変換
        UUID[] uuidLeDeviceList = null;
        // A null list leaves the array null, and null is what gets passed to startDiscoverDevice.
        if (serviceUUIDList != null)
        {
            // The split does not trim. For "A,B" with valid UUIDs both parse, but "A, B" leaves a
            // leading space that UUID.fromString rejects, giving error 70. An empty string splits
            // to one empty element, which also fails with 70.
            String[] uuidList = serviceUUIDList.split(",");
            try
            {
                // The array has one slot per comma-separated entry; one bad entry aborts the whole
                // call.
                uuidLeDeviceList = new UUID[uuidList.length];
                for (int cnt=0; cnt<uuidList.length; cnt++)
                {
                    uuidLeDeviceList[cnt] = UUID.fromString(uuidList[cnt]);
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Service UUID is invalid.", e);
                discoverDeviceResult(null, 70);
                return;
            }
        }

        // 接続可能デバイスの検索開始
        mHandler.removeCallbacks(mDiscoverStop);
        ble.startDiscoverDevice(uuidLeDeviceList);
        // For example, timeOutMs 5000 stops the scan five seconds after it starts. Results reach
        // discoverDeviceResult through the helper.
        mHandler.postDelayed(mDiscoverStop, timeOutMs);
    }


    /**
     * デバイスへの接続
     */
    @JavascriptInterface
    public void connect(String peripheralID)
    {
        // BLE対応デバイスでなければエラー
        if (!mActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
            // BLE_APIによるBLE機能エミュレートの場合
            !mActivity.getPackageManager()
                .hasSystemFeature("jp.gr.java_conf.ble_profile.api.gatt"))
        {
            Log.w(TAG, "Not compatible with BLE");
            // Errors are delivered as connectCallback(null, code); a successful connection is
            // reported later by the helper through connectResult.
            connectResult(null, 52);
            return;
        }

        // Android5.0未満はエラー
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.w(TAG, "Not compatible with BLE");
            connectResult(null, 52);
            return;
        }

        // pheripheralIDチェック
        if (peripheralID == null)
        {
            Log.w(TAG, "connect parameter error. peripheralID=null");
            // A null ID gives error 40. Non-null IDs are not checked here; their format is left to
            // connectLeDevice.
            connectResult(null, 40);
            return;
        }

        // インスタンス取得
        Bluetooth ble = Bluetooth.getInstance();

        // 実行
        ble.connectLeDevice(peripheralID, mActivity.getApplicationContext());
    }

    /**
     * デバイスとの切断
     */
    @JavascriptInterface
    public void disconnect()
    {
        // BLE対応デバイスでなければエラー
        if (!mActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                // BLE_APIによるBLE機能エミュレートの場合
                !mActivity.getPackageManager()
                        .hasSystemFeature("jp.gr.java_conf.ble_profile.api.gatt"))
        {
            Log.w(TAG, "Not compatible with BLE");
            // disconnect takes no arguments, so support is the only check; the outcome arrives
            // through disconnectResult.
            disconnectResult(52);
            return;
        }

        // Android5.0未満はエラー
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.w(TAG, "Not compatible with BLE");
            disconnectResult(52);
            return;
        }

        // インスタンス取得
        Bluetooth ble = Bluetooth.getInstance();

        // 実行
        ble.disconnectLeDevice();
    }

    /**
     * デバイスの提供するサービスの検索
     */
    @JavascriptInterface
    public void discoverServices(String serviceUUIDList)
    {
        // BLE対応デバイスでなければエラー
        if (!mActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                // BLE_APIによるBLE機能エミュレートの場合
                !mActivity.getPackageManager()
                        .hasSystemFeature("jp.gr.java_conf.ble_profile.api.gatt"))
        {
            Log.w(TAG, "Not compatible with BLE");
            // Same support checks as the other methods, reported as
            // discoverServicesCallback(null,52).
            discoverServicesResult(null, 52);
            return;
        }

        // Android5.0未満はエラー
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.w(TAG, "Not compatible with BLE");
            discoverServicesResult(null, 52);
            return;
        }

        // serviceUUIDList変換
        UUID[] uuidServiceList = null;
        // A null filter is passed through as a null array; a list with any malformed UUID fails as
        // a whole with 70.
        if (serviceUUIDList != null)
        {
            String[] uuidList = serviceUUIDList.split(",");
            try
            {
                uuidServiceList = new UUID[uuidList.length];
                for (int cnt=0; cnt<uuidList.length; cnt++)
                {
                    uuidServiceList[cnt] = UUID.fromString(uuidList[cnt]);
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Service UUID is invalid.", e);
                // Error 70 is used for bad service UUIDs in every method here.
                discoverServicesResult(null, 70);
                return;
            }
        }

        // インスタンス取得
        Bluetooth ble = Bluetooth.getInstance();

        // 実行
        ble.discoverServices(uuidServiceList);
    }

    /**
     * サービスが提供するCharacteristicの検索
     */
    @JavascriptInterface
    public void discoverCharacteristics(String characteristicList, String serviceUUID)
    {
        // BLE対応デバイスでなければエラー
        if (!mActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                // BLE_APIによるBLE機能エミュレートの場合
                !mActivity.getPackageManager()
                        .hasSystemFeature("jp.gr.java_conf.ble_profile.api.gatt"))
        {
            Log.w(TAG, "Not compatible with BLE");
            discoverCharacteristicsResult(null, 52);
            return;
        }

        // Android5.0未満はエラー
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.w(TAG, "Not compatible with BLE");
            discoverCharacteristicsResult(null, 52);
            return;
        }

        // serviceUUIDチェック
        if (serviceUUID == null)
        {
            Log.w(TAG, "discoverCharacteristics parameter error. serviceUUID=null");
            // The service UUID is required (40 if null) and is parsed before the characteristic
            // list, so a bad service reports 70 even when the list is also bad.
            discoverCharacteristicsResult(null, 40);
            return;
        }

        UUID uuidService;
        try
        {
            uuidService = UUID.fromString(serviceUUID);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Service UUID is invalid.", e);
            discoverCharacteristicsResult(null, 70);
            return;
        }

        // characteristicUUIDList変換
        UUID[] uuidCharacteristicList = null;
        if (characteristicList != null)
        {
            // Same comma split as the service lists with no trimming, but a failure here reports
            // 79, the code for bad characteristic UUIDs.
            String[] uuidList = characteristicList.split(",");
            try
            {
                uuidCharacteristicList = new UUID[uuidList.length];
                for (int cnt=0; cnt<uuidList.length; cnt++)
                {
                    uuidCharacteristicList[cnt] = UUID.fromString(uuidList[cnt]);
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Characteristic UUID is invalid.", e);
                discoverCharacteristicsResult(null, 79);
                return;
            }
        }

        // インスタンス取得
        Bluetooth ble = Bluetooth.getInstance();

        // 実行
        ble.discoverCharacteristics(uuidCharacteristicList, uuidService);
    }


    /**
     * characteristicの値を取得する
     */
    @JavascriptInterface
    public void readValue(String characteristicUUID, String serviceUUID)
    {
        // BLE対応デバイスでなければエラー
        if (!mActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                // BLE_APIによるBLE機能エミュレートの場合
                !mActivity.getPackageManager()
                        .hasSystemFeature("jp.gr.java_conf.ble_profile.api.gatt"))
        {
            Log.w(TAG, "Not compatible with BLE");
            readValueResult(null, 52);
            return;
        }

        // Android5.0未満はエラー
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.w(TAG, "Not compatible with BLE");
            readValueResult(null, 52);
            return;
        }

        // serviceUUIDチェック
        if (serviceUUID == null)
        {
            // Null checks run in argument-independent order: service first (40), then
            // characteristic (41), then parsing (70, then 79).
            Log.w(TAG, "discoverCharacteristics parameter error. serviceUUID=null.");
            readValueResult(null, 40);
            return;
        }

        // characteristicUUIDチェック
        if (characteristicUUID == null)
        {
            Log.w(TAG, "discoverCharacteristics parameter error. characteristicUUID=null.");
            // Error 41 here means a null characteristic, while in execDiscover the same code means
            // a negative timeout.
            readValueResult(null, 41);
            return;
        }

        UUID uuidService;
        try
        {
            uuidService = UUID.fromString(serviceUUID);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Service UUID is invalid.", e);
            readValueResult(null, 70);
            return;
        }

        UUID uuidCharacteristic;
        try
        {
            // The JavaScript argument order is characteristic then service, and that order is kept
            // in the call to ble.readValue.
            uuidCharacteristic = UUID.fromString(characteristicUUID);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Characteristic UUID is invalid.", e);
            readValueResult(null, 79);
            return;
        }

        // インスタンス取得
        Bluetooth ble = Bluetooth.getInstance();

        // 実行
        ble.readValue(uuidCharacteristic, uuidService);
    }


    /**
     * characteristicへの値書き込み
     */
    @JavascriptInterface
    public void writeValue(String serviceUUID, String characteristicUUID, String writeValue)
    {
        // BLE対応デバイスでなければエラー
        if (!mActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                // BLE_APIによるBLE機能エミュレートの場合
                !mActivity.getPackageManager()
                        .hasSystemFeature("jp.gr.java_conf.ble_profile.api.gatt"))
        {
            Log.w(TAG, "Not compatible with BLE");
            writeValueResult(52);
            return;
        }

        // Android5.0未満はエラー
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.w(TAG, "Not compatible with BLE");
            writeValueResult(52);
            return;
        }

        // serviceUUIDチェック
        if (serviceUUID == null)
        {
            Log.w(TAG, "writeValue parameter error. serviceUUID=null.");
            // Note the argument order differs from readValue: service comes first here, but
            // ble.writeValue is given the characteristic first.
            writeValueResult(40);
            return;
        }

        // characteristicUUIDチェック
        if (characteristicUUID == null)
        {
            Log.w(TAG, "writeValue parameter error. characteristicUUID=null.");
            writeValueResult(41);
            return;
        }

        // writeValueチェック
        if (writeValue == null)
        {
            Log.w(TAG, "writeValue parameter error. writeValue=null");
            // Each missing argument has its own code: 40 service, 41 characteristic, 42 value. Bad
            // parses give 70, 79 and 43.
            writeValueResult(42);
            return;
        }

        UUID uuidService;
        try
        {
            uuidService = UUID.fromString(serviceUUID);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Service UUID is invalid.", e);
            writeValueResult(70);
            return;
        }

        UUID uuidCharacteristic;
        try
        {
            uuidCharacteristic = UUID.fromString(characteristicUUID);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Characteristic UUID is invalid.", e);
            writeValueResult(79);
            return;
        }

        byte[] writeBValue;
        try
        {
            // The value must be bare comma-separated decimals with no brackets or spaces. For
            // example "1,2,255" becomes bytes 1, 2, -1, because the cast keeps the low 8 bits;
            // "[1,2]", "1, 2" or "" throw and give error 43.
            writeBValue = convertUint8ArrayToBytes(writeValue);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Write buffer not a Uint8Array.", e);
            writeValueResult(43);
            return;
        }

        // インスタンス取得
        Bluetooth ble = Bluetooth.getInstance();

        // 実行
        ble.writeValue(uuidCharacteristic, uuidService, writeBValue);
    }


    /**
     * 変更通知の開始・停止
     */
    @JavascriptInterface
    public void  setNotifyValue(String serviceUUID, String characteristicUUID, boolean notifyValue)
    {
        // BLE対応デバイスでなければエラー
        if (!mActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                // BLE_APIによるBLE機能エミュレートの場合
                !mActivity.getPackageManager()
                        .hasSystemFeature("jp.gr.java_conf.ble_profile.api.gatt"))
        {
            Log.w(TAG, "Not compatible with BLE");
            // The characteristic string is echoed back even on errors so the page can tell which
            // subscription failed.
            setNotifyValueResult(characteristicUUID, null, 52);
            return;
        }

        // Android5.0未満はエラー
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.w(TAG, "Not compatible with BLE");
            setNotifyValueResult(characteristicUUID, null, 52);
            return;
        }

        // There is no separate null check here. UUID.fromString throws on null, and the catch
        // turns it into 70 or 79.
        UUID uuidService;
        try
        {
            uuidService = UUID.fromString(serviceUUID);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Service UUID is invalid.", e);
            setNotifyValueResult(characteristicUUID, null, 70);
            return;
        }

        UUID uuidCharacteristic;
        try
        {
            uuidCharacteristic = UUID.fromString(characteristicUUID);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Characteristic UUID is invalid.", e);
            setNotifyValueResult(characteristicUUID, null, 79);
            return;
        }

        // インスタンス取得
        Bluetooth ble = Bluetooth.getInstance();

        // 実行
        ble.setNotifyValue(uuidService, uuidCharacteristic, notifyValue);
    }


    /**
     * デバイスの検索結果
     */
    @Override
    public void discoverDeviceResult(final HashMap<String, BluetoothDevice> mapScanLeDevice, final int error)
    {
        /**
         * UIスレッド更新
         */
        mHandler.post(new Runnable() {
            // Runs on the handler's thread. A null map means failure or no result and sends null
            // for devices.
            public void run()
            {
                String execJavaScriptStr = "";
                if (mapScanLeDevice != null)
                {
                    // json生成
                    //   HBS.BLE.discoverCallback(devices, error);
                    //   deviceは peripheralsの配列
                    //   perlipheralsは {id:peripheralID, name:名前} のJSON
                    List<String> list = new ArrayList<String>();
                    // The devices are iterated in HashMap order, so their order in the callback is
                    // not defined.
                    for (Map.Entry<String, BluetoothDevice> entry : mapScanLeDevice.entrySet())
                    {
                        HashMap<String, String> map = new HashMap<String, String>();

                        // A device without a name gets an empty string, so each entry still has
                        // both keys.
                        String name = entry.getValue().getName();
                        if (name == null)
                        {
                            name = "";
                        }
                        map.put("name", name);
                        map.put("id", entry.getKey());

                        // JSONObject is built from a HashMap, so the order of the "name" and "id"
                        // keys in its text is not fixed either.
                        JSONObject json = new JSONObject(map);
                        list.add(json.toString());
                    }

                    // list.toString() joins entries as "[{...}, {...}]", which is valid JSON text.
                    // It is passed in single quotes, so the page receives a string to parse.
                    // Escaping is needed because a device name may hold a quote or backslash, for
                    // example '[{"name":"A\'s","id":"X"}]'.
                    execJavaScriptStr = "javascript:HBS.BLE.discoverCallback('" + escapeJsString(list.toString()) + "'," + String.valueOf(error) + ");";
                }
                else
                {
                    execJavaScriptStr = "javascript:HBS.BLE.discoverCallback(null," + String.valueOf(error) +");";
                }

                // スクリプトの実行
                mWebView.loadUrl(execJavaScriptStr);

            }
        });
    }

    /**
     * デバイスへの接続結果
     */
    @Override
    public void connectResult(final String peripheralID, final int error)
    {
        /**
         * UIスレッド更新
         */
        mHandler.post(new Runnable()
        {
            public void run()
            {
                String execJavaScriptStr = "";
                if (peripheralID != null)
                {
                    //   HBS.BLE.connectCallback(peripheralID, error);
                    execJavaScriptStr = "javascript:HBS.BLE.connectCallback('" + escapeJsString(peripheralID) + "'," + String.valueOf(error) + ");";
                }
                else
                {
                    execJavaScriptStr = "javascript:HBS.BLE.connectCallback(null," + String.valueOf(error) +");";
                }

                // スクリプトの実行
                mWebView.loadUrl(execJavaScriptStr);

            }
        });
    }

    /**
     * デバイス切断結果
     */
    @Override
    public void disconnectResult(final int error)
    {
        /**
         * UIスレッド更新
         */
        mHandler.post(new Runnable()
        {
            public void run()
            {
                // Only the error code is passed; there is no payload to format.
                String execJavaScriptStr = "javascript:HBS.BLE.disconnectCallback(" + String.valueOf(error) + ");";

                // スクリプトの実行
                mWebView.loadUrl(execJavaScriptStr);

            }
        });
    }

    /**
     * サービスの検索結果
     */
    @Override
    public void discoverServicesResult(final UUID[] serviceUUIDList, final int error)
    {
        /**
         * UIスレッド更新
         */
        mHandler.post(new Runnable()
        {
            public void run()
            {
                String execJavaScriptStr = "";
                if (serviceUUIDList != null)
                {
                    // discoverServicesCallback(serviceList, error)
                    //    serviceList : [ServiceUUID1, ServiceUUID2, ...]
                    List<String> list = new ArrayList<String>();
                    for (UUID strUUId : serviceUUIDList)
                    {
                        list.add(strUUId.toString());
                    }
                    // UUID strings contain only hex digits and dashes, so the JSON array text can
                    // go inside single quotes without escaping, e.g.
                    // '["0000180d-0000-1000-8000-00805f9b34fb"]'.
                    JSONArray jsParam = new JSONArray(list);
                    execJavaScriptStr = "javascript:HBS.BLE.discoverServicesCallback('" + jsParam.toString() + "'," + String.valueOf(error) + ");";
                }
                else
                {
                    execJavaScriptStr = "javascript:HBS.BLE.discoverServicesCallback(null," + String.valueOf(error) +");";
                }

                // スクリプトの実行
                mWebView.loadUrl(execJavaScriptStr);

            }
        });
    }

    /**
     * Characteristicの検索結果
     */
    @Override
    public void discoverCharacteristicsResult(final UUID[] characteristicUUIDList, final int error)
    {
        /**
         * UIスレッド更新
         */
        mHandler.post(new Runnable()
        {
            public void run()
            {
                // The list is created outside the null check but is only filled when
                // characteristicUUIDList is non-null.
                List<String> list = new ArrayList<String>();
                String execJavaScriptStr = "";
                if (characteristicUUIDList != null)
                {
                    // discoverCharacteristicsCallback(characteristicList, error);
                    //   characteristicList : [CharacteristicUUID1, CharacteristicUUID2, ...]

                    for (UUID strUUId : characteristicUUIDList)
                    {
                        list.add(strUUId.toString());
                    }

                    JSONArray jsParam = new JSONArray(list);
                    // As with services, the page receives a JSON array as a string; null means no
                    // result, with the reason given in error.
                    execJavaScriptStr = "javascript:HBS.BLE.discoverCharacteristicsCallback('" + jsParam.toString() + "'," + String.valueOf(error) + ");";
                }
                else
                {
                    execJavaScriptStr = "javascript:HBS.BLE.discoverCharacteristicsCallback(null," + String.valueOf(error) +");";
                }

                // スクリプトの実行
                mWebView.loadUrl(execJavaScriptStr);

            }
        });
    }


    /**
     * characteristicの値取得
     */
    @Override
    public void readValueResult(final byte[] readValue, final int error)
    {
        /**
         * UIスレッド更新
         */
        mHandler.post(new Runnable()
        {
            public void run()
            {
                String execJavaScriptStr = "";
                if (readValue != null)
                {
                    // readValueCallback(recieved_buffer, error)
                    String jsParam = convertByteToUint8Array(readValue);
                    // Java bytes are signed, so 0xFF is written as -1, and Uint8Array stores -1 as
                    // 255; the page sees the unsigned value.
                    execJavaScriptStr = "javascript:HBS.BLE.readValueCallback(" + jsParam.toString() + "," + String.valueOf(error) + ");";
                }
                else
                {
                    execJavaScriptStr = "javascript:HBS.BLE.readValueCallback(null," + String.valueOf(error) +");";
                }

                // スクリプトの実行
                mWebView.loadUrl(execJavaScriptStr);

            }
        });
    }


    /**
     * characteristicへの値送信
     */
    @Override
    public void writeValueResult(final int error)
    {
        /**
         * UIスレッド更新
         */
        mHandler.post(new Runnable()
        {
            public void run()
            {
                String execJavaScriptStr = "javascript:HBS.BLE.writeValueCallback(" + String.valueOf(error) + ");";

                // スクリプトの実行
                mWebView.loadUrl(execJavaScriptStr);

            }
        });
    }


    /**
     * Characteristicの変更通知
     */
    @Override
    public void setNotifyValueResult(final String characteristicUUID, final byte[] readValue, final int error)
    {
        /**
         * UIスレッド更新
         */
        mHandler.post(new Runnable()
        {
            public void run()
            {
                String execJavaScriptStr = "";
                if (readValue != null)
                {
                    // setNotifyValueCallback(characteristicUUID, recieved_buffer, error)
                    String jsParam = convertByteToUint8Array(readValue);
                    // String.valueOf means a null characteristic UUID reaches the page as the text
                    // 'null', escaped like any other string.
                    execJavaScriptStr = "javascript:HBS.BLE.setNotifyValueCallback('" + escapeJsString(String.valueOf(characteristicUUID)) + "', " + jsParam.toString() + "," + String.valueOf(error) + ");";
                }
                else
                {
                    // A null readValue is how both errors and acknowledgements without data are
                    // sent to the page.
                    execJavaScriptStr = "javascript:HBS.BLE.setNotifyValueCallback('" + escapeJsString(String.valueOf(characteristicUUID)) + "', null," + String.valueOf(error) + ");";
                }

                // スクリプトの実行
                mWebView.loadUrl(execJavaScriptStr);

            }
        });
    }


    /**
     * シングルクォートで囲むJavaScript文字列リテラル用のエスケープ
     */
    private static String escapeJsString(String str)
    {
        // Backslashes are doubled before quotes are escaped; doing quotes first would double the
        // backslash just added. Example: a'b\c becomes a\'b\\c.
        return str.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * byte->Uint8Array文字列変換
     */
    private String convertByteToUint8Array(byte[] datas)
    {
        // Produces JavaScript source, not JSON. For example {1,-2} becomes "new
        // Uint8Array([1,-2])", and null or empty input becomes "new Uint8Array([])".
        StringBuilder strbuilder = new StringBuilder();

        // 先頭追加
        strbuilder.append("new Uint8Array([");

        // 本体追加
        if (datas!=null && datas.length>0)
        {
            for (byte data : datas)
            {
                // Each byte is printed as a signed decimal followed by a comma; the last comma is
                // removed below.
                strbuilder.append(String.format("%d,", data));
            }

            // 最後の1文字削除(カンマ)
            if (strbuilder.length() > 0) {
                strbuilder.deleteCharAt(strbuilder.length() - 1);
            }
        }

        // 後方追加
        strbuilder.append("])");

        return strbuilder.toString();
    }

    /**
     * Uint8Array文字列 -> byte変換
     */
    private byte[] convertUint8ArrayToBytes(String uint8Array)
    {
        // This is the inverse format of convertByteToUint8Array's list body, without the
        // surrounding brackets. Any entry that is not an integer throws NumberFormatException, and
        // writeValue catches that.
        String[] datas = uint8Array.split(",");
        byte[] bData = new byte[datas.length];
        for (int cnt=0; cnt<datas.length; cnt++)
        {
            // Values outside -128..255 are not rejected; the cast keeps the low 8 bits, so "256"
            // becomes 0.
            bData[cnt] = (byte) Integer.parseInt(datas[cnt]);
        }
        return bData;
    }

    /**
     * パーミッション要求の結果
     * @param grantResults Activity#onRequestPermissionsResultのgrantResults
     */
    public void onRequestPermissionsResult(@NonNull int[] grantResults) {
        // Clearing the activity's reference first means any further permission result is not
        // delivered to this object.
        mActivity.setKaisakuBluetooth(null);
        // An empty result array, for example from an interrupted request, is treated as denied and
        // reported with error 53.
        if (grantResults.length > 0) {
            // BLE機能が必要になったときに権限がまだ取得されていない場合ここに分岐
            boolean granted = true;
            // All requested permissions must be granted; a single denial stops the scan with error
            // 53.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // 1つでも拒否されている場合、処理継続不可能と判断
                    granted = false;
                    break;
                }
            }
            if (granted) {
                // 権限要求の結果が取れたので検索開始
                execDiscover(_serviceUUIDList, _timeOutMs);
            }
            else {
                // 権限が1つでもなければ、探すものがないとして処理終了
                discoverDeviceResult(null, 53);
            }
        }
        else {
            // 権限要求の結果がなければ、探すものがないとして処理終了
            discoverDeviceResult(null, 53);
        }
        // The reset happens after execDiscover has already read the saved values, and in the
        // failure branches too, so a later discover starts from nothing.
        _serviceUUIDList = null;
        _timeOutMs = 0;
    }
}
