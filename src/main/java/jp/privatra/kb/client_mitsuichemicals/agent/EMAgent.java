/*
 * Runs the local listening loop on its own thread: it resets agent state, binds a server socket to
 * a system-chosen port on the loopback address, publishes that port through EMAgentSettings and
 * gives each accepted client socket to a new ReadContinuing thread. The loop ends only through an
 * exception, after which the listening socket is closed. The static helpers writeResponse and
 * closeClient let other agent classes answer a client with a status-only header and then tear its
 * socket down.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 
 *	リクエストを受け付け、処理を行う
 * 
 */
public class EMAgent extends Thread {

	protected static final String THREAD_AGENT		= "AcceptThread";
	protected static final String THREAD_AUTO_CHANGE= "AutoChangeThread";

	private static String tag						= "EMAgent";

	public void run() {
		Log.i(tag, "EMAgent started.");
		super.run();
		ServerSocket serverSoc = null;
		try {
			// init runs before binding, so settings and old connection threads are cleared before
			// any client can connect.
			init();
			// Port 0 lets the system pick a free port, getByName(null) gives the loopback address
			// so only local clients reach it, and 50 is the backlog.
			serverSoc = new ServerSocket(0, 50, InetAddress.getByName(null));
			Socket newSoc = null;
			// Agent情報(port情報のみ)をセットする。
			EMAgentSettings.setAgentSocketPort(serverSoc.getLocalPort());
			while (true) {
				Log.d(tag, "Waiting for Connection. ");
				// リクエストを待ち受ける
				newSoc = serverSoc.accept();
				newSoc.setTcpNoDelay(true);			// 遅延送信を無効化
				Log.i(tag, "Client socket has accepted. :" + newSoc.getPort());
				// リクエスト毎をスレッドで実行
				ReadContinuing  rc = new ReadContinuing(newSoc);
				Thread thread = new Thread(rc);
				// スレッドを起動
				thread.start();
			}
		} catch (Exception e) {
			// Any exception, including one from accept, ends the loop and the agent; the finally
			// block then closes the listening socket.
			Log.e(tag, "EMA0001", "Error has occured, EMAgent is down!!! " + e.getMessage());
		} finally {
			Log.i(tag, "EMAgent is ended.");
			if (serverSoc != null) {
				try {
					serverSoc.close();
				} catch (IOException ioe) {
					Log.i(tag, "serverSoc.close() error.");
				}
			}
		}
	}

	// Agentの初期化
	private void init() {
		Log.d(tag, "Start init. ");
		// 各種情報を初期化する。
		EMAgentSettings.init();
		// 接続スレッドを削除する。
		ConnectThreadAbst.clean();
		Log.d(tag, "End init. ");
	}
	
	/**
	 * 	レスポンス(ステータスコードのみ)を出力する。
	 * 　　200番台の処理済の場合（処理済であるがコンテンツの無い場合）
	 * @param socket
	 * @param statusCode
	 * @param messageId
	 */
	protected static void writeResponse(Socket socket, int statusCode, String messageId) {
		Log.i(tag, "Client socket has cloesed. ");
		// Statuses below 200 write nothing, so an AgentException carrying such a code sends no
		// response.
		if (statusCode < 200) {
			Log.i(tag, "Nothing to write. statusCode is " + Integer.toString(statusCode) + " message is " + messageId);
			return;
		}
		// Closing the DataOutputStream closes the socket's output stream and with it the socket,
		// so a closeClient that follows finds the socket already closed.
		if (!socket.isClosed()) {
			try {
				byte[] header = AgentUtils.createHeader(statusCode);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.write(header);
				out.flush();
				out.close();
				Log.i(tag, "Write response. StatusCode is " + Integer.toString(statusCode));
			} catch (Exception e) {
				Log.e(tag, "EMA0002", "Error has occured during writing response. : " + e.getMessage());
			}
		}
	}
	
	/**
	 * 接続を解除
	 * @param socket
	 */
	protected static void closeClient(Socket socket) {
		try {
			Log.i(tag, "Client socket will close.:" + Integer.toString(socket.getPort()));
			// The check passes only sockets that are connected and still open; both directions are
			// shut down before close, and any error is just logged.
			if (socket.isConnected() && !socket.isClosed()) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
				Log.i(tag, "Client socket has cloesed. ");
			}
		} catch (Exception ex) {
			Log.e(tag, "EMA0003", "Error has occurred when closing client socket. : " + ex.getMessage());
		}
	}

}
