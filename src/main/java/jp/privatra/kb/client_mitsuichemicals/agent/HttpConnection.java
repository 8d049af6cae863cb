/*
 * Wraps one HttpURLConnection POST to a fixed URL, and its calls must come in order. The
 * constructor parses the URL, connect() opens and configures the connection object, addHeader sets
 * request headers and realConnect() opens the network link. Then getOutputStream sends the body,
 * and getStatusCode, getHeader and getInputStream read the reply. Failures while building or
 * connecting become an AgentException with an HTTP status, while the stream and status getters log
 * the failure and return null or -1. The browser's socket travels on the object so the thread that
 * reads the reply knows where to write it.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.privatra.kb.client_mitsuichemicals.net.SslSocketFactory;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 通信クラス.
 */
public class HttpConnection
{
	/**
	 * POSTリクエスト文字列
	 */
	private static final String HTTP_REQUEST_POST_METHOD = "POST";

	/**
	 * 接続先URL
	 */
	private URL targetURL = null;

	/**
	 * URL接続クラス
	 */
	private HttpURLConnection urlconn = null;
	
	private final String tag = "HttpConnection";
	
	/**
	 * The client-side socket is carried with the connection so the response writer can reply to
	 * the right browser.
	 */
	private Socket clientSocket = null;

	/**
	 * コンストラクタ
	 * @param url 接続先URL
	 * @throws AgentException 不正なURLがセットされた
	 */
	public HttpConnection(String url) throws AgentException
	{
		try
		{
			targetURL = new URL(url);
		}
		catch (MalformedURLException e)
		{
			String msg = "Wrong url. :" + e.getMessage();
			Log.e(tag, "HC0001", msg);
			// A malformed URL surfaces as an AgentException with status 400, so callers can answer
			// the client with that code.
			throw new AgentException(e, HttpURLConnection.HTTP_BAD_REQUEST, msg);
		}
	}

	/**
	 * 接続(リクエスト送信の許可を行う為に接続(Connection)状態にする)
	 * @return 接続に成功したHttpURLConnectionオブジェクト
	 * @throws AgentException 接続に失敗した
	 */
	public HttpURLConnection connect() throws AgentException
	{
		try
		{
			// openConnection only creates the object; no network traffic happens until
			// realConnect() or a stream getter.
			urlconn = (HttpURLConnection) targetURL.openConnection();
			
			boolean cliCerValidFlag = true;
			
			/* for client certificate */
			String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
			try
			{
				// The client-certificate switch defaults to true and stays true if the preferences
				// cannot be read.
				cliCerValidFlag = SharedPreferencesManager.getSharedPreferences(sp_name).getBoolean("clientCertificateEnable", cliCerValidFlag);
			}
			catch(Exception e)
			{
				Log.e(tag, "HC0009", e.toString());
			}
			
			// The custom SSL socket factory is installed only for https URLs, when
			// SslSocketFactory has one and the switch is on; otherwise the default factory is
			// used.
			if((targetURL.toString()).startsWith("https") && SslSocketFactory.getCerObj() != null && cliCerValidFlag)
			{
                HttpsURLConnection conHttps = (HttpsURLConnection) urlconn;
                conHttps.setSSLSocketFactory(SslSocketFactory.getCerObj());
            }
			
			urlconn.setRequestMethod(HTTP_REQUEST_POST_METHOD);
			urlconn.setInstanceFollowRedirects(false);
			// doOutput makes getOutputStream usable for the request body; the timeouts are 5 s to
			// connect and 60 s per read.
			urlconn.setDoOutput(Boolean.TRUE);
			urlconn.setConnectTimeout(5000);
			urlconn.setReadTimeout(60000);
		}
		catch (Exception e)
		{
			String msg = "Cannot connect :" + e.getMessage();
			Log.e(tag, "HC0002", msg);
			throw new AgentException(e, HttpURLConnection.HTTP_BAD_REQUEST, msg);
		}
		return urlconn;
	}

	/**
	 * 実際の接続
	 * @throws AgentException 接続に失敗した
	 */
	public void realConnect() throws AgentException
	{
		// Without a prior connect() urlconn is null and this method silently does nothing.
		if (urlconn != null)
		{
			try
			{
				// 実際に接続
				urlconn.connect();
			}
			catch (Exception e)
			{
				String msg = "Failed connect :" + e.getMessage();
				Log.e(tag, "HC0003", msg);
				// Connection failures map to 404, unlike the 400 used for setup errors.
				throw new AgentException(e, HttpURLConnection.HTTP_NOT_FOUND, msg);
			}
		}
	}

	/**
	 * 切断
	 * @throws AgentException 切断するのに失敗した
	 */
	public void disconnect() throws AgentException
	{
		if (urlconn != null)
		{
			try
			{
				urlconn.disconnect();
			}
			catch (Exception e)
			{
				String msg = "Cannot disconnect :" + e.getMessage();
				Log.e(tag, "HC0004", msg);
				throw new AgentException(e, -1, msg);
			}
		}
	}

	/**
	 * ヘッダの追加
	 * @param key キー文字列
	 * @param value 値文字列
	 */
	public void addHeader(String key, String value)
	{
		// Headers added before connect() are dropped because urlconn is still null.
		if (urlconn != null)
		{
			urlconn.addRequestProperty(key, value);
		}
	}

	/**
	 * ヘッダの取得
	 * @param key キー文字列
	 * @param defaultValue デフォルト値文字列
	 * @return 値文字列（値が存在しない場合（＝null）はデフォルト値を返す）
	 */
	public String getHeader(String key, String defaultValue)
	{
		String value = defaultValue;
		if (urlconn != null)
		{
			// Reading a header makes HttpURLConnection fetch the response if it has not already
			// done so.
			String header = urlconn.getHeaderField(key);
			if (header != null)
			{
				value = header;
			}
		}
		return value;
	}

	/**
	 * 出力ストリームの取得
	 * @return 出力ストリームを返す。取得に失敗した場合はnull
	 */
	public OutputStream getOutputStream()
	{
		OutputStream retOs = null;
		if (urlconn != null)
		{
			try
			{
				retOs = urlconn.getOutputStream();
			}
			catch (Exception e)
			{
				String msg = "Cannot get outputStream :" + e.getMessage();
				Log.e(tag, "HC0005", msg);
			}
		}
		return retOs;
	}

	/**
	 * 入力ストリームの取得
	 * @return 入力ストリームを返す。取得に失敗した場合はnull
	 */
	public InputStream getInputStream()
	{
		InputStream retIs = null;
		if (urlconn != null)
		{
			try
			{
				retIs = urlconn.getInputStream();
			}
			catch (Exception e)
			{
				String msg = "Cannot get inputStream :" + e.getMessage();
				Log.e(tag, "HC0006", msg);
			}
		}
		return retIs;
	}

	/**
	 * コネクションからHTTPステータスコード取得
	 * @return HTTPのステータスコードの取得に成功した場合はステータスコード
	 *         URLConnectionがnullまたは取得に失敗した場合は -1
	 */
	public int getStatusCode()
	{
		try
		{
			if (urlconn != null)
			{
				// getResponseCode also sends the request and reads the status line if that has not
				// happened yet; a failure is logged and reported as -1.
				return urlconn.getResponseCode();
			}
		}
		catch (Exception e)
		{
			String msg = "Cannot get responseCode :" + e.getMessage();
			Log.e(tag, "HC0007", msg);
		}
		return -1;
	}

	/**
	 * コネクションからHTTPステータスコードに対応したレスポンスメッセージ取得
	 * @return HTTPのレスポンスメッセージの取得に成功した場合はメッセージ
	 *         URLConnectionがnullまたは取得に失敗した場合はnull
	 */
	public String getResponseMessage()
	{
		try
		{
			if (urlconn != null)
			{
				return urlconn.getResponseMessage();
			}
		}
		catch (Exception e)
		{
			String msg = "Cannot get responseMessagee :" + e.getMessage();
			Log.e(tag, "HC0008", msg);
		}
		return null;
	}
	
	/**
	 * @return the clientSocket
	 */
	protected Socket getClientSocket() {
		return clientSocket;
	}

	/**
	 * @param clientSocket the clientSocket to set
	 */
	protected void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}
}
