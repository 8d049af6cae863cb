/*
 * Opens HTTP connections that are routed through an HTTP proxy on localhost, at the agent socket
 * port read from EMAgentSettings on each call.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

// ローカルのエージェントをプロキシとして経由する接続を作る
public class ConnectionViaRelayServerProvider {

    private static final String TAG = "ConnectionViaRelayServerProvider";

    private static final String EM_AGENT_DOMAIN = "localhost";

    /**
     * Returns a connection that is not yet connected, so callers can still set the method, headers
     * and timeouts. A malformed URL throws MalformedURLException, which is an IOException.
     */
    protected static HttpURLConnection getRelayServerConnection(String strurl) throws IOException {
        Log.d(TAG, "[Called] getRelayServerConnection(strurl=" + strurl + ")");
        SocketAddress sa = new InetSocketAddress(EM_AGENT_DOMAIN, EMAgentSettings.getAgentSocketPort());
        Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
        URL url = new URL(strurl);
        Log.d(TAG, "url==" + url);
        return (HttpURLConnection) url.openConnection(proxy);
    }
}
