/*
 * An event object that carries the source passed to its constructor.
 */
package jp.privatra.kb.client_mitsuichemicals.webkit;

import java.util.EventObject;

/**
 * WebViewClientイベント
 */
public class WebClientEvent extends EventObject {
    public WebClientEvent(Object obj) {
        super(obj);
    }
}
