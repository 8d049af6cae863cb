/*
 * Abstract base for HTTP clients that keeps protocol, domain, an interrupt flag, a thread and the
 * current connection. Subclasses supply connect and disconnect and build addresses with getURL.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

abstract public class ConnectClient {

	private static final String TAG  = "ConnectClient";
	
	protected String protocol = null;
	protected String domain = null;

	protected boolean interrupted = false;
	protected Thread th=null;

	protected HttpURLConnection con = null;

	public ConnectClient(){
		Log.d(TAG, "[Called] ConnectClient()");
	}
	
	// ネットワーク接続開始
	abstract void connect() throws IOException;
	// ネットワーク接続終了
	public abstract void disconnect() throws IOException;
	
	// URLを取得
	protected String getURL(String path) throws IOException {
		Log.d(TAG, "[Called] getURL(path=" + path + ")");
		if ((protocol == null) || (path == null)) {
			throw new IOException();
		}
		StringBuffer bufurl = new StringBuffer(protocol);
		bufurl.append(domain);
		bufurl.append(path);
		return bufurl.toString();
	}
}
