/*
 * Forwards tab-related WebView window events to the static helpers of WebViewTabActivity. Script
 * or link-target window requests open a tab, close requests remove the window's tab, and focus
 * requests select its tab. Once loading progress passes half, the shared loading overlay is
 * hidden.
 */
package jp.privatra.kb.client_mitsuichemicals.webkit;

import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewTabActivity;

/**
 * WebViewのUIイベントを担当する。
 * WebViewのWebChromeClientをオーバーライドしてカスタマイズする。 タブで使用しているWebViewで使用する。
 *
 */
public class EMWebTabChromeClient extends EMWebChromeClient{
	static final String TAG = "EMWebTabChromeClient";
	
	public EMWebTabChromeClient() {
		super();
	}
	
	/* (非 Javadoc)
	 * @see android.webkit.WebChromeClient#onCreateWindow(android.webkit.WebView, boolean, boolean, android.os.Message)
	   再定義した、WebChromeClientの基底クラスのメソッド、WebView上の window.open()メソッドやターゲット属性を含むリンクがクリックされた場合に呼び出されます
	 */
	@Override
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
		Log.d(TAG, "[Called] onCreateWindow(view="+view+", dialog="+dialog+", userGesture="+userGesture+", resultMsg="+resultMsg+")");
		
		// Returning true tells WebView that a window will be created; resultMsg goes to addTab,
		// which must deliver it with the new WebView for the request to complete.
		WebViewTabActivity.addTab(resultMsg);
		
		return true;
	}
	
	@Override
	public void onCloseWindow(WebView window) {
		WebViewTabActivity.getWebViewTabActivity().deleteTab(window);
	}
	
	@Override
	public void onRequestFocus(WebView view) {
		super.onRequestFocus(view);
		// -1 means the view is not a known tab, so no tab is selected.
		int position = WebViewTabActivity.getTabPosition(view);
		if (position == -1) {
			return;
		}
		WebViewTabActivity.selectTab(position);
	}
	
	@Override
    public void onProgressChanged(WebView view, int newProgress) {
    	// From 50 onward, for example at 50 and again at 100, each call re-enables web_view and
    	// hides the overlay; lower values change nothing here.
    	if (newProgress >= 50) {
    		WebViewTabActivity.getWebViewTabActivity().getWebViewActivity().findViewById(R.id.web_view).setEnabled(true);
    		WebViewTabActivity.getWebViewTabActivity().getWebViewActivity().findViewById(R.id.mainprogressview).setVisibility(View.INVISIBLE);
    	}
    	super.onProgressChanged(view, newProgress);
	}
}
