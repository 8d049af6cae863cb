/*
 * Shared constants and static helpers for a local proxy agent. They build the raw status lines it
 * writes back to a client socket, namely a CONNECT acknowledgement and minimal responses for the
 * codes in codeMap. They also split host and port out of a URL, strip an explicitly written
 * default port, and show an error dialog. The class holds read-wait settings that stay zero until
 * loaded from app resources. Its one instance method polls a client socket for a further request,
 * then hands the socket to a ReadContinuing thread or closes it.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.util.HeaderUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class AgentUtils {

	static final String TAG = "AgentUtils";
	
    /**
     * CONNECT時のタイムアウト（ミリ秒）
     */
	public static final long CONNECT_TIMEOUT = 5000;
	
	public static final long CONNECT_TIMEOUT_SLEEP = 100;
	/**
     * セッションID取得時のタイムアウト（ミリ秒）
     */
	public static final long GET_SESSIONID_TIMEOUT = 1000 * 60 * 10;
	
	public static final String CONNECTION_ESTABLISHED = "Connection established";
	public static final String HTTP1_0 = "HTTP/1.0 ";
	public static final String HTTP1_1 = "HTTP/1.1 ";
	public static final String CONTENT_LENGTH = "Content-Length:";
	public static final String SPACE = " ";
	public static final String CRLF = "\r\n";
	public static final String CRLFCRLF = "\r\n\r\n";
	public static final int STATUS_CODE_minus_1 = -1;
	public static final int STATUS_CODE_200 = 200;
	public static final String X_KB_DISPSIZE = "x_kb_dispsize";
	public static final String X_KB_CID = "x_kb_cid";
	public static final String X_KB_TID = "x_kb_tid";
	public static final String X_KB_UID = "x_kb_uid";
	public static final String X_KB_BROWSER = "x_kb_browser";
	public static final String X_KB_BROWSER_VALUE = "a";
	public static final String USER_AGENT = "User-Agent";
    public static final String EMAGENT = "EMAgent";
    public static final String ACTIVITY = "EMA_android";
	/**
	 * Each pattern matches a four-character string of 0s and 1s that has a 1 at one position: UID
	 * the first, TID the second, DSP the third and CID the last, so "0010" matches DSP and "1001"
	 * matches both UID and CID.
	 */
	public static final String REGAX_SSI_CID = "[01]{3}[1]";
	public static final String REGAX_SSI_DSP = "[01]{2}[1][01]";
	public static final String REGAX_SSI_TID = "[01][1][01]{2}";
	public static final String REGAX_SSI_UID = "[1][01]{3}";
	public static final String PROTOCOL_COLON_SLASH2 = "://";
	public static final String PROTOCOL_SLASH = "/";
	public static final String PROTOCOL_COLON = ":";
	public static final String COLON = ":";
	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_HTTPS = "https";
	public static final String PORT_HTTPS = "443";
	public static final String PORT_HTTP = "80";
	public static final String PROTOCOL_OTHER = "other";
	public static final String E_HASH2_KEY = "e_hash2";
	public static final String E_HASH_KEY = "e_hash";
	public static final String E_TPORT_KEY = "e_tport";
	public static final String E_THOST_KEY = "e_thost";
	public static final String E_CRID_KEY = "km_array_trans";
	public static final String E_TEMP_KEY = "e_tmp";
	public static final String E_SID_KEY = "e_sid";
	public static final String E_RESULT = "e_result";
	public static final String E_RESULT_OK = "0";
	public static final String E_RESULT_EMERGENCY = "80";
	public static final int HTTPCONNECTION_CONNECT_TIMEOUT = 1000 * 5;
	public static final int HTTPCONNECTION_READTIMEOUT = 1000 * 60; // time is 1 min

	/**
	 * Reason phrases keyed by the status code written as a decimal string; createHeader looks
	 * codes up here, and a code not in the map puts the text null into the status line, because
	 * StringBuilder appends a null String that way.
	 */
	public static HashMap<String, String> codeMap = new HashMap<String, String>();
	static{
		codeMap.put("200", "OK");
		codeMap.put("204", "No Content");
		codeMap.put("400", "Bad Request");
		codeMap.put("404", "Not Found");
		codeMap.put("500", "Internal Server Error");
		codeMap.put("502", "Proxy Error");
	}
	public static final String E_RESULT_ERROR_98 = "98";
	public static final String E_RESULT_ERROR = "99";
	public static final String E_RESULT_CHG_RELAY = "90";
	
	public static String getHash(String e_tmp){
		return HeaderUtil.makeBrowserRequestIdentifier(e_tmp);
	}
	/**
	 * Returns the bytes of "HTTP/1.0 200 Connection established" followed by a blank line, 39
	 * bytes in all; the catch only matters if US-ASCII were unsupported, and Java requires every
	 * platform to support it.
	 */
	public static byte[] getConnectResponse(){
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP1_0);
		buf.append(STATUS_CODE_200);
		buf.append(SPACE);
		buf.append(CONNECTION_ESTABLISHED);
		buf.append(CRLF);
		buf.append(CRLF);
		byte[] ret = null;;
		try {
			ret = buf.toString().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// 本来起こり得ない
			Log.e(TAG, "AU0001", e.toString());
		}
		return ret;
	}
	/**
	 * Builds only a header block; for example 404 yields "HTTP/1.1 404 Not Found" followed by two
	 * CRLFs, and only 204 gets the extra headers below.
	 */
	public static byte[] createHeader(int statusCode) {
		StringBuilder sb = new StringBuilder();
		String message = codeMap.get(Integer.toString(statusCode));
		sb.append("HTTP/1.1 ");
		sb.append(Integer.toString(statusCode));
		sb.append(" ");
		sb.append(message);
		sb.append("\r\n");
		// For the empty 204 reply, the Date in GMT, Cache-Control private and an Expires in the
		// past keep caches from reusing the response.
		if(statusCode == 204){
			sb.append("Date: ");
			// 日付
			Date now = new Date();
			Locale locale = Locale.getDefault();
			SimpleDateFormat sdf1 = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss 'GMT'", locale);
			sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
			sb.append(sdf1.format(now));
			sb.append("\r\n");
			sb.append("Cache-Control: private");
			sb.append("\r\n");
			// 過去の日付
			sb.append("Expires: Thu, 01 Jan 1970 09:00:00 JST");
			sb.append("\r\n");
			sb.append("Content-Type: text/html;charset=utf-8");
			sb.append("\r\n");
		}
		// The blank line ends the header block, and no body is appended here.
		sb.append("\r\n");
		
		return sb.toString().getBytes();
	}
	public static void showAlertDialog(int action, String title, String message){
		EMAgentDialog dialog = new EMAgentDialog();
        dialog.showDialog(action, title, message, 2);
	}
	public static String[] getHostPort(String domain){
		String[] hostport = new String[2];
		int index = domain.indexOf("://");
		if(index != -1){
			int start = index + "://".length();
			int end = domain.indexOf("/", start);
			// パスが無いURLはホスト部の末尾まで
			if(end == -1){
				end = domain.length();
			}
			String host_port = domain.substring(start, end);
			if(host_port.indexOf(":") != -1){
				hostport[0] = host_port.substring(0, host_port.indexOf(":"));
				hostport[1] = host_port.substring(host_port.indexOf(":") + 1);
			}else{
				hostport[0] = host_port;
				// With no port written, 443 is chosen for text starting with "https" and 80 for
				// anything else.
				if(domain.startsWith("https")){
					hostport[1] = PORT_HTTPS;
				}else{
					hostport[1] = PORT_HTTP;
				}
			}
		}
		return hostport;
	}
	
	/**
	 * URLがデフォルトポートを明示している場合true
	 */
	public static boolean isDefaultPortURL(String url) {
		boolean isDefaultPort = false;
		try {
			URL urlObj = new URL(url);
			String protocol = urlObj.getProtocol();
			// getPort returns -1 when the URL writes no port, so a URL that only relies on its
			// implicit default gives false, and a malformed URL also gives false through the
			// catch.
			int port = urlObj.getPort();
			if (protocol.equalsIgnoreCase(PROTOCOL_HTTP)
					&& port == Integer.parseInt(PORT_HTTP)) {
				isDefaultPort = true;
			} else if (protocol.equalsIgnoreCase(PROTOCOL_HTTPS)
					&& port == Integer.parseInt(PORT_HTTPS)) {
				isDefaultPort = true;
			}
		} catch (Exception e) {
			// 何もしない
		}
		
		return isDefaultPort;
	}
	
	/**
	 * URLからデフォルトポート情報を削除する
	 */
	public static String deleteDefaultPortURL(String url) {
		String resultURL = url;
		try {
			if (isDefaultPortURL(url)) {
				URL urlObj = new URL(url);
				// Rebuilt from protocol, host, path, query and reference, so the port does not
				// carry over.
				resultURL = new URL(urlObj.getProtocol(), urlObj.getHost(), urlObj.getFile()
						+ (urlObj.getRef() != null ? "#" + urlObj.getRef() : "")).toString();
			}
		} catch (Exception e) {
			// 何もしない
		}
		return resultURL;
	}

	/**
	 * Both stay 0 until setRequestReadWaitTime reads them from the integer resources through an
	 * Activity.
	 */
	public static int requestReadWaitTime = 0;
	public static int requestReadWaitCount = 0;

	public static void setRequestReadWaitTime(Activity activity) {
		requestReadWaitTime = activity.getResources().getInteger(R.integer.requestReadWaitTime);
		requestReadWaitCount = activity.getResources().getInteger(R.integer.requestReadWaitCount);
	}

	/**
	 * 次のリクエストを取得する
	 * @param clientSocket クライアント側のソケット
	 */
	public boolean nextRequestWait(Socket clientSocket, RequestAnalyzer analyzer) {
		// Polls every 50 ms for up to 6000 rounds, about five minutes, until the client has bytes
		// available. If input is still open and data waits, a ReadContinuing thread takes over the
		// socket with the analyzer's getEtmp2 value and true is returned. Otherwise the socket is
		// closed and false returned, and any exception is logged and also yields false.
		try {
			//入力待ち
			for (int cnt = 0; cnt < 6000; cnt++) {	//5分は待つ
				if (clientSocket.getInputStream().available() > 0){
					Log.d(TAG, "wait...");
					break;
				}
				Thread.sleep(50);
			}

			if(!clientSocket.isInputShutdown() && clientSocket.getInputStream().available() > 0){
				//ReadContinuingスレッドを起動する
				ReadContinuing read = new ReadContinuing(clientSocket, analyzer.getEtmp2());
				Thread thread = new Thread(read);
				thread.start();
				Log.d(TAG, "ReadContinuing... new Request!!!");
				return true;
			}else{
				EMAgent.closeClient(clientSocket);
			}
		}catch (Exception e){
			Log.e(TAG, "AU0002", e.toString());
		}
		return false;
	}

}
