/*
 * Callbacks for page-start and page-finish events that carry a WebClientEvent.
 */
package jp.privatra.kb.client_mitsuichemicals.webkit;

/**
 * WebViewClientイベントリスナー
 */
public interface WebViewClientListener {
    public void onPagePageStarted(WebClientEvent event);
    public void onPageFinished(WebClientEvent event);
}
