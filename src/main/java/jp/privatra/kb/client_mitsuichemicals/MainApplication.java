/*
 * Creates a single lifecycle callback object when the application starts and registers it for
 * every activity. setWebView hands a WebView on to that object.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Application;
import android.webkit.WebView;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class MainApplication extends Application {

    /** タグ */
    private static final String TAG = "MainApplication";

    private KaisakuBrowserLifecycleCallbacks callbacks;

    @Override
    public void onCreate() {
        Log.d(TAG, "[Called] onCreate()");
        super.onCreate();
        callbacks = new KaisakuBrowserLifecycleCallbacks();
        this.registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Valid only after onCreate, because callbacks is assigned there.
     */
    public void setWebView(WebView webView) {
        callbacks.setWebView(webView);
    }
}
