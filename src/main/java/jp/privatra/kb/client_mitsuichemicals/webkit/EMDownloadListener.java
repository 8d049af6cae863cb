/*
 * Sends WebView downloads that look like PDFs to PdfRendererActivity, passing the URL in an intent
 * extra; any other download returns without doing anything.
 */
package jp.privatra.kb.client_mitsuichemicals.webkit;

import android.content.Intent;
import android.webkit.DownloadListener;

import jp.privatra.kb.client_mitsuichemicals.PdfRendererActivity;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * WebViewのダウンロードを担当する。
 * PDFはWebViewClientと同じくPdfRendererActivityで表示する(閲覧可否はPdfRendererActivityが判定する)。
 * それ以外のファイルは端末へ保存・外部アプリへ渡さない。
 */
public class EMDownloadListener implements DownloadListener {
	static final String TAG = "EMDownloadListener";

	private WebViewActivity activity = null;

	public EMDownloadListener(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Log.d(TAG, "[Called] onDownloadStart(url=" + url + ", mimetype=" + mimetype + ")");
		// QueryString・アンカーを除いた拡張子、またはMIMEタイプでPDFを判定
		if ("application/pdf".equalsIgnoreCase(mimetype) || url.split("[?#]")[0].toLowerCase().endsWith(".pdf")) {
			Intent intent = new Intent(activity, PdfRendererActivity.class);
			intent.putExtra("pdf_renderer_url", url);
			activity.startActivity(intent);
		}
	}
}
