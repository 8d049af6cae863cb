/*
 * Makes every connection that consults this selector go direct: select returns only NO_PROXY for
 * any URI, and connection failures are ignored.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * プロキシの設定を上書きするクラス
 * （原則プロキシを使わないことを想定）
 */
public class URLProxySelector extends ProxySelector {

    @Override
    /*
     * 利用するプロキシのリストを返します
     */
    public List<Proxy> select(URI paramURI) {
        // The URI is not inspected; the list always holds just NO_PROXY.
        return Arrays.asList(Proxy.NO_PROXY);
    }

    @Override
    /*
     * プロキシへの接続が失敗した場合に実行されます
     */
    public void connectFailed(URI paramURI, SocketAddress paramSocketAddress,
                              IOException paramIOException) {
    }
}
