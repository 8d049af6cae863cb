/*
 * Connects a JavaScript call from the WebView to the camera barcode scanner screen, then returns
 * the result to the page as a JavaScript callback. read first asks for permission. If a request is
 * pending, the JSON is kept until onRequestPermissionsResult calls execRead. execRead blocks
 * repeated launches with isStarted and startCancelCount, registers this instance in the static
 * BarcodeReaderActivityV3 field and with the activity, then starts the scanner. onActivityResult
 * maps the outcome, calls back into the page and resets the launch state.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.barcode;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;

public class BarcodeReaderV3 implements PreferenceManager.OnActivityResultListener {
    private static final String TAG = "BarcodeReaderV3";
    private final WebViewActivity activity;
    private final WebView webView;
    private boolean isStarted = false;
    /**
     * Counts calls ignored while a scan is running. Starting from 0, calls one to ten raise it to
     * 10 and return. On the eleventh call the guard fails and the scanner is launched again.
     */
    private int startCancelCount = 0;
    private static final int START_CANCEL_COUNT_MAX = 10; // 起動済みのまま10回呼ばれたら再起動を許可する
    /**
     * Keeps the JSON from read while a permission request is pending. It is cleared after the
     * permission result is handled.
     */
    private String _json = null;

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     * @param webView  WebView
     */
    public BarcodeReaderV3(
            WebViewActivity activity,
            WebView webView
    ) {
        Log.d(TAG, "[Called] BarcodeReader()");
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * バーコードリーダー起動
     */
    @JavascriptInterface
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    public void read(String json) {
        // Registers this object so the permission result can be sent here. If
        // requestBarcodeReaderPermission returns false, the registration is dropped and the scan
        // runs at once.
        activity.setBarcodeReaderV3Permission(this);
        if (PermissionUtil.requestBarcodeReaderPermission(activity)) {
            _json = json;
        } else {
            activity.setBarcodeReaderV3Permission(null);
            execRead(json);
        }
    }

    public void execRead(String json) {
        Log.d(TAG, "[Called] read()");

        if (isStarted && startCancelCount < START_CANCEL_COUNT_MAX) {
            // すでに起動済みの場合はカウントアップしてそのまま終了
            startCancelCount++;
            Log.w(TAG, "startCancelCount:" + startCancelCount);
            return;
        } else {
            // 各カウンターリセット、起動済みにする
            isStarted = true;
            startCancelCount = 0;
        }

        boolean isStartActivity = false;
        // Without a camera feature no screen is started, and the page receives code 1.
        boolean _isCameraSupport = this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        try {
            if (_isCameraSupport) {
                Intent intent = new Intent(activity, BarcodeReaderActivityV3.class);
                intent.putExtra("barcode_json", json);

                // BarcodeReaderActivityV3 からアクティビティ完了時にこのインスタンスへアクセスする
                BarcodeReaderActivityV3.barcodeReaderV3 = this;
                this.activity.setBarcodeReaderV3(this);
                activity.startActivityForResult(intent, 0);
                isStartActivity = true;
            } else {
                barcodeReaderBackFunction(1, "");
            }
        } catch (Exception e) {
            ErrLog.I0001.Err(e.toString());
            BarcodeReaderActivityV3.barcodeReaderV3 = null; // 例外発生時は破棄しておく
            // Any failure while starting is reported to the page as code 99.
            barcodeReaderBackFunction(99, "");
        } finally {
            // Resets the flag on the no-camera and exception paths. Otherwise the next ten read
            // calls would be silently ignored.
            if (!isStartActivity) {
                // カウントリセット、起動状態を未起動に変更
                isStarted = false;
                startCancelCount = 0;
            }
        }

        Log.d(TAG, "[Called] read() done");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[Called] onActivityResult()");
        boolean result = false;
        int _resultCode = resultCode;
        String resultString = "";
        try {
            // Code 80 is treated as success for the callback. Unlike other codes, it leaves this
            // instance registered with the scanner screen.
            if (_resultCode == 80) _resultCode = 0; // 80 は 0 として扱う
            try {
                if (data != null && _resultCode == 0) {
                    Bundle bundle = data.getExtras();
                    // Missing extras jump to the catch, so the page gets 99 and the method returns
                    // false.
                    if (bundle == null) throw new NullPointerException("data-extras is null");
                    resultString = bundle.getString("resultString");
                } else {
                    // The page still receives the original code, with an empty string that becomes
                    // "{}".
                    ErrLog.I0002.Err("onActivityResult data is null");
                }
                barcodeReaderBackFunction(_resultCode, resultString);
            } catch (Exception e) {
                ErrLog.I0003.Err(e.toString());
                barcodeReaderBackFunction(99, "");
                return result;
            }

            result = true;
        } finally {
            //カウントリセット、起動状態を未起動に変更
            isStarted = false;
            startCancelCount = 0;
            if (resultCode != 80) {
                this.activity.setBarcodeReaderV3(null);
                BarcodeReaderActivityV3.barcodeReaderV3 = null;
            }
        }

        return result;
    }

    private void barcodeReaderBackFunction(int resultCode, String msg) {
        Log.d(TAG, "[Called] barcodeReaderBackFunction()");
        if (this.webView == null) return;
        final String execJavaScriptStr = "javascript:" +
                "HBS.Device.takeQRScannerV3Callback(" + resultCode + ", " + ((msg.length() == 0) ? "{}" : msg.replace("%", "%25")) + ");";
        // JavascriptInterface calls arrive off the UI thread, but WebView.loadUrl must run on it.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                BarcodeReaderV3.this.webView.loadUrl(execJavaScriptStr);
            }
        });
    }

    public void onRequestPermissionsResult( @NonNull int[] grantResults) {
        activity.setBarcodeReaderV3Permission(null);
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            execRead(this._json);
        } else {
            // An empty result array or a denial is reported as code 3.
            barcodeReaderBackFunction(3, "");
        }
        this._json = null;
    }

    /**
     * エラーログ
     */
    private enum ErrLog {
        I0001, I0002, I0003,
        ;
        /**
         * The message code drops the enum name's first letter: I0002 gives "BRV30002".
         */
        public void Err(String msg) {
            Log.e(
                    TAG,
                    "BRV3" + name().substring(1),
                    msg
            );
        }
    }
}
