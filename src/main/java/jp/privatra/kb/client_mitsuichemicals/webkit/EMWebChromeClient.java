/*
 * Handles WebView focus requests and loading progress. Once loading reaches half, it enables the
 * web view and hides the loading indicator in the activity that PrintUtil.getActivity returns.
 */
package jp.privatra.kb.client_mitsuichemicals.webkit;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PrintUtil;

/**
 * WebViewのUIイベントを担当する。
 * WebViewのWebChromeClientをオーバーライドしてカスタマイズする。 単一ウィンドウのWebViewで使用する。
 * 単一ウィンドウでは複数ウィンドウを有効にしないため、ウィンドウの生成・クローズは基底クラスのまま。
 */
public class EMWebChromeClient extends WebChromeClient {
	static final String TAG = "EMWebChromeClient";

	public EMWebChromeClient() {
		super();
	}

	@Override
	public void onRequestFocus(WebView view) {
		Log.d(TAG, "[Called] onRequestFocus(view=" + view + ")");
		view.requestFocus(View.FOCUS_DOWN);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// 読み込みが半分を超えたらWebViewを操作可能にし、ローディング画面を消す
		if (newProgress >= 50) {
			PrintUtil.getActivity().findViewById(R.id.web_view).setEnabled(true);
			PrintUtil.getActivity().findViewById(R.id.mainprogressview).setVisibility(View.INVISIBLE);
		}
		// The base call still runs for every progress value.
		super.onProgressChanged(view, newProgress);
	}
}
