/*
 * Exposes openURL to page JavaScript, handing the URL to another app through an ACTION_VIEW intent
 * in the BROWSABLE category instead of loading it in the app's WebView.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * デフォルトブラウザモードの通信機能を提供
 */
public class DefaultBrowserCommunication
{
    static final String TAG = "DefaultBrowserCommunication";
    private WebViewActivity activity;
    
    /**
     * @param activity 呼び出し元のActivity
     */
    public DefaultBrowserCommunication(WebViewActivity activity)
    {
        this.activity = activity;
    }
    
    /**
     * 指定したURLをACTION_VIEWのIntentで開く
     * 
     * @param url URL
     */
    @JavascriptInterface
    public void openURL(String url)
    {
        try 
        {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector leaves resolution to the intent filters that
            // match the URI and category.
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        }
        catch (Exception e)
        {
            // Failures such as a missing matching activity are only logged and never reported back
            // to the page.
            Log.e(TAG, "DBC0001", e.toString());
        }
    }
}
