/*
 * Relays a client's requests to the relay server: it polls the client stream, parses each request
 * with a fresh RequestAnalyzer and posts it with session, hash and target headers. Each sent
 * HttpConnection is passed on through offer() for a response-side thread such as
 * FromServerThreadRelaySsl to read. The loop ends after about five idle minutes, a parse error or
 * a target change, and only a target change also closes the server streams and drops the previous
 * request.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * クライアントからサーバーへの接続を管理する。<br>
 * Request Headerを保持して送受信処理のみ行う。<br>
 * This class is used for https.
 */
public class FromClientThreadRelaySsl extends FromClientThread
{
	private int BUFFER_SIZE = 8192;
	private String tag = "FromClientThreadRelaySsl";

	/**
	 * デフォルトコンストラクタ
	 */
	protected FromClientThreadRelaySsl()
	{
		// do nothing
	}

	/**
	 * コンストラクタ
	 * @param fromClient クライアントから送られるプロキシサーバ宛てのリクエストを受信するストリーム
	 * @param fromServer サーバから返されるレスポンスを受信するストリーム
	 * @param toServer サーバへリクエストを送信するストリーム
	 * @param analyzer クライアントからのリクエストの解析結果
	 */
	public FromClientThreadRelaySsl(InputStream fromClient, InputStream fromServer,
	                                OutputStream toServer, RequestAnalyzer analyzer)
	{
		setFromClient(fromClient);
		setFromServer(fromServer);
		setToServer(toServer);
		setAnalyzer(analyzer);

		// HTTPSの場合はここで解析しない
		if (!"https".equals(getAnalyzer().getProtocol()))
		{
			// For non-https requests the relay form taken from the analyzer is stored as the first
			// request; for https the first request stays unset and run waits for data from the
			// client.
			setFirstRequest(getAnalyzer().getToRelayRequest());
		}
	}


	/**
	 * クライアントからプロキシサーバに送信されたリクエストをレスポンス受信(=サーバーからの送信)開始まで送信する。
	 */
	public void run()
	{
		Log.d(tag, "[" + getName() + "]Thread start.");
		long acceptCount = 0;
		int avail = 0;
		int cnt = 0;
		try
		{
			byte[] buffer = null;
			while (true)
			{
				int toServerRecvLen = 0;
				if (getFirstRequest() != null)
				{
					Log.d(tag, "[" + getName() + "]firstRequest writes :" + new String(getFirstRequest()));
					toServerRecvLen = getFirstRequest().length;
				}
				else
				{
					buffer = new byte[BUFFER_SIZE];
					// データを受け取る 無い場合待機
					avail = getFromClient().available();
					if (avail > 0)
					{
						try {
							Log.d(tag, "[" + getName() + "].fromClient.available() --->>>" + getFromClient().available());
							// Each request is parsed by a new analyzer built from the current one,
							// and the connection code below reads the host, port, e_tmp and body
							// from that new analyzer.
							setAnalyzer(new RequestAnalyzer(getAnalyzer()));
							getAnalyzer().recvFrom(getFromClient());
							if (getAnalyzer().isChanged())
							{
								Log.d(tag, "[" + getName() + "]Changed target");
								break;
							}
							toServerRecvLen = getAnalyzer().getRequest().length;
							Log.i(tag, "[" + getName() + "]receive_length: " + toServerRecvLen);
							Log.i(tag, "[" + getName() + "]receive_data: ↓↓↓");
							cnt = 0;
						} catch (Exception e) {
							Log.e(tag, "FCTRS0001", "[" + getName() + "][ERROR]" + e.getMessage());
							break;
						}
					} else {
						// telnetなどから接続された場合ループするのを防ぐ
						cnt++;
						// Idle polls count up only while the client has nothing buffered, and a
						// parsed request resets the count: 201 empty polls at 1500 ms each is
						// about 301 s, the five minutes noted.
						if (200 < cnt) // 5分
						{
							Log.d(tag, "[" + getName() + "]Disconnect.");
							break;
						}
						Log.d(tag, "[" + getName() + "]1500ms sleep. ");
						Thread.sleep(1500);
					}
				}
				// After an idle sleep avail is still 0, so the loop goes back to polling instead
				// of opening a relay connection with no request.
				if (avail == 0)
				{
					Log.d(tag, "[" + getName() + "]avail == 0 , continue.");
					continue;
				}

				if (toServerRecvLen != -1)
				{
					/* ManagementServerへ接続 */
					HttpConnection connection = new HttpConnection(EMAgentSettings.getRelayURLWithCRID());
					connection.setClientSocket(getAnalyzer().getClientSocket());
					// connect() only creates and configures the connection, so the headers must be
					// added between it and realConnect(): addHeader does nothing before connect(),
					// and request properties cannot be set once connected.
					connection.connect();

					connection.addHeader("e_sid", EMAgentSettings.getSessionId());

					String e_tmp = getAnalyzer().getEtmp();
					connection.addHeader("e_hash", AgentUtils.getHash(e_tmp));
					connection.addHeader("e_tmp", e_tmp);

					connection.addHeader("e_thost", getAnalyzer().getTargetHost());
					connection.addHeader("e_tport", getAnalyzer().getTargetPort());

					if (getAnalyzer().getUserAgent() != null)
					{
						connection.addHeader("User-Agent", getAnalyzer().getUserAgent());
					}

					connection.realConnect();

					/* Management Serverへリクエストを送信 */
					OutputStream os = new DataOutputStream(connection.getOutputStream());
					Log.i(tag, "[" + getName() + "]receive_length: " + toServerRecvLen);
					Log.i(tag, "[" + getName() + "]receive_data: ↓↓↓");
					os.write(getAnalyzer().getRequest());
					os.close();

					offer(connection);

					// フラグをリセットする
					setFirstRequest(null);
					getAnalyzer().setRequest(null);
					continue;
				}
				Log.d(tag, "[" + getName() + "]no data. ");
				break;
			}

			if (getAnalyzer().isChanged())
			{
				Log.d(tag, "[" + getName() + "]Changed target ");

				getToServer().close();
				Log.d(tag, "[" + getName() + "]toServer.closed ");

				getFromServer().close();
				Log.d(tag, "[" + getName() + "]fromServer.closed ");

				getAnalyzer().deletePrevRequest();

				Log.d(tag, "New offer  :[CNT] :" + (acceptCount + 1));
			}
		} catch (Exception e)
		{
			Log.e(tag, e.toString());
			loge("[ERROR] " + e.getMessage());
		}
	} // public void run()

} // public class FromClientThreadRelaySsl extends FromClientThread
