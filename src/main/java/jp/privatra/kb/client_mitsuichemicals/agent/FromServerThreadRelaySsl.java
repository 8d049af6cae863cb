/*
 * Writes relay-server responses back to the browser: it repeatedly polls for HttpConnection
 * objects handed over by the request side, builds the client response in memory and writes it to
 * the client socket stored on that connection. A successful reply is the prefix that
 * ConnectTo.isResponseAllOk writes followed by the whole response body; otherwise only what that
 * method wrote is sent. The thread stops after about five idle minutes or an exception, then
 * closes the client streams and socket.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * サーバーからクライアントへの接続を管理する。<br>
 * Request Header/Response Headerを保持して送受信処理のみ行う。<br>
 * This class is used for https.
 */
public class FromServerThreadRelaySsl extends FromServerThread
{
	/**
	 * This private field hides the inherited BUFFER_SIZE, so only this run reads in 51200-byte
	 * chunks.
	 */
	private int BUFFER_SIZE = 51200;
	private String tag = "FromServerThreadRelaySsl";

	/**
	 * デフォルトコンストラクタ
	 */
	public FromServerThreadRelaySsl()
	{
		// do nothing
	}

	/**
	 * コンストラクタ
	 * @param fromServer
	 * @param fromClient
	 * @param toClient
	 */
	public FromServerThreadRelaySsl(InputStream fromServer, InputStream fromClient, OutputStream toClient)
	{
		super(fromServer, fromClient, toClient);
	} // end constructor FromServerThreadRelaySsl(InputStream fromServer, InputStream fromClient, OutputStream toClient)

	/**
	 * サーバーからクライアントへのコミュニケーションを行う
	 */
	public void run()
	{
		Log.d(tag, "[" + getName() + "]Thread start.");
		HttpConnection conhttp = null;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try
		{
			int cnt = 0;
			while (true)
			{
				byte[] buffer = new byte[BUFFER_SIZE];

				conhttp = poll();
				if (conhttp != null)
				{
					Log.d(tag, "Found Response!!!");
					cnt = 0;
					int status_code = conhttp.getStatusCode();
					// getStatusCode returns -1 when there is no connection or the response could
					// not be read; 400 forces the error branch below.
					if(status_code == -1) {
						Log.d(tag, "Cannot get StatusCode!!!");
						// レスポンスの取得に失敗した場合は下部のエラー処理を実行させるためにエラーのステータスコードを設定
						status_code = 400;
					}
					String e_result = conhttp.getHeader("e_result", "-1");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					Log.d(tag, "Agent got a response and e_result!!   e_result:" + e_result);

					// クライアントへ返すHTTPレスポンスの内容を整形しbaosに出力する
					if(ConnectTo.isResponseAllOk(status_code, e_result, baos)) {
						DataInputStream dis = new DataInputStream(conhttp.getInputStream());
						int ret = 0;
						// The body is read to end of stream, so the whole response sits in memory
						// before anything reaches the client.
						while((ret = dis.read(buffer)) >= 0) {
							baos.write(buffer, 0, ret);
						}

						byte[] rebuf = baos.toByteArray();
						Log.i(tag, "[" + getName() + "]receive_length: " + rebuf.length);
						Log.i(tag, "[" + getName() + "]receive_data: ↓↓↓");

						int recv_len = rebuf.length;
						if(recv_len > 0)
						{
							try
							{
								Log.d(tag, "Agent will write response from server..." + Integer.toString(recv_len));
								// The reply goes to the socket that the request side attached to
								// this connection, not to getToClient().
								DataOutputStream dos = new DataOutputStream(conhttp.getClientSocket().getOutputStream());
								dos.write(rebuf);
							}
							catch (Exception e)
							{
								Log.e(tag, "FSTRS0001", e.toString());
							}
						}
						else
						{
							Log.d(tag, "No data for writing..");
						}
					}
					else
					{
						// エラー時にbaosへ出力されたレスポンスをクライアントへ返す
						try
						{
							DataOutputStream dos = new DataOutputStream(conhttp.getClientSocket().getOutputStream());
							dos.write(baos.toByteArray());
						}
						catch (Exception e)
						{
							Log.e(tag, "FSTRS0001", e.toString());
						}
					}
				}
				else
				{
					Thread.sleep(200);
					cnt++;
					// タイムアウト数を超えたら切断
					if (cnt > 1500)
					{
						Log.d(tag, "Response Not Found");
						break;
					}
				}
				// ブラウザ側をクローズされていないか確認
				if(getFromClient().available() < 0) {
					Log.i(tag, "[" + getName() + "]ClientInputStream has closed.");
					break;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(tag, "FSTRS0002", "[" + getName() + "][ERROR_2] " + e.toString());
		}
		finally
		{
			// The streams are closed only while the client socket is open, but the socket itself
			// is closed unconditionally at the end.
			if (!getClientSocket().isClosed())
			{
		        	try
				{
		        		if(getFromClient() != null){
		        			getFromClient().close();
		        			Log.d(tag, "[" + getName() + "]fromClient.closed ");
		        		}
				} catch (IOException e)
				{
					Log.e(tag, "FSTRS0003", "[" + getName() + "][ERROR_3] " + e.toString());
				}

				try
				{
					getToClient().close();
					Log.d(tag, "[" + getName() + "]toClient.closed ");
				} catch (IOException e)
				{
					Log.e(tag, "FSTRS0004", "[" + getName() + "][ERROR_4] " + e.toString());
				}
			}

			try
			{
				body.close();
			} catch (IOException e)
			{
				Log.e(tag, "FSTRS0005", "[" + getName() + "][ERROR_5] " + e.toString());
			}

			Log.d(tag, "[" + getName() + "]End from server ");
			try{
				getClientSocket().close();
			}catch(IOException ex){
				Log.e(tag, "FSTRS0006", "[" + getName() + "][ERROR_6] " + ex.toString());
			}
		}
	} // public void run()

} // public class FromServerThreadRelaySsl extends FromServerThread
