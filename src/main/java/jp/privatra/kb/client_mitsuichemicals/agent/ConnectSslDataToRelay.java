/*
 * Handles a browser's HTTPS CONNECT by tunnelling it through the relay server. connect() opens an
 * HttpConnection to the relay URL from EMAgentSettings, and run() needs that connection. For an
 * SSL request, run() first answers the browser's CONNECT, then starts two threads, one copying
 * client to server and one server to client. The analyzer, sockets and watch helpers come from
 * ConnectTo.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * HTTPS ReCONNECTされてきたものを処理する。
 */
public class ConnectSslDataToRelay extends ConnectTo {

	/**
	 * Set by connect(); run() takes the relay output stream from it.
	 */
	HttpConnection connection = null;

	protected ConnectSslDataToRelay(RequestAnalyzer ana, Socket cSock) {
		super(ana, cSock);
		// The tag includes the client socket's remote port, so log lines from parallel tunnels can
		// be told apart.
		setTag("ConnectSslDataToRelay" + "[" + Integer.toString(cSock.getPort())
				+ "]");
	}

	@Override
	protected void connect() throws AgentException {
		try {
			String relayServerURL = EMAgentSettings.getRelayURL();
			// A missing relay URL is first thrown as status 400, but the catch below wraps it
			// again, so callers see status 404 with a "Not Connected to server" message.
			if(relayServerURL == null){
				String msg = "RelayDomain has lost!!";
				Log.e(getTag(), msg);
				throw new AgentException(400, msg);
			}
			connection = new HttpConnection(
					EMAgentSettings.getRelayURL());
			connection.connect();
		} catch (Exception e) {
			Log.e(getTag(), "CSDTR0001", e.toString());
			throw new AgentException(e, 404, 
					"Not Connected to server : " + e.getMessage());
		}
	}

	@Override
	public void run() {
		DataInputStream fromServer = null;
		try {
			Log.d(getTag(), "start");
			DataOutputStream toServer = new DataOutputStream(
					connection.getOutputStream());

			DataInputStream fromClient = new DataInputStream(
					getClientSocket().getInputStream());
			DataOutputStream toClient = new DataOutputStream(
					getClientSocket().getOutputStream());

			FromClientThreadRelaySsl c2s = new FromClientThreadRelaySsl(
					fromClient, fromServer, toServer, getAnalyzer());
			FromServerThreadRelaySsl s2c = new FromServerThreadRelaySsl(fromServer, fromClient,
					toClient);

			// The browser expects the proxy's status line before it starts TLS, so the stored
			// CONNECT response goes out first and is then cleared on the analyzer.
			if (getSsl()) {
				//このレスポンスの一行目はHTTPなのだからHTTPレスポンスに帰す。
				byte[] buffer = getAnalyzer().getConnectResponse();
				int bytes_read = buffer.length;
				Log.d(getTag(), "connectResponse writes :" + new String(buffer));
				toClient.write(buffer, 0, bytes_read);
				toClient.flush();
			}
			
			getAnalyzer().setConnectResponse(null);
			c2s.setName("c2s-");
			s2c.setName("s2c-");
			s2c.setSocket(getServerSock(), getClientSocket());
			c2s.start();
			s2c.start();
			
		    // The time is recorded only after both copy threads have started; a failure before
		    // that is only logged.
		    EMAgentSettings.setLastUpdateTime();
		} catch (Exception e) {
			Log.e(getTag(), "CSDTR0002", e.toString());
			String logMsg = null;
			if(e.getMessage() == null){
				logMsg = e.getClass().getName();
			}else{
				logMsg = e.toString();
			}
		}

	}
	
	/**
	 * 接続待ちとしてbrowserとagentの接続を見張るスレッドを起動する。
	 * その際に接続情報が送られておればそれを接続する。
	 * @throws AgentException
	 */
	protected void keepWatchStart(String hash, String port) throws AgentException{
		// The no-argument watch starts first, then a CompleteConnect thread for the given hash,
		// then the watch on the given port.
		this.keepWatchStart();
		ConnectTo.CompleteConnect comp = new ConnectTo.CompleteConnect(hash);
		comp.start();
		this.keepWatchStart(port);
	}

}
