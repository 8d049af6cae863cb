/*
 * Launches the scanning activity at a page's JavaScript request and reports the scan back to the
 * page. read checks the camera permission through the activity. execRead registers this object
 * with the hosting activity and starts BarcodeReaderActivity for a result, and onActivityResult
 * receives the outcome. Every path ends in barcodeReaderBackFunction, which calls
 * HBS.Device.takeQRScannerCallback with the escaped text and a result code from
 * BarcodeReaderActivity. isStarted and startCancelCount keep repeated calls from opening several
 * scanners.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.barcode;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;

/**
 * DESC : Barcode Reader
 */
public class BarcodeReader implements PreferenceManager.OnActivityResultListener
{

    private final String TAG = "BarcodeReader";

    // バーコードリーダーがスタートしているかどうか
    private boolean isStarted = false;

    // バーコードリーダー起動待ちカウンタ回数
    private int startCancelCount = 0;
    /**
     * Calls ignored while a scan is running before a new one is forced: with isStarted true, calls
     * one to ten only raise the count to 10, and the eleventh starts the activity again.
     */
    private static final int START_CANCEL_COUNT_MAX = 10;

    private WebViewActivity activity;

    private WebView webView;

    public BarcodeReader(WebViewActivity activity, WebView webview) {
        Log.d(TAG, "[Called] BarcodeReader()");
        this.activity = activity;
        this.webView  = webview;
    }

    /**
     * DESC : バーコードリーダー起動
     */
    @JavascriptInterface
    public void read() {

        // 権限をリクエストする
        activity.setBarcodeReaderPermission(this);
        // A false return is handled as permission already held, so the registration is cleared and
        // the scanner starts at once; otherwise onRequestPermissionsResult continues the flow.
        if (!PermissionUtil.requestBarcodeReaderPermission(activity)) {
            // 権限があった場合、フラグをクリアする
            activity.setBarcodeReaderPermission(null);
            execRead();
        }
        // 権限がない場合、何もせず処理を終了する
    }


    /**
     * DESC : バーコードリーダー起動実行
     */
    public void execRead() {

        if (isStarted && startCancelCount < START_CANCEL_COUNT_MAX) {
            startCancelCount++;
        } else {
            isStarted = true;
            startCancelCount = 0;
            boolean isStartActivity = false;

            // Without a camera the page gets RESULT_CAMERA_NOT_SUPPORT right away and no activity
            // is started.
            boolean isCameraSupport = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

            try {
                if (isCameraSupport) {
                    Intent intent = new Intent(activity, BarcodeReaderActivity.class);
                    // Registered before starting so the activity can pass the scanner's result to
                    // onActivityResult.
                    activity.setBarcodeReader(this);
                    activity.startActivityForResult(intent, 0);
                    isStartActivity = true;
                } else {
                    barcodeReaderBackFunction(BarcodeReaderActivity.RESULT_CAMERA_NOT_SUPPORT, "");
                }
            } catch (Exception e) {
                Log.e(TAG, "BARE0001", e.toString());
                barcodeReaderBackFunction(BarcodeReaderActivity.RESULT_ERROR, "");

            } finally {
                // If no activity was started, the flags are cleared so the next call is not
                // counted as a duplicate.
                if (!isStartActivity) {
                    isStarted = false;
                    startCancelCount = 0;
                }
            }
        }
    }

    /**
     * DESC : バーコードリーダー実行結果受け取り
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        String resultString = "";
        // The scanner's result code reaches the page unchanged; text is read only for RESULT_OK
        // with data present, otherwise an empty string is sent.
        int code = resultCode;

        try {
            if (data != null) {
                if (resultCode == BarcodeReaderActivity.RESULT_OK) {
                    // A missing extras bundle throws here, which the catch turns into
                    // RESULT_ERROR.
                    resultString = data.getExtras().getString(BarcodeReaderActivity.INTENT_EXTRA_DATA_RESULT_STRING);
                }
            } else {
                Log.e(TAG, "BARE0002", "onActivityResult data is null");
            }
            barcodeReaderBackFunction(code, resultString);
        } catch (Exception e) {
            Log.e(TAG, "BARE0003", e.toString());
            barcodeReaderBackFunction(BarcodeReaderActivity.RESULT_ERROR, "");
            return false;
        } finally {
            // Runs on every path, including the catch's early return, so a new scan can start and
            // results stop being routed here.
            isStarted = false;
            startCancelCount = 0;
            activity.setBarcodeReader(null);
        }
        return false;
    }

    /**
     * DESC : バーコードリーダーからの戻り処理
     */
    private void barcodeReaderBackFunction(int code, String resultString) {

        if (webView != null) {
            // 読み取り結果をJavaScriptの文字列リテラルとして埋め込めるようエスケープする
            String execJavaScriptStr = "javascript:HBS.Device.takeQRScannerCallback(null, '" + escapeJavaScriptString(resultString) + "', " + code + ");";

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                    webView.loadUrl(execJavaScriptStr);
                }
            });

        }
    }

    /**
     * DESC : JavaScriptの単一引用符文字列用にエスケープする
     */
    private static String escapeJavaScriptString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so those added before quotes are not doubled again; e.g.
        // It's a\b becomes It\'s a\\b. Line breaks and U+2028/U+2029 are escaped because they can
        // break the single-quoted literal, and % is written as a Unicode escape so it never
        // appears raw in the javascript: URL.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("%", "\\u0025")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * パーミッションリクエストの結果の処理メソッド
     *
     * @param grantResults パーミッションの許可（PERMISSION_GRANTED）
     */
    public void onRequestPermissionsResult(@NonNull int[] grantResults) {

        // Unregisters before acting; only the first grant result decides, and an empty array is
        // reported to the page as RESULT_PERMISSION_DENIED (3).
        activity.setBarcodeReaderPermission(null);

        // 権限が許可された場合
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // バーコードリーダーを起動する
            execRead();
        } else {
            // 権限が許可されなかった場合
            barcodeReaderBackFunction(BarcodeReaderActivity.RESULT_PERMISSION_DENIED, "");
        }
    }
}
