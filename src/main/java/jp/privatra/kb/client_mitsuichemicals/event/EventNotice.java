/*
 * Delivers event notifications from native code to the page in a WebView by loading javascript:
 * URLs that call HBS.Event functions. Each call is wrapped in try/catch, so a page without that
 * object ignores it. The constructor registers this object as a listener on the EMWebViewClient,
 * whose status decides whether a script runs at once or is queued. Queued scripts run in order
 * when the client reports onPageFinished. Notifications carrying text wait in a single slot until
 * the next page start moves them into the queue, so they reach the page loaded after the call.
 */
package jp.privatra.kb.client_mitsuichemicals.event;

import android.webkit.WebView;

import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.webkit.EMWebViewClient;
import jp.privatra.kb.client_mitsuichemicals.webkit.WebClientEvent;
import jp.privatra.kb.client_mitsuichemicals.webkit.WebViewClientListener;

/**
 *
 * WebView へのイベント通知機能
 *
 */
public class EventNotice implements WebViewClientListener {



    /**
     * Static lock, so every instance guards its queue under the same monitor.
     */
    private static final Object CALL_BACK = new Object();
    private WebViewActivity activity = null;
    private WebView webview = null;
    private EMWebViewClient client = null;

    /**
     * Scripts waiting for the next onPageFinished; the list is emptied after each flush.
     */
    ArrayList<String> execCallbackJavascripts = new ArrayList<String>();
    /**
     * Single pending text notification; a second text call before a page starts overwrites the
     * first.
     */
    String execCallbackJavascript = null;


    public EventNotice(WebViewActivity activity, WebView webview, EMWebViewClient client) {
        this.activity = activity;
        this.webview = webview;
        this.client = client;
        this.client.addWebViewClientListener(this);
    }

    /**
     * イベント通知を配信する
     *
     * @param functionCode イベントを識別するコード
     * @param textData 通知に関する情報
     */
    public void pushNotification(String functionCode, String textData) {
        if (textData == null) {
            // This local shadows the field, so a text-free notification never touches the
            // pending-text slot.
            String execCallbackJavascript = "javascript:try{HBS.Event.pushNotification('"
                    + functionCode + "');}catch(e){}";
            // ステータスが 0 の間は、ページ読み込み完了まで実行を保留する
            if (client.getStatus() != 0) {
                this.execCallbackJavascript(execCallbackJavascript);
            } else {
                // While the status is 0, the script is held and runs only after the current page
                // finishes loading.
                synchronized (CALL_BACK) {
                    this.execCallbackJavascripts.add(execCallbackJavascript);
                }
            }
        } else {
            // 「\」「'」をエスケープして次のページ読み込み開始時に登録する
            this.execCallbackJavascript = "javascript:try{HBS.Event.pushNotification('"
                    + functionCode
                    + "','"
                    + textData.replaceAll("\\\\", "\\\\\\\\").replaceAll("\'",
                    "\\\\\'") + "');}catch(e){}";
        }
    }

    public void enableRequestCancel() {

        String execCallbackJavascript = "javascript:try{HBS.Event.enableRequestCancel();}catch(e){}";
        if (client.getStatus() != 0) {
            this.execCallbackJavascript(execCallbackJavascript);
        } else {
            synchronized (CALL_BACK) {
                this.execCallbackJavascripts.add(execCallbackJavascript);
            }
        }
    }


    @Override
    public void onPageFinished(WebClientEvent event) {
        synchronized (CALL_BACK) {
            if (!execCallbackJavascripts.isEmpty()) {
                for (String callbackStr : execCallbackJavascripts) {
                    execCallbackJavascript(callbackStr);
                }
                // Clearing inside the same lock keeps each script from running twice on a later
                // page finish.
                execCallbackJavascripts.clear();
            }
        }
    }

    private void execCallbackJavascript(final String callbackStr) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // loadUrl has to run on the UI thread, so callers on any thread go through
                // runOnUiThread.
                webview.loadUrl(callbackStr);
            }
        });
    }

    @Override
    public void onPagePageStarted(WebClientEvent event) {
        if (this.execCallbackJavascript != null) {
            // For example, pushNotification("X", "it's") stores
            // ...pushNotification('X','it\'s')...; here it joins the queue and runs once this page
            // finishes.
            execCallbackJavascripts.add(this.execCallbackJavascript);
            this.execCallbackJavascript = null;
        }
    }

}
