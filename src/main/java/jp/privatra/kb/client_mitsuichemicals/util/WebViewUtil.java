/*
 * Reads the page's window.name and document.title from a WebView by loading a javascript: URL that
 * calls back into a bridge object named _window_util, and stores each answer as a tag on the
 * WebView. readWindowTitle clears the title tag and starts the script, callbackSetWindowTitle
 * stores the reply, and getWindowTitle polls that tag on a worker thread for up to 100 ms, so
 * readWindowTitle must run first. The WebView's tags are the only state the bridge callbacks and
 * the polling share.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.privatra.kb.client_mitsuichemicals.R;

public class WebViewUtil {
    private static final String TAG = "WebViewUtil";

    /**
     * Milliseconds getWindowTitle waits for the callback before it falls back to NO_WINDOW_TITLE.
     */
    private static final long READ_WINDOW_TITLE_TIMEOUT = 100;
    private static final String NO_WINDOW_TITLE = "タイトルなし";

    private WebView webView = null;

    public WebViewUtil(WebView webView) {
        this.webView = webView;
    }

    /**
     * Static, so it ignores any instance's WebView; the name arrives later through
     * callbackSetWindowName, which writes the unkeyed tag.
     */
    public static void getWindowName(WebView webView){

        Log.d(TAG, "[Called] getWindowName()");

        // Get value of window.name switch.
        String execJavaScriptStr = "javascript:" +
                "var name = window.name;" +
                "_window_util.callbackSetWindowName(name);";
        Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);

        // Execute java script.
        webView.loadUrl(execJavaScriptStr);

    }

    /**
     * Invoked from page script; with a null WebView the name is dropped.
     */
    @JavascriptInterface
    public void callbackSetWindowName(String winName){
        Log.d(TAG, "[Called] callbackSetWindowName(winName=" + winName + ")");

        if (webView != null){
            webView.setTag(winName);
        }
    }

    public void readWindowTitle(){

        Log.d(TAG, "[Called] getWindowName()");

        // Get value of document.title.
        String execJavaScriptStr = "javascript:" +
                "var title = document.title;" +
                "_window_util.callbackSetWindowTitle(title);";

        // Clear the title from any earlier read before asking for the current one.
        webView.setTag(R.id.tag_window_title, null);

        // Execute java script.
        webView.loadUrl(execJavaScriptStr);

    }

    @JavascriptInterface
    public void callbackSetWindowTitle(String title){
        Log.d(TAG, "[Called] callbackSetWindowTitle(title=" + title + ")");

        webView.setTag(R.id.tag_window_title, title);
    }

    public String getWindowTitle(){

        String result = "";
        ExecutorService executorService = null;
        try {
            executorService = Executors.newSingleThreadExecutor();
            Future<String> future = executorService.submit(new ReadWindowTitle());

            // A timeout, interruption or failure goes to catch and leaves result empty, so a reply
            // arriving after 150 ms yields the fallback text.
            result = future.get(READ_WINDOW_TITLE_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (Exception e) {
            Log.e(TAG, "WVU0001", e.toString());
        }
        finally {
            // Stop the polling thread so it does not keep running after a timeout.
            if (executorService != null) {
                executorService.shutdownNow();
            }
        }

        // An empty document.title also maps to the fallback.
        if (result == null || result.length() == 0) {
            result = NO_WINDOW_TITLE;
        }
        return result;
    }

    public class ReadWindowTitle implements Callable<String> {

        @Override
        public String call() throws Exception {
            // JavaScript処理が終わってウィンドウタイトルが取得できるまで少しrun loop
            while (webView.getTag(R.id.tag_window_title) == null){
                // With 10 ms sleeps the loop checks about ten times before the timeout;
                // shutdownNow interrupts the sleep and ends the loop.
                Thread.sleep(10);
            }
            // The first non-null tag ends the wait; readWindowTitle clears the tag before each
            // read.
            return (String)webView.getTag(R.id.tag_window_title);
        }
    }
}
