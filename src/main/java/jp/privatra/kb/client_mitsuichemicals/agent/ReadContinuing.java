/*
 * Reads and parses one client request from an accepted socket, then either starts the relay
 * through DivideConnectTo or answers with an error and closes the socket.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.net.HttpURLConnection;
import java.net.Socket;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * クライアントからのリクエストを読み取り、中継処理を開始するスレッド
 */
class ReadContinuing implements Runnable
{
	private static String tag = "ContinuingRead";

	private Socket socket = null;

	private String e_tmp2 = null;

	ReadContinuing(Socket receiveSocket)
	{
		socket = receiveSocket;
	}

	ReadContinuing(Socket receiveSocket, String e_tmp2)
	{
		socket = receiveSocket;
		this.e_tmp2 = e_tmp2;
	}

	public void run()
	{
		RequestAnalyzer analyzeData = null;
		// When e_tmp2 is given, the analyzer is built from that value instead of with the default
		// constructor.
		if (e_tmp2 == null)
		{
			analyzeData = new RequestAnalyzer();
		}
		else
		{
			analyzeData = new RequestAnalyzer(e_tmp2);
		}

		try
		{
			analyzeData.setClientSocket(socket);
			analyzeData.recvFrom(socket.getInputStream());
			// Without a parsed target host the request cannot be relayed, so the client gets a 204
			// response and is closed.
			if (analyzeData.getTargetHost() != null)
			{
				(new DivideConnectTo(analyzeData)).startCommunication();
			}
			else
			{
				Log.e(tag, "Cannot get receive data!.");
				EMAgent.writeResponse(socket, HttpURLConnection.HTTP_NO_CONTENT, "No Content.");
				EMAgent.closeClient(socket);
			}
		} catch (AgentException e)
		{
			Log.e(tag, "EMA0004", e.toString());
			EMAgent.writeResponse(socket, e.getStatusCode(), e.getLocalMessageId());
			EMAgent.closeClient(socket);
		} catch (Exception e)
		{
			Log.e(tag, "EMA0005",
					"Error has occurred during operate client request. : " + e.getMessage());
			EMAgent.closeClient(socket);
		}
	}
} // class ReadContinuing implements Runnable
