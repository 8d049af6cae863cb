/*
 * Bridges page JavaScript to window management in the hosting activity. When
 * KaisakuBrowserActivity.isMultiWindow is set, each call casts activity to WebViewTabActivity and
 * delegates to it. Otherwise, listing and opening fall back to the single WebView, using its tag
 * as the window name and loading URLs in it, and the other calls answer
 * RESULT_CODE_NOT_MULTI_WINDOW. Results are int codes: 0 for success, 1 when the tab call returned
 * false, 2 when not in multi-window mode, and 99 when an exception was caught.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.win;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.WebViewTabActivity;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class WindowOperater{
    
    private static final String TAG = "WindowOperater";
    
    private WebViewActivity activity = null;
    private WebView webView = null;

    /**
     * These result codes are returned to JavaScript and are never reassigned.
     */
    private int RESULT_CODE_SUCCESS = 0;
    private int RESULT_CODE_ERROR = 1;
    private int RESULT_CODE_NOT_MULTI_WINDOW = 2;
    private int RESULT_CODE_SYSTEM_ERROR = 99;
    
    private String windowName = null;
    
    public WindowOperater(WebViewActivity activity, WebView webview){
        this.activity = activity;
        this.webView = webview;
    }
    
    @JavascriptInterface
    public String getWindowList(){
        Log.d(TAG, "[Called] getWindowList()");

        // null, not an empty list string, is returned when there are no windows, the tag is
        // missing or empty, or an exception occurs.
        String windowListStr = null;
        
        try{
            List<String> windowList = null;
            if(KaisakuBrowserActivity.isMultiWindow){
                WebViewTabActivity tab = (WebViewTabActivity)activity;
                windowList = tab.getWindowList();
            }else{
                // In single-window mode the only window name is the WebView's tag, which must be a
                // String or the cast throws and null is returned.
                String windowName = (String)webView.getTag();
                if(windowName != null && windowName.length() > 0){
                    windowList = new ArrayList<String>();
                    windowList.add(windowName);
                }
            }
            
            if (windowList != null && !windowList.isEmpty())
            {
                StringBuffer stringbuffer = new StringBuffer();
                boolean isFirst = true;
                // Example: window names a and b give "['a', 'b']"; names are inserted as they are.
                stringbuffer.append("[");
                for (String name : windowList)
                {
                	if(isFirst){
                		isFirst = false;
                	}else{
                        stringbuffer.append(", ");
                	}
                    stringbuffer.append("'");
                    stringbuffer.append(name);
                    stringbuffer.append("'");
                }
                stringbuffer.append("]");
                windowListStr = stringbuffer.toString();
            }
        }catch(Exception e){
            Log.e(TAG, "WIOP0001", e);
        }
        
        return windowListStr;
    }
    
    @JavascriptInterface
    public int showWindow(String win_name){
        Log.d(TAG, "[Called] showWindow(win_name="+win_name+")");
        // Starts at the system-error code, so any exception, including a failed cast to
        // WebViewTabActivity, is reported as 99.
        int resultCode = RESULT_CODE_SYSTEM_ERROR;
        
        try{
            if(KaisakuBrowserActivity.isMultiWindow){
                WebViewTabActivity tab = (WebViewTabActivity)activity;
                if(tab.showWindow(win_name)){
                    resultCode = RESULT_CODE_SUCCESS;
                }else{
                    resultCode = RESULT_CODE_ERROR;
                }
            }else{
                resultCode = RESULT_CODE_NOT_MULTI_WINDOW;
            }
        }catch(Exception e){
            Log.e(TAG, "WIOP0002", e);
        }
        
        return resultCode;
    }
    
    @JavascriptInterface
    public int closeWindow(String win_name){
        Log.d(TAG, "[Called] closeWindow(win_name="+win_name+")");
        // Follows the same pattern as showWindow: 99 on exception, 0 or 1 from the tab call, 2
        // outside multi-window mode.
        int resultCode = RESULT_CODE_SYSTEM_ERROR;
        
        try{
            if(KaisakuBrowserActivity.isMultiWindow){
                WebViewTabActivity tab = (WebViewTabActivity)activity;
                if(tab.closeWindow(win_name)){
                    resultCode = RESULT_CODE_SUCCESS;
                }else{
                    resultCode = RESULT_CODE_ERROR;
                }
            }else{
                resultCode = RESULT_CODE_NOT_MULTI_WINDOW;
            }
        }catch(Exception e){
            Log.e(TAG, "WIOP0003", e);
        }
        
        return resultCode;
    }
    
    @JavascriptInterface
    public void openWindow(String url, String win_name){
        Log.d(TAG, "[Called] openWindow(url="+url+", win_name="+win_name+")");
        try{
            if(KaisakuBrowserActivity.isMultiWindow){
                WebViewTabActivity tab = (WebViewTabActivity) activity;
                tab.openWindow(url, win_name);
            }else{
            	// サブウィンドウ無効の場合、ウィンドウ名を保存する(window.name属性に値を設定する)
            	if (win_name != null)
            	{
                    // JavaScript文字列リテラル内に埋め込むため、バックスラッシュと引用符をエスケープする
                    String escapedName = win_name.replace("\\", "\\\\").replace("'", "\\'");
                    final String execJavaScriptStr = "javascript:window.name = '"+escapedName+"';";
                    //WebViewと同じスレッドでloadUrlを呼び出さないと、処理が実行されないことがある
                    Runnable setWindowNameThread = new Runnable(){
                        @Override
                        public void run() {
                            webView.loadUrl(execJavaScriptStr);
                            // notify runs under the Runnable's own monitor, which is the same
                            // object the calling thread waits on.
                            synchronized (this) {
                                notify();
                            }
                        }
                    };
                    // The lock is taken before posting, so the UI thread can enter its
                    // synchronized block and notify only after wait() has released the monitor;
                    // the notification cannot be missed.
                    synchronized (setWindowNameThread) {
        				activity.runOnUiThread(setWindowNameThread);
        				// 以降の処理に影響があるため、window.name属性を変更したら確実に次の処理に進む
        				setWindowNameThread.wait();
    				}
            	}
                // The URL load is posted only after the window.name script has run, and this call
                // does not wait for the load.
                final String finalString = url;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	webView.loadUrl(finalString);
                    }
                });
            }
        }catch(Exception e){
            Log.e(TAG, "WIOP0004", e);
        }
    }
    
    @JavascriptInterface
    public int showWindowListView(){
        Log.d(TAG, "[Called] showWindowListView()");
        // Success is reported as soon as the tab call returns, since that call gives no status of
        // its own.
        int resultCode = RESULT_CODE_SYSTEM_ERROR;
        
        try{
            if(KaisakuBrowserActivity.isMultiWindow){
                WebViewTabActivity tab = (WebViewTabActivity)activity;
                tab.showWindowListView();
                resultCode = RESULT_CODE_SUCCESS;
            }else{
                resultCode = RESULT_CODE_NOT_MULTI_WINDOW;
            }
        }catch(Exception e){
            Log.e(TAG, "WIOP0005", e);
        }
        
        return resultCode;
    }
    
    /**
     * ウィンドウを閉じる際の確認設定を保存する
     * 
     * @param json パラメータデータ
     * @return 実行結果(0=正常終了)
     */
    @JavascriptInterface
    public int setCloseConfirm(String json)
    {
        int resultCode;
        try
        {
            if (KaisakuBrowserActivity.isMultiWindow)
            {
                // json is parsed by CloseConfirmParams and only its enabled flag is stored, under
                // windowCloseConfirm_enabled; any exception from parsing or storing gives 99.
                CloseConfirmParams params = new CloseConfirmParams();
                params.setParams(json);
                final String key = "windowCloseConfirm_enabled";
                SharedPreferencesManager.putBoolean(key, params.isEnabled());
                resultCode = RESULT_CODE_SUCCESS;
            }
            else
            {
                resultCode = RESULT_CODE_NOT_MULTI_WINDOW;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "WIOP0006", e);
            resultCode = RESULT_CODE_SYSTEM_ERROR;
        }
        
        return resultCode;
    }
}
