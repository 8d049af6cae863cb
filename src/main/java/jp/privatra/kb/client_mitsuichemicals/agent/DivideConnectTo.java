/*
 * Decides, for one parsed proxy request, which connection handler will serve it, builds and
 * connects that handler in the constructor, and starts it on a new thread when startCommunication
 * is called. The constructor checks reachability, may first run a background relay session switch
 * and wait for it, and applies the stored external-page restriction to direct requests. It then
 * picks a direct, relay-tunnel, local or relay handler from the protocol and the request flags.
 * Refusals and failures are answered on the client socket with a status-only response and leave no
 * handler, so startCommunication then does nothing.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.net.ExtPageInfo;
import jp.privatra.kb.client_mitsuichemicals.net.SessionControler;
import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 
 *	接続先の振り分け
 *
 */
public class DivideConnectTo {

	/**
	 * Handler chosen by the constructor; it stays null when the request was refused, answered
	 * early or failed, and startCommunication then starts nothing.
	 */
	private ConnectTo connect = null;
	/**
	 * Also bounds the wait for the background session switch below: 600000 ms is ten minutes.
	 */
	public static final int SOCKET_TIMEOUT		= 600000;				// タイムアウト(ミリ秒)
	private static final String tag				= "DivideConnectTo";

	public DivideConnectTo(final RequestAnalyzer request) {
		
		try {
			EMAgentDialog dialog = new EMAgentDialog();
			
			String protocol = request.getProtocol();
			// && binds tighter than ||, so this reads (http with contents) or reachable; an http
			// request carrying contents goes on even without network and can be served by
			// ConnectToLocal below.
			if (protocol.equals("http") && request.hasContents() || EMAgentSettings.isReachable()) {
				// 送信データがあるhttp or ネットワーク到達可能時
				if (!request.isDirect && !request.hasContents() && request.isAccept()) {
					// セッション未確立ならバックグラウンドで切り替えを行う
					if (EMAgentSettings.getSessionId() == null){
						try {
							// The switch runs on its own executor so that the wait for it can be
							// bounded by SOCKET_TIMEOUT.
							ExecutorService service = Executors.newSingleThreadExecutor();
							Future<Boolean> future = service.submit(new BackgroundChangeThread());
							// A false result means the switch did not succeed, and the client gets
							// 204, a closed socket and re-enabled request cancel; a timeout throws
							// and reaches the catch below with the same answer.
							if (!future.get(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)) {
								EMAgent.writeResponse(request.getClientSocket(), 204, "No Content");
								EMAgent.closeClient(request.getClientSocket());
				                WebViewActivity.enableRequestCancel();
				                return;
							}
							Thread.sleep(2000L);
						} catch (Exception e) {
							Log.e(tag, "DCT0001", e.toString());
							EMAgent.writeResponse(request.getClientSocket(), 204, "No Content");
							EMAgent.closeClient(request.getClientSocket());
			                WebViewActivity.enableRequestCancel();
							return;
						}
					} else {
						// With a session id already present, the shared SessionControler is reset
						// instead of switching.
						SessionControler sessionCtrl = SessionControler.getSessionControler();
						sessionCtrl.reset();
					}
				}
				// 外部ページ対応
				if (request.isDirect) {
					//ファイルに保存された設定を取得
					EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
					// A missing key reads as 0, which leaves external pages unrestricted; only the
					// value 1 turns on the allow-list check.
					int extPageSettings = sp.getInt("ext_page_settings", 0);
					if (extPageSettings == 1){
						// 外部ページ制限
						// 外部ページのアクセス権チェック
						if (!isAllowedExtPage(protocol, request)) {
							// アクセス許可されていない外部ページなので拒否する
							EMAgent.writeResponse(request.getClientSocket(), 204, "No Content");
							EMAgent.closeClient(request.getClientSocket());
							// The log differs by protocol because an http request has a full URL,
							// while for https only host and port are read.
							if ("http".equals(protocol)) {
								// httpの場合
								String url = request.getTargetUrl();
								Log.e(tag, "DCT0004", "アクセスが許可されていない外部ページです。　url: " + url);
								
							} else if ("https".equals(protocol)) {
								// httpsの場合
								String target_h = request.getTargetHost();
								String target_p = request.getTargetPort();
								Log.e(tag, "DCT0005", "アクセスが許可されていない外部ページです。　ドメイン: " + target_h + 
										" ポート: " + target_p);
							}
							return;
						}
					}
					connect = new ConnectToDirect(request, request.getClientSocket());
					if (protocol.equals("https")) {
						// 直接SSL
						connect.setSsl(true);
					}
					// Plain-http favicon requests get 204 without being relayed, and
					// nextRequestWait takes over the client socket for its next request.
					if (!protocol.equals("https") && request.isFavicon()) {
						EMAgent.writeResponse(request.getClientSocket(), 204, "No Content");
						AgentUtils agentUtils = new AgentUtils();
						agentUtils.nextRequestWait(request.getClientSocket(), request);
						return;
					}
				} 
				// プロトコルを見て振り分け
				else if (protocol.equals("https") && request.isAccept()) {
					// リレーサーバへトンネリング
					connect = new ConnectSslDataToRelay(request, request.getClientSocket());
					connect.setSsl(true);
				} else if (protocol.equals("http") && request.hasContents()) {
					// ローカルファイル(実体ページ)
					connect = new ConnectToLocal(request, request.getClientSocket());
				} else if (protocol.equals("http") && request.isAccept()) {
					// リレーサーバへ接続
					connect = new ConnectToRelay(request, request.getClientSocket());
				}
				// コネクションチェック
				if (connect == null) {
					// Reached when no branch matched, for example an https request that is neither
					// direct nor accepted; the 404 goes to the client through the AgentException
					// handler below.
					throw new AgentException(404, "Cannot connect to Server.");
				}
				// connect() runs here in the constructor, while the handler's run method only
				// starts in startCommunication.
				connect.connect();
			} else {
				// 圏外
				EMAgent.writeResponse(request.getClientSocket(), 204, "No Content");
				EMAgent.closeClient(request.getClientSocket());
				// Dialog id 0 lies outside 1 to 13, so EMAgentDialog does not forward its button
				// click to the relay server controller.
				dialog.showDialog(0, "接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。" , 2);
				WebViewActivity.enableRequestCancel();
			}
		} catch (AgentException ae) {
			Log.e(tag, "DCT0002", "Error occurred during connecting server. : " + ae.toString());
			// The exception's status code and message id go to writeResponse, which writes nothing
			// for a status below 200.
			EMAgent.writeResponse(request.getClientSocket(), ae.getStatusCode(), ae.getLocalMessageId());
		} catch (Exception e) {
			// Other exceptions are only logged; nothing is written to the client here.
			Log.e(tag, "DCT0003", "Error occurred during connecting server. : " + e.toString());
		}
	}
	
	// 通信開始
	public void startCommunication() {
		if (connect != null) {
			Thread thread = new Thread(connect);
			thread.start();
		}
	}
	
	/**
	 * 外部ページのアクセス可否を調べる。
	 * @param protocol	http or https
	 * @param request	RequestAnalyzerクラス
	 * @return			アクセス可 true アクセス不可 false
	 */
	private boolean isAllowedExtPage(String protocol, RequestAnalyzer request){
		
		// Returns true at the first allow-list entry that matches; with no ExtPageInfo, another
		// protocol or null lists it stays false, and the caller refuses the request.
		boolean ret = false;
		ExtPageInfo extPageInfo = EMAgentSettings.getExtPageInfo();
		if (extPageInfo != null) {
			String[] allowedUrlList = extPageInfo.getAllowedURL();
				if ("http".equals(protocol)) {
					// httpの場合
					String url = request.getTargetUrl();
					if (allowedUrlList != null) {
						for (String allowedUrl : allowedUrlList) {
							// 許可URLドメイン部分のみ英小文字変換
							allowedUrl = URLChecker.domainToLower(allowedUrl);
							if (url.startsWith(allowedUrl)) {
								// 許可するURLが前方一致
								ret = true;
								return ret;
							}
							// ホワイトリストURLチェック
							ret = URLChecker.CheckWhiteListUrlPartialMatch(url, allowedUrl);
							if (ret) {
								// 許可リストのホワイトリストURLと一致
								return ret;
							}
						}
					}
				} else if ("https".equals(protocol)) {
					// httpsの場合
					String target_h = request.getTargetHost();
					String target_p = request.getTargetPort();
					// For https only host and port are known, so each entry is checked by host
					// (ignoring case) plus port as an exact string, then by joining lower-cased
					// host and port into one string, such as example.com443, for the URL
					// partial-match rule.
					ExtPageInfo.AllowedExtPageDomain[] allowedDomainList = extPageInfo.getAllowedDomain();
					if (allowedDomainList != null) {
						for (ExtPageInfo.AllowedExtPageDomain allowedDomain : allowedDomainList) {
							if (target_h.equalsIgnoreCase(allowedDomain.domain) && target_p.equals(allowedDomain.port)) {
								// ドメインとポートがアクセス許可リストに存在するので許可
								StringBuffer buf = new StringBuffer();
								buf.append("This request<")										// ログ出力用
								   .append(target_h)
								   .append(":")
								   .append(target_p)
								   .append("> is Allowed by domain and port : ")
								   .append(allowedDomain.domain)
								   .append(":")
								   .append(allowedDomain.port);
								ret = true;
								return ret;
							}
							// ホワイトリストURLチェック
							// ドメイン＋ポートに置きかえてホワイトリストURLと同チェックロジックでチェック
							ret = URLChecker.CheckWhiteListUrlPartialMatch(
									target_h.toLowerCase() + target_p, allowedDomain.domain.toLowerCase() + allowedDomain.port);
							if (ret) {
								// 許可リストのホワイトリストURLと一致
								return ret;
							}
						}
					}
				}
		}
		return ret;
	}
}
