/*
 * Forwards requests from the client to the server side of one proxied connection as a
 * ConnectThreadAbst thread. An http first request stored at construction is written before
 * anything else; after that, whenever client data is available it is parsed into a fresh
 * RequestAnalyzer and written to the server. Polling stops on a relay change, an empty or failed
 * read, or about 300 seconds without client data. On a relay change both server streams are closed
 * and the request is routed again through a new DivideConnectTo.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.InputStream;
import java.io.OutputStream;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 
 * EMクライアントからの通信データを中継
 *
 */
public class FromClientThread extends ConnectThreadAbst {

	private String tag		= "FromClientThread";

	protected FromClientThread() {
		super();
	}
	/**
	 * 接続インスタンスを生成。<br>
	 * 
	 * @param 
	 * 	fromClient クライアントからの受信ストリーム<br>
	 * 	fromServer サーバ -> クライアント流れ<br>
	 * 	toServer クライアント -> サーバ流れ<br>
	 * 	analyzer、解析データ全般<br>
	 * 	
	 */	
	public FromClientThread(InputStream fromClient, InputStream fromServer, 
			OutputStream toServer, RequestAnalyzer analyzer) {
		// The client's port is added to the tag so log lines of parallel connections can be told
		// apart.
		tag = tag + "[" + Integer.toString(analyzer.getClientSocket().getPort()) + "]";
		this.setFromClient(fromClient);
		this.setFromServer(fromServer);
		this.setToServer(toServer);
		this.setAnalyzer(analyzer);
		// For https no first request is stored, so the loop begins directly with client reads.
		if (!"https".equals(this.getAnalyzer().getProtocol())) {
			// ファーストリクエストの保持（httpのみ）
			this.setFirstRequest(this.getAnalyzer().getRequest());
		}
	}

	public void run() {

		int cnt						= 0;
		// 600 idle rounds of 500 ms give an idle limit of about 300 seconds; cnt is reset after
		// each forwarded request.
		int timeoutCount			= 600;
		
		try {
			while (true) {
				if (this.getFirstRequest() != null) {
					// An empty stored first request ends the loop before anything is written.
					if (this.getFirstRequest().length == 0) { // リクエストが正しく受け取れていないため
						break;
					}
					this.getToServer().write(this.getFirstRequest(), 0, this.getFirstRequest().length);
					this.getToServer().flush();
					// Cleared after sending so the first request goes out only once.
					this.setFirstRequest(null);
				} else if (this.getFromClient().available() > 0) {
					try {
						// A new analyzer is derived from the previous one before each read, so the
						// one kept after the loop belongs to the last request.
						this.setAnalyzer(new RequestAnalyzer(this.getAnalyzer()));
	
						this.getAnalyzer().recvFrom(this.getFromClient());
						// A relay change leaves the loop without forwarding; the analyzer is then
						// re-dispatched below.
						if (this.getAnalyzer().isChanged()) {
							// リレー変更
							Log.d("abcdefg", "change!");
							break;
						} else if (this.getAnalyzer().getRequest().length != 0) {
							this.getToServer().write(this.getAnalyzer().getRequest(), 0, this.getAnalyzer().getRequest().length);
							this.getToServer().flush();					
							cnt = 0;
						} else {
							Log.d(tag, "["+ this.getName() + "]" + "no data. ");
							break;
						}
					} catch (Exception e) {
						Log.e(tag, "FCT0001", "[" + this.getName() + "]" + "[ERROR]" + e.getMessage());
						break;
					}
				} else {
					// cnt starts at 0 and the loop sleeps while 600 > cnt, so after 600 sleeps the
					// 601st idle check breaks.
					if (timeoutCount > cnt++){
						Thread.sleep(500);
					}else{
						// TIMEOUT
						Log.d(tag, "["+ this.getName() + "]" + "Disconnect.");			
						break;
					}
				}
			}
			this.logd("End from client ");
			this.getFromClient().close();
			// Only on a relay change are the server streams closed and the previous request
			// dropped here before the new dispatch.
			if (this.getAnalyzer().isChanged()) {
				this.getToServer().close();
				this.getFromServer().close();
				this.getAnalyzer().deletePrevRequest();
				// The new DivideConnectTo gets the analyzer that reported the change and starts
				// the handler it picks.
				DivideConnectTo con = new DivideConnectTo(this.getAnalyzer());
				con.startCommunication();
			}
		} catch (Exception e) {
			Log.e(tag, "FCT0002", e.toString());
			this.loge("[ERROR] " + e.getMessage());
		}
	}
	
	protected void logd(String msg) {
		Log.d(tag, "[" + this.getName() + "]" + msg);
	}
	protected void loge(String msg) {
		Log.e(tag, "[" + this.getName() + "]" + msg);
	}
	protected String getTag() {
		return tag;
	}
	protected void setTag(String tag) {
		this.tag = tag;
	}
}
