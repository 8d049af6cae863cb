/*
 * Forwards raw bytes from the client stream to the server stream by polling available() every 500
 * ms. It ends after about five idle minutes, a failed write or end of stream, and then closes the
 * client input.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.InputStream;
import java.io.OutputStream;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * <p>
 * クライアントからサーバーへの接続を管理する。<br>
 * Request Headerを保持して送受信処理のみ行う。<br>
 * This class is used for https.
 * </p>
 */
public class FromSslClientThread extends ConnectThreadAbst
{
	private String tag = "FromClientThread";

	/**
	 * デフォルトコンストラクタ
	 */
	protected FromSslClientThread()
	{
		// do nothing
	}

	/**
	 * コンストラクタ
	 * 
	 * @param fromClient
	 *            クライアントから送られるプロキシサーバ宛てのリクエストを受信するストリーム
	 * @param fromServer
	 *            サーバから返されるレスポンスを受信するストリーム
	 * @param toServer
	 *            サーバへリクエストを送信するストリーム
	 * @param analyzer
	 *            クライアントからのリクエストの解析結果
	 */
	public FromSslClientThread(InputStream fromClient, InputStream fromServer,
			OutputStream toServer, RequestAnalyzer analyzer)
	{
		// The tag takes the client port before anything else, so analyzer and its client socket
		// must be non-null.
		this.tag += "["
				+ Integer.toString(analyzer.getClientSocket().getPort()) + "]";
		setFromClient(fromClient);
		setFromServer(fromServer);
		setToServer(toServer);
		setAnalyzer(analyzer);

		// HTTPSの場合はここで解析しない
		if (!"https".equals(getAnalyzer().getProtocol()))
		{
			setFirstRequest(getAnalyzer().getRequest());
		}
	}

	/**
	 * <p>
	 * クライアントからプロキシサーバに送信されたリクエストをレスポンス受信(=サーバーからの送信)開始まで送信する。
	 * </p>
	 */
	public void run()
	{
		try
		{
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytes_read = 0;
			int cnt = 0;
			while (true)
			{
				if (this.getFromClient().available() > 0)
				{
					bytes_read = getFromClient().read(buffer);
					// データを受け取る 無い場合待機
					if (-1 != bytes_read)
					{
						try
						{
							getToServer().write(buffer, 0, bytes_read);
							getToServer().flush();
							cnt = 0;
						}
						catch (Exception e)
						{
							Log.e(tag, "FSCT0001",
									"[" + getName() + "][ERROR_1]" + e.getMessage());
							break;
						}
						continue;
					}
				}
				// telnetなどから接続された場合ループするのを防ぐ
				cnt++;
				// Any forwarded chunk resets cnt, so 601 consecutive idle polls at 500 ms, about
				// 300 s, end the loop.
				if (600 < cnt) // 5分
				{
					break;
				}
				Thread.sleep(500);
				// bytes_read is -1 only when a read hit end of stream; that pass still sleeps once
				// before leaving.
				if (bytes_read == -1)
				{
					Log.d(tag, "[" + getName() + "]no data. ");
					break;
				}
			}
			getFromClient().close();
		}
		catch (Exception e)
		{
			Log.e(tag, "FSCT0002", e.toString());
			loge("[ERROR] " + e.getMessage());
		}

	} // public void run()

	/**
	 * The log helpers prefix each message with the thread name after the port-tagged tag.
	 */
	protected void logd(String msg)
	{
		Log.d(tag, "[" + getName() + "]" + msg);
	}

	protected void loge(String msg)
	{
		Log.e(tag, "[" + getName() + "]" + msg);
	}

	protected String getTag()
	{
		return tag;
	}

	protected void setTag(String tag)
	{
		this.tag = tag;
	}
} // public class FromSslClientThread extends ConnectThreadAbst
