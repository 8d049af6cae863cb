/*
 * Opens an SSL socket to the relay server, using the client-certificate socket factory when one is
 * loaded and enabled and the platform default otherwise; any failure is logged and returned as
 * null.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import jp.privatra.kb.client_mitsuichemicals.net.SslSocketFactory;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * リレーサーバへのSSLソケットを生成する。
 * クライアント証明書が有効な場合はそのSSLSocketFactoryを、それ以外は端末標準のものを使う(HttpConnectionと同じ)。
 */
class ToRelaySSLSocket {

	private static final String tag = "ToRelaySSLSocket";

	/**
	 * @param host リレーサーバのホスト
	 * @param port リレーサーバのポート
	 * @return 接続済みのSSLソケット。接続できない場合null
	 */
	Socket createSocket(String host, int port) {
		try {
			// Defaults to true, so a loaded client-certificate factory is still used when the
			// preference is missing or cannot be read.
			boolean cliCerValidFlag = true;
			try {
				cliCerValidFlag = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").getBoolean("clientCertificateEnable", cliCerValidFlag);
			} catch (Exception e) {
				Log.e(tag, "TRS0002", e.toString());
			}
			SSLSocketFactory factory = SslSocketFactory.getCerObj();
			if (factory == null || !cliCerValidFlag) {
				factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
			// The host and port form of createSocket connects at once, so a null return means no
			// connection was made.
			return factory.createSocket(host, port);
		} catch (Exception e) {
			Log.e(tag, "TRS0001", "Cannot create ssl socket to relay server. " + e.toString());
			return null;
		}
	}
}
