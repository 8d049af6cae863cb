/*
 * Copies bytes from the relay-target server to the client until the server stream ends, the server
 * socket closes or a write to the client fails, then closes the client-side streams. setSocket
 * must be called before the thread runs, because the loop and the finally block use both sockets.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * サーバーからクライアントへの接続を管理する。<br>
 * Request Header/Response Headerを保持して送受信処理のみ行う。<br>
 */
public class FromServerThread extends ConnectThreadAbst
{
	/**
	 * With the 100 ms sleep below, this caps the wait for more server data at about 1 s per pass.
	 */
	private static int countMax = 10;
	private String tag = "FromServerThread";

	/**
	 * デフォルトコンストラクタ
	 */
	public FromServerThread()
	{
		// do nothing
	}

	/**
	 * コンストラクタ
	 * @param fromServer サーバーからクライアント宛てのレスポンスを受信するストリーム
	 * @param fromClient クライアントからのリクエストを受信するストリーム
	 * @param toClient クライアントへレスポンスを返すストリーム
	 */
	public FromServerThread(InputStream fromServer, InputStream fromClient, OutputStream toClient)
	{
		setFromClient(fromClient);
		setFromServer(fromServer);
		setToClient(toClient);
	} // end constructor FromServerThread(InputStream fromServer, InputStream fromClient, OutputStream toClient)

	/**
	 * 中継対象/クライアントとのコミュニケーションを行うSocketをセットする<br>
	 * @param serverSocket 中継先サーバーとのコミュニケーションを行うSocket
	 * @param clientSocket クライアントとのコミュニケーションを行うSocket
	 */
	public void setSocket(Socket serverSocket, Socket clientSocket)
	{
		setServerSocket(serverSocket);
		setClientSocket(clientSocket);

		// Appending the client's port to the tag keeps the log lines of concurrent relays apart.
		this.tag += "[" + Integer.toString(clientSocket.getPort()) + "]";
	}

	/**
	 * サーバーからクライアントへのコミュニケーションを行う
	 */
	public void run()
	{
		try
		{
			byte[] buffer = new byte[BUFFER_SIZE];

			while (true)
			{
				int bytes_read = getFromServer().read(buffer);
				// データを受け取る 無い場合待機
				if (-1 != bytes_read)
				{
					try
					{
						getToClient().write(buffer, 0, bytes_read);
						getToClient().flush();
					}
					catch (Exception e)
					{
						Log.e(tag, "FST0001", "[" + getName() + "][ERROR_1]" + e.getMessage());
						break;
					}
				}
				// A failed write has already left the loop, so these checks run only after a
				// successful copy or at end of stream.
				if (bytes_read == -1)
				{
					Log.d(tag, "[" + getName() + "]no data. ");
					break;
				}
				else if (getFromClient().available() < 0)
				{
					Log.i(tag, "[" + getName() + "]ClientInputStream has closed.");
					break;
				}
				else if (getServerSocket().isClosed())
				{
					Log.i(tag, "[" + getName() + "]ServerSocket has closed.");
					break;
				}

				// サーバーからの返事を待つ
				int count = 0;
				// Waits for up to countMax × 100 ms = 1 s; if nothing arrives, the next read still
				// blocks until data or end of stream.
				while (count < countMax && getFromServer().available() == 0)
				{
					Thread.sleep(100);
					count++;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(tag, "[" + getName() + "][ERROR_2] " + e.getMessage());
		}
		finally
		{
			// The client streams are closed only while the client socket is still open, each in
			// its own try so that one failure does not skip the other.
			if (!getClientSocket().isClosed())
			{
		        	try
				{
					getFromClient().close();
					Log.d(tag, "[" + getName() + "]fromClient.closed ");
				} catch (IOException e)
				{
					Log.e(tag, "FST0003", "[" + getName() + "][ERROR_3] " + e.getMessage());
				}

				try
				{
					getToClient().close();
					Log.d(tag, "[" + getName() + "]toClient.closed ");
				} catch (IOException e)
				{
					Log.e(tag, "FST0004", "[" + getName() + "][ERROR_4] " + e.getMessage());
				}
	        	}

			Log.d(tag, "[" + getName() + "]End from server ");
		}
	} // public void run()

} // public class FromServerThread extends ConnectThreadAbst
