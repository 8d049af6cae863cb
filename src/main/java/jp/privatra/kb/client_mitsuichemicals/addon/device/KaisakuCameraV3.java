/*
 * Subclass of KaisakuCameraV2 that only changes where capture results go: it passes the callback
 * JSON object to HBS.Camera.V3.Picture.captureCallback on the UI thread.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device;

import android.webkit.WebView;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONObject;

public class KaisakuCameraV3 extends KaisakuCameraV2 {

    public KaisakuCameraV3(WebViewActivity activity, WebView webView) {
        super(activity, webView);
    }

    @Override
    protected void callBackFunction(JSONObject callBackJson) {
        // With no WebView the result is dropped.
        if (webView != null) {
            final String execJavaScriptStr = "javascript:HBS.Camera.V3.Picture.captureCallback("+callBackJson.toString()+");";
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The log tag stays "KaisakuCameraV2" even though this is the V3 path.
                    Log.d("KaisakuCameraV2", "execJavaScriptStr:" + execJavaScriptStr);
                    webView.loadUrl(execJavaScriptStr);
                }
            });
        }
    }
}
