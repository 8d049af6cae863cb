/*
 * Parses a raw client request read from a socket stream and prepares it for forwarding. recvFrom
 * reads the first chunk and classifies it. A CONNECT line makes it https, an HTTP request line
 * makes it http, and anything else is "other" or a raw read that continues an earlier https
 * tunnel. It fills the target host, port and URI fields, then keeps reading until the header and
 * any declared body are complete. isAccept checks the target against the manager site and the
 * allow lists. hasContents matches the URL against the entry page's content paths. When a previous
 * analyzer is given and the target is unchanged, its routing fields are inherited.
 * getToRelayRequest, called after recvFrom, wraps the stored request in a POST to the relay.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.common.ContentsPath;
import jp.privatra.kb.client_mitsuichemicals.common.SendSettingInfo;
import jp.privatra.kb.client_mitsuichemicals.net.AccessInfo;
import jp.privatra.kb.client_mitsuichemicals.util.HeaderUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * リクエストデータの解析を実行
 * 
 */
public class RequestAnalyzer {
	/**
	 * Each read takes at most 51200 bytes, and the whole first read is treated as holding the
	 * request line and at least the start of the header.
	 */
	private static final int BUFFER_SIZE = 50 * 1024;

	private static final String PREFIX_HEADER_CONNECT_METHOD = "CONNECT ";
	private static final String PREFIX_URI_HTTP = "http://";
	private static final String PREFIX_HOST = "Host";
	private static final String PREFIX_USER_AGENT_WITHOUT_COLON = "User-Agent";
	private static final String PREFIX_CONTENT_LENGTH = "Content-Length";
	private static final String PREFIX_METHOD_POST = "POST";
	private static final String PREFIX_METHOD_GET = "GET";
	private static final String STRING_CRLF = "\r\n";
	private static final String SLASH = "/";
	/**
	 * Upper case because getServerInfoFromHttpRequest upper-cases the whole request before
	 * searching, so the parsed host also comes back upper-cased; exactly one space must follow the
	 * colon.
	 */
	private static final String PREFIX_HEADER_HOST = "HOST: ";
	/**
	 * Found anywhere in the first chunk, not only on the request line, this marks the request as
	 * HTTP.
	 */
	private static final String PREFIX_HEADER_HTTP = "HTTP/1.";
	private static final String COLON = ":";
	private static final String SPACE = " ";

	private String tag = "RequestAnalyzer";

	/**
	 * Analyzer of the previous request on the same connection; its target is inherited when
	 * unchanged, and the reference is dropped by deletePrevRequest.
	 */
	private RequestAnalyzer prevRequest = null;
	/**
	 * True only when a previous analyzer exists and the host (ignoring case) or the port string
	 * differs from it; recomputed on each setServerAddrPort.
	 */
	private boolean isChanged = false;
	private Socket clientSocket = null;
	private byte[] request = null;						// クライアントからのリクエスト
	/**
	 * Token sent with its hash in the relay header; replaced on each setServerAddrPort call or
	 * copied from the previous analyzer.
	 */
	private String e_tmp = null;
	/**
	 * Set only by the constructors and returned by getEtmp2; stays null when the previous-request
	 * constructor is used.
	 */
	private String e_tmp2 = null;
	private String targetUri = null;
	/**
	 * Absolute URL built once from targetUri by getTargetUrl and cached here.
	 */
	private String targetUrl = null;
	private String targetHost = null;
	/**
	 * True once a host value carried an explicit ":port"; getTargetUrl then writes the port into
	 * the URL.
	 */
	private boolean hasPort = false;
	private String targetPortStr = null;
	/**
	 * -1 means no target was parsed yet, and isAccept rejects that case with status 400.
	 */
	private int targetPort = -1;
	private String userAgent = null;
	
	public String protocol = null;							// 接続先のプロトコル
	public ContentsPath contentPath = null;
	/**
	 * Non-null once isAccept has accepted the request; later isAccept calls then return true
	 * without checking again.
	 */
	public String acceptedPath = null;
	public boolean isFirstSsl = false;
	
	public byte[] connectResponse = null;
	
	/**
	 * Starts true and is set false when the request matches the manager site, an allow list entry,
	 * the WebSocket pseudo host or a content path.
	 */
	protected boolean isDirect = true;
	protected boolean isWebSocket = false;				// WebSocket処理を行う
	/**
	 * Offset just past the CRLF of the last header line, before the blank line's CRLF. For "GET /
	 * HTTP/1.1\r\nHost: a\r\n\r\n" the blank-line marker starts at 23, so this is 25, and embedded
	 * headers go before the final CRLF.
	 */
	private long reqHeaderLength = 0;
	
	private String faviconStr = "favicon.ico";			// 取得をスルーするファイル名

	/**
	 * デフォルトコンストラクタ
	 */
	public RequestAnalyzer() {
		// Both tokens are fresh, so e_tmp and e_tmp2 differ.
		this.e_tmp = HeaderUtil.makeEtmp();
		this.e_tmp2 = HeaderUtil.makeEtmp();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param e_tmp1
	 */
	public RequestAnalyzer(String e_tmp1) {
		// Keeps the given token as e_tmp2 and generates only e_tmp.
		this.e_tmp = HeaderUtil.makeEtmp();
		this.e_tmp2 = e_tmp1;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param prevReq
	 */
	public RequestAnalyzer(RequestAnalyzer prevReq) {
		// With a previous analyzer, the socket is reused, which also extends the log tag with the
		// socket's port. Tokens stay null until setServerAddrPort or copyPrevRequest fills e_tmp.
		if (prevReq != null) {
			this.prevRequest = prevReq;
			this.setClientSocket(prevReq.clientSocket);
		}
	}

	/**
	 * リクエストを取得し解析します。
	 * 
	 * @throws AgentException
	 */
	public byte[] recvFrom(InputStream is) throws AgentException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytes_read = 0;
		boolean onlyReadFlg = false;
		boolean firstRead = false;
		// Proxy用の処理
		if (this.prevRequest == null) {
			// With no previous analyzer, header and length parsing runs on every chunk; otherwise
			// it runs only when the target changed.
			firstRead = true;
		}
		if (is == null) {
			throw new AgentException(400, "No data inside inputStream.");
		}
		try {
			DataInputStream dis = new DataInputStream(is);
			BufferedInputStream bis = new BufferedInputStream(dis);
			
			boolean isFirstFlg = false;
			boolean isFind = false;
			// Gives the client a short head start before the first read.
			Thread.sleep(50);
			int sleepcnt = 1;
			StringBuffer recBuffer = new StringBuffer();
			// 最初の受信バイトを取得
			while (!isFirstFlg) {
				bytes_read = bis.read(buffer);
				if (-1 == bytes_read) {
					sleepcnt++;
					if (sleepcnt > 10) {
						break;
					}
					sleepcnt++;
					Thread.sleep(sleepcnt * 300);
				} else {
					isFirstFlg = true;
				}
			}
			
			long requestLength = 0;
			boolean isAvailableWait = false;
			// The first pass uses the chunk already read. Later passes read only while available()
			// reports buffered bytes, so a pause in arrival ends the loop unless one of the breaks
			// below fires first.
			while (isFirstFlg || is.available() > 0) {
				// 初回は既に読み込んだデータを使用する
				if (!isFirstFlg) {
					bytes_read = bis.read(buffer);
				}
				if (-1 != bytes_read) {
					if (isFirstFlg) {
						// 初回ループ時にはバッファの先頭にあると断定
						ByteArrayOutputStream firstChunkOut = new ByteArrayOutputStream();
						firstChunkOut.write(buffer, 0, bytes_read);
						isFirstFlg = false;
						// プロトコルの判定
						byte[] ret = firstChunkOut.toByteArray();
						firstChunkOut.close();
						// CONNECT is tested first; it sets https and prepares the CONNECT
						// response.
						if (!this.isConnectMethod(ret)) {
							// For HTTP, the Host header gives the target, the URL is built, and
							// unless it is a content path, an absolute request line is cut down to
							// its path.
							if (this.isHttpMethod(ret)) {
								this.setServerAddrPort(ret);
								// targetUrlをset
								this.getTargetUrl();
								if (!hasContents()) {
									// Relayへの転送のための書き換え（フルパスからのアクセス等へ対応のため）
									ret = this.cutProtocolHost(ret);
								}
							} else if (this.prevRequest == null) {
								this.protocol = "other";
							} else if (this.prevRequest.getProtocol().equals("https")) {
								// 前回がSSLの場合はストリームの読み取りのみを行う
								onlyReadFlg = true;
							}
						}
						// For a tunnel read, the previous target is inherited; otherwise the
						// target is parsed again from the (possibly rewritten) bytes. For CONNECT,
						// this is where host and port are read from the request line.
						if (onlyReadFlg) {
							this.copyPrevRequest();
						} else {
							this.setServerAddrPort(ret);
						}
						// Only the first chunk can be rewritten; later chunks are appended as
						// received.
						bout.write(ret);
					} else {
						bout.write(buffer, 0, bytes_read);
					}
					if (onlyReadFlg) {						// 判別され、ストリーム読み取りのみを行う場合
						// next loop
					} else if (firstRead || (!firstRead && this.isChanged)) {
						// Completion checks run only for plain HTTP that isAccept allows and that
						// is not a content path; isAccept may throw 400 when the target is
						// missing.
						if (this.isAccept() && this.protocol.equals("http")
								&& (!this.hasContents())) {
							// recBuffer is cleared at the end of each pass, so it holds everything
							// received so far, decoded with the platform charset.
							recBuffer.append(bout.toString());
							if (recBuffer.indexOf(PREFIX_HEADER_CONNECT_METHOD) != 0) {
								int start = recBuffer.indexOf(STRING_CRLF + STRING_CRLF);
								// ヘッダの終端が存在する場合
								if (start != -1) {
									// ヘッダ部のデータ長を保持
									reqHeaderLength =
											start + STRING_CRLF.length();

									isFind = true;
								}

								// The match ignores case and needs the colon right after the
								// name.
								String upperBuffer = recBuffer.toString().toUpperCase();
								start = upperBuffer.indexOf(PREFIX_CONTENT_LENGTH.toUpperCase() + COLON);
								int end = -1;
								// Content-Lengthヘッダが存在する場合
								if ((start != -1)
										&& ((end = recBuffer.indexOf(STRING_CRLF, start)) != -1)) {
									String lengthStr =
											recBuffer.substring(start
													+ (PREFIX_CONTENT_LENGTH + COLON)
															.length(),
															end).trim();

									long bodyLength = 0;
									long contentLength = 0;
									try {
										// Bytes after the blank line: if "\r\n\r\n" starts at 100,
										// the body starts at 104, and with 150 bytes received
										// bodyLength is 46.
										bodyLength =
												bout.size() - (recBuffer.indexOf(STRING_CRLF
												+ STRING_CRLF)
												+ STRING_CRLF.length()
												+ STRING_CRLF.length());


										contentLength = Long.parseLong(lengthStr);
										// Request Length
										requestLength =
												recBuffer.indexOf(STRING_CRLF
												+ STRING_CRLF)
												+ STRING_CRLF.length()
												+ STRING_CRLF.length()
												+ contentLength;


									} catch (Exception ex) {
										Log.e(this.tag,"RA0001","[recvFrom]  " +
												ex.toString());
										throw new AgentException(400, "Error has occured.");
									}
									// Stops only on an exact match; more bytes than declared keep
									// the loop reading while data is available.
									if (isFind && bodyLength == contentLength) {
										break;
									} else {
										; //next loop
									}

								} else {
									// Without Content-Length, a complete header is enough to stop
									// reading, unless a chunked body has not yet ended.
									if (isFind && (upperBuffer.substring(0, (int) reqHeaderLength)
											.indexOf("TRANSFER-ENCODING: CHUNKED") == -1
											|| upperBuffer.endsWith("0" + STRING_CRLF + STRING_CRLF))) {
										break;
									}
								}
							}
							// Emptied so the next pass rebuilds it from all of bout.
							recBuffer.delete(0, recBuffer.length());
						}
					}
					
					// 受信データが要求されたサイズに満たない場合
					if (requestLength > 0 && bout.size() < requestLength) {
						int countMax = AgentUtils.requestReadWaitCount;
						int sleepTime = AgentUtils.requestReadWaitTime;
						
						int count = 0;
						while (count < countMax) {
							if (is.available() <= 0) {
								try {
									Thread.sleep(sleepTime);
									// Once set, this stays true for the rest of the call and
									// enables the final size check.
									isAvailableWait = true;
								} catch (Exception e) {
									Log.e(tag, "RA0008", e.toString());
								}
								count++;
							} else {
								break;
							}
						}
						if (isAvailableWait) {
							int waitTime = sleepTime * count;
							Log.d(tag, "RA0009", "AvailableWait Time " + waitTime + "msec");
						}
					}
				} else {
					break;
				}
			}
			bout.flush();
			if (isAvailableWait) {
				Log.d(tag, "RA0010", "isAvailableWait!! RequestSize = "
						+ requestLength + ", ReadDataSize = " + bout.size());
			}
			
			// 念のため再判定
			if (isAvailableWait
					&& requestLength > 0
					&& bout.size() < requestLength) {
				Log.e(tag, "RA0011", "read timeout!! RequestSize = "
						+ requestLength + ", ReadDataSize = " + bout.size());
				throw new AgentException(400, "Error has occured.");
			}
			
			// The returned array is the received request (first chunk possibly rewritten);
			// extension headers are embedded only into the stored copy that getRequest returns.
			byte[] result = bout.toByteArray();
			this.request = result;
			
			// Extension headers are added only for accepted plain HTTP, non-content requests whose
			// URL starts with a configured sending prefix.
			if ((this.protocol.equals("http"))
					&& (this.isAccept())
					&& (!this.hasContents())) {
				// 追加ヘッダ設定
				if (this.isSendSttingInfo()) {
					// 設定情報送信が必要な場合は拡張ヘッダを追加
					this.embedKetaiKaisakuHeader();
				}
			}
			// 接続先に変更がない場合は前回リクエストの内容を引き継ぐ
			if (!this.isChanged) {
				this.copyPrevRequest();
			}

			return result;
		} catch (Exception e) {
			Log.e(this.tag, "RA0002",
					"Error has occurred during analyze request.!!!.. We'll return a status code 400!"
							+ e.toString());
			throw new AgentException(400, "Error has occurred during analyze request.");
		} finally {
			try {
				if (bout != null) {
					bout.close();
					bout = null;
				}
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * プロトコルを判定します。
	 * 
	 * @param request
	 *            リクエストデータ
	 * @return CONNECT メソッドであるの場合：true それ以外：false
	 */
	private boolean isConnectMethod(byte[] request) {
		// Also has side effects on a match: https, the first-SSL flag and the CONNECT response are
		// set.
		String tmp = new String(request);
		boolean flg = tmp.startsWith(PREFIX_HEADER_CONNECT_METHOD);
		if (flg) {
			// SSLの場合、CONNECTに対するレスポンスを用意する
			this.protocol = "https";
			this.isFirstSsl = true;
			this.connectResponse = AgentUtils.getConnectResponse();
		}

		// The user agent is taken from the settings on every call, whether or not the request is
		// CONNECT.
		userAgent = EMAgentSettings.getUserAgentValue();
		return flg;
	}

	/**
	 * プロトコルを判定します。
	 * 
	 * @param request
	 *            リクエストデータ
	 * @return HTTP メソッドであるの場合：true それ以外：false
	 */
	private boolean isHttpMethod(byte[] request) {
		String tmp = new String(request);
		if (tmp.indexOf(PREFIX_HEADER_HTTP) == -1) {
			return false;
		} else {
			this.protocol = "http";
			// Text between the first and second spaces: "GET /a/b HTTP/1.1" gives "/a/b".
			targetUri =
					tmp.substring(tmp.indexOf(SPACE) + 1, tmp.indexOf(SPACE, tmp
							.indexOf(SPACE) + 1));
			return true;
		}
	}

	/**
	 * リクエストから内容を取り出します。
	 * 
	 * @param request
	 *            リクエストデータ
	 * @param startMark
	 *            開始位置を表す文字列
	 * @param endMark
	 *            終了位置を表す文字列
	 * @return 取り出された文字列
	 */
	private String getServerInfoFromHttpRequest(byte[] request,
			String startMark, String endMark) {
		// Matching is done on the upper-cased text, so the result is upper case. For CONNECT,
		// "CONNECT example.com:443 HTTP/1.1" gives "EXAMPLE.COM:443". A missing endMark throws
		// StringIndexOutOfBoundsException.
		String tmp = new String(request);
		tmp = tmp.toUpperCase();
		int startIndex = tmp.indexOf(startMark) + startMark.length();
		tmp = tmp.substring(startIndex);
		int endIndex = tmp.indexOf(endMark);
		return tmp.substring(0, endIndex);
	}

	/**
	 * ターゲットホストおよびポート情報を設定します。
	 * 
	 * @param request
	 *            リクエストデータ
	 * @return 設定に成功した場合:true そうでない場合:false
	 */
	private boolean setServerAddrPort(byte[] request) {
		boolean result = false;

		// Null or empty input returns false and leaves every target field unchanged.
		if ((request != null) && (request.length != 0)) {
			String hostString;
			// https reads host:port from the CONNECT line; other protocols read the Host header,
			// and a parse failure returns false.
			if (this.protocol.equals("https")) {
				hostString = getServerInfoFromHttpRequest(request, SPACE, SPACE);
			} else {
				try {
					hostString =
							getServerInfoFromHttpRequest(request, PREFIX_HEADER_HOST,
									STRING_CRLF);
				} catch (StringIndexOutOfBoundsException e) {
					Log.e(tag, "Catch StringIndexOutOfBoundsException!!!" + e.toString());
					return result;
				}

			}
			// ホストとポートに分離
			String newServerName;
			int newServerPort;
			// Splits at the first colon: "A.COM:8080" gives host "A.COM", port 8080. A non-numeric
			// port returns false before any field is set.
			if (hostString.indexOf(COLON) != -1) {
				newServerName =
						hostString
								.substring(0, hostString.indexOf(COLON));
				try {
					newServerPort =
							Integer.parseInt(hostString
									.substring(hostString.indexOf(COLON) + 1));
					hasPort = true;
				} catch (NumberFormatException e) {
					Log.e(tag, "RA0004", "Catch NumberFormatException!!! -->>" + hostString +
							e.toString());
					return result;
				}

			} else {
				newServerName = hostString;
				// Without a colon, the default port for the protocol comes from AgentUtils.
				if (this.protocol.equals("https")) {
					newServerPort = Integer.parseInt(AgentUtils.PORT_HTTPS);
				} else {
					newServerPort = Integer.parseInt(AgentUtils.PORT_HTTP);
				}
			}
			targetHost = newServerName;
			targetPort = newServerPort;
			targetPortStr = Integer.toString(targetPort);
			// Also regenerates e_tmp through setIsChanged, which is why recvFrom later restores
			// the previous token when nothing changed.
			isChanged = this.setIsChanged();
			result = true;
		}
		return result;
	}

	/**
	 * 前回と今回のリクエストの差分を調べます。<br>
	 * 
	 * @return 差分がある場合:true 無い場合:false
	 */
	private boolean setIsChanged() {
		// Without a previous analyzer this reports no change; ports are compared as strings.
		boolean flg = false;
		if (this.prevRequest != null) {
			if (!this.targetHost.equalsIgnoreCase(this.prevRequest.getTargetHost())) {
				flg = true;
			} else if (!targetPortStr.equals(this.prevRequest
					.getTargetPort())) {
				flg = true;
			}
		}
		this.e_tmp = HeaderUtil.makeEtmp();
		return flg;
	}

	/**
	 * リレー用リクエストヘッダ作成
	 * @return ヘッダのバイト配列
	 */
	private byte[] makeRelayHeader() {
		// Request line "POST <relay URL> HTTP/1.1 " then CRLF, followed by session, token, hash
		// and target headers, so the relay can route the embedded request.
		StringBuffer buf = new StringBuffer();
		buf.append(RequestAnalyzer.PREFIX_METHOD_POST);
		buf.append(RequestAnalyzer.SPACE);
		buf.append(EMAgentSettings.getRelayURLWithCRID());

		buf.append(RequestAnalyzer.SPACE);
		buf.append("HTTP/1.1" + SPACE);
		buf.append(RequestAnalyzer.STRING_CRLF);
		// 標準ヘッダ作成
		buf.append(this.makeOneHeader("e_sid", EMAgentSettings.getSessionId()));
		buf.append(this.makeOneHeader("e_hash", AgentUtils.getHash(this.e_tmp)));
		buf.append(this.makeOneHeader("e_tmp", this.e_tmp));
		buf.append(this.makeOneHeader("e_thost", this.getTargetHost()));
		buf.append(this.makeOneHeader("e_tport", this.getTargetPort()));
		if (this.userAgent != null) {
			buf.append(this.makeOneHeader("User-Agent", this.userAgent));
		}
		// Content-Length is the stored request's byte count, which includes any embedded extension
		// headers, since that array is appended after this header.
		buf.append(this.makeOneHeader(RequestAnalyzer.PREFIX_CONTENT_LENGTH,
				Integer.toString(this.request.length)));
		buf.append(this.makeOneHeader("Host", EMAgentSettings.getRelayDomain()));
		buf.append(RequestAnalyzer.STRING_CRLF);
		String header = buf.toString();
		return header.getBytes();
	}

	/**
	 * ヘッダ文字列生成
	 * @param key キー文字列
	 * @param value 値文字列
	 * @return ヘッダ行文字列
	 */
	private String makeOneHeader(String key, String value) {
		// Produces "key: value\r\n".
		StringBuffer buf = new StringBuffer();
		buf.append(key);
		buf.append(COLON);
		buf.append(SPACE);
		buf.append(value);
		buf.append(STRING_CRLF);
		return buf.toString();
	}

	/**
	 * リレーサーバ用のリクエストデータを取得
	 * 
	 * @return リレーサーバ用のリクエストデータ <br>
	 */
	protected byte[] getToRelayRequest() {
		// Header and stored request are concatenated; on failure it logs and returns null, and
		// getRequest must be non-null.
		byte[] ret = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(this.makeRelayHeader());
			bout.write(this.getRequest());
			bout.close();
			ret = bout.toByteArray();
		} catch (Exception e) {
			Log.e(tag, "RA0005", e.toString());
		}
		return ret;
	}

	/**
	 * 拡張ヘッダ作成
	 * @return ヘッダ文字列
	 */
	private byte[] makeKetaiKaisakuHeader() {
		// x_kb_browser is always added. The rest depend on the send-setting string being exactly
		// four 0/1 characters, with position 1 for uid, 2 for tid, 3 for dispsize and 4 for cid;
		// "1010" adds uid and dispsize.
		StringBuffer buf = new StringBuffer();
		buf.append(this.makeOneHeader("x_kb_browser",
				EMAgentSettings.getxKbBrowserValue()));

		if (isOnFlg("[1][01]{3}", EMAgentSettings.getSendSettingInfo().getSettingInfo())) {
			buf.append(this.makeOneHeader("x_kb_uid",
					EMAgentSettings.getxKbUidValue()));
		}
		if (isOnFlg("[01][1][01]{2}", EMAgentSettings.getSendSettingInfo().getSettingInfo())) {
			buf.append(this.makeOneHeader("x_kb_tid",
					EMAgentSettings.getxKbTidValue()));
		}
		if (isOnFlg("[01]{2}[1][01]", EMAgentSettings.getSendSettingInfo().getSettingInfo())) {
			buf.append(this.makeOneHeader("x_kb_dispsize",
					EMAgentSettings.getKbDispValue()));
		}
		if (isOnFlg("[01]{3}[1]", EMAgentSettings.getSendSettingInfo().getSettingInfo())) {
			buf.append(this.makeOneHeader("x_kb_cid",
					EMAgentSettings.getxKbCidValue()));
		}

		String kheader = buf.toString();
		return kheader.getBytes();
	}

	/**
	 * Needs a match of the whole string, not a prefix; null gives false, and the pattern is
	 * compiled on each call.
	 */
	private boolean isOnFlg(String key, String value) {
		if (value == null) {
			return false;
		}
		Pattern pattern = Pattern.compile(key);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	/**
	 * 拡張ヘッダ埋め込み<br>
	 * ヘッダ部と本文部を解析する
	 */
	private void embedKetaiKaisakuHeader() {
		if (this.request != null) {
			// Zero means the header was not parsed during reading, so the end is found here;
			// without a blank line it stays 0 and the headers go at the very start.
			if (reqHeaderLength == 0) {
				String tmp = new String(this.request);
				int start = tmp.indexOf(STRING_CRLF + STRING_CRLF);
				if (start != -1) {
					reqHeaderLength = start + STRING_CRLF.length();
				}
			}
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// Header lines, then the extension headers, then the blank line and body.
				bout.write(this.request, 0, (int)reqHeaderLength);
				bout.write(this.makeKetaiKaisakuHeader());
				bout.write(this.request, (int)reqHeaderLength, this.request.length
						- (int)reqHeaderLength);
				bout.close();
				this.request = bout.toByteArray();
			} catch (Exception e) {
				// On failure the stored request keeps its previous contents.
				Log.e(tag, "RA0006", "Error has occured!! " + e.toString());
			}
		}
	}

	/**
	 * 前回のリクエストから継承するデータをコピーする
	 */
	private void copyPrevRequest() {
		// Copies only routing fields; contentPath, acceptedPath, isDirect and the WebSocket flag
		// stay as computed for this request.
		if (this.prevRequest != null) {
			this.clientSocket = this.prevRequest.clientSocket;
			this.e_tmp = this.prevRequest.e_tmp;
			this.targetUri = this.prevRequest.targetUri;
			this.targetUrl = this.prevRequest.targetUrl;
			this.targetHost = this.prevRequest.targetHost;
			this.hasPort = this.prevRequest.hasPort;
			this.targetPortStr = this.prevRequest.targetPortStr;
			this.targetPort = this.prevRequest.targetPort;
			this.userAgent = this.prevRequest.userAgent;
			this.protocol = this.prevRequest.protocol;
			// 前回リクエストの参照を破棄する
			this.deletePrevRequest();
		}
	}

	/**
	 * ターゲットURLが文書管理上の文書へのリクエストか否かを調べます。
	 * 
	 * @return 文書である場合:true 文書ではない場合:false
	 * @throws AgentException
	 */
	protected boolean hasContents() throws AgentException {
		// Requires getTargetUrl to have run, since targetUrl is read directly. A cached
		// contentPath returns true at once; a null targetUri gives false.
		boolean ret = false;
		if (this.targetUri != null) {
			if (this.contentPath == null) {
				if (EMAgentSettings.getEntryPage() != null) {
					 final String localImagePath = EMAddonSetting.LOCAL_IMAGE_PATH;
					 
					// URLs under the local image path become content without consulting the path
					// list.
					if (targetUrl.toLowerCase().startsWith(localImagePath)) {
						// ローカル画像パスへのリクエストはチェックなしで文書管理で処理する
						ContentsPath path = new ContentsPath(targetUrl, targetUrl);
						this.contentPath = path;
						this.isDirect = false;
						ret = true;
					} else {
					
					ArrayList<ContentsPath> pathList =
							EMAgentSettings.getEntryPage().getPathList();
					if (pathList != null) {
						for (Iterator<ContentsPath> iterator =
								pathList.iterator(); iterator.hasNext();) {
							ContentsPath pathSet =
									(ContentsPath) iterator.next();
							String file = pathSet.getPath();
							String tmp = targetUrl;

							int index = tmp.indexOf("?");
							if (index != -1) {
								tmp = tmp.substring(0, index);
							}

							index = tmp.indexOf("#");
							if (index != -1) {
								tmp = tmp.substring(0, index);
							}
							if ((tmp.length() == file.length())
									&& (tmp.equalsIgnoreCase(file))) {
								this.contentPath = pathSet;
								ret = true;
								this.isDirect = false;
								break;
							}
						}
					}
				}

				}
			} else {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Proxy利用時<br>
	 * ホワイトリストに無いものをProxyサーバではじけるようにする
	 * 
	 * @return 接続を許可する場合：true 不許可の場合：false
	 * @throws AgentException
	 */
	protected boolean isAccept() throws AgentException {
		// Proxy実行時の許可判定
		if (this.acceptedPath == null) {
			// Missing URI (for http) or an unresolved host or port fails with 400 rather than
			// returning false.
			boolean result = true;
			if (("http".equals(protocol)) && (targetUri == null)) {
				throw new AgentException(400, "No uri.");
			}
			if ((targetHost == null) || (targetPort == -1)) {
				throw new AgentException(400, "Neither targetHost nor targetPort.");
			}

			// 管理サイトの許可判定
			if (EMAgentSettings.getManagerDomainPortAndPort() != null) {

				if ("http".equals(this.protocol)) {
					// WebSocket判定
					if (targetUri.toLowerCase().startsWith("http://kaisaku.websocket/")) {
						this.isDirect = false;

						if (!this.isWebSocket) {
							this.isWebSocket = true;
							// User-Agentに識別文字列を追加
							this.userAgent = this.userAgent + " WebSocketRequest";
						}
						return result; // return true
					}
					
					// The manager URL must be a prefix, either as configured or with its default
					// port removed, and the URL's host and port must equal the routed target.
					if (this.getTargetUrl().startsWith(EMAgentSettings.getManagerURL())
							&& this.isUrlOnTarget(this.getTargetUrl())) {
						this.acceptedPath = EMAgentSettings.getManagerURL();
						this.isDirect = false;
						return result; // return true
					} else if (this.getTargetUrl().startsWith(
							AgentUtils.deleteDefaultPortURL(EMAgentSettings.getManagerURL()))
							&& this.isUrlOnTarget(this.getTargetUrl())) {
						this.acceptedPath = EMAgentSettings.getManagerURL();
						this.isDirect = false;
						return result; // return true
					}
				} else if ("https".equals(this.protocol)) {
					// For https, "host:port" is compared to the configured manager value ignoring
					// case, e.g. "A.COM:443" matches "a.com:443".
					String targetHostPort = this.targetHost  + ":" + this.targetPort;
					if (targetHostPort.toUpperCase().equals(
							EMAgentSettings.getManagerDomainPortAndPort().toUpperCase())) {
						this.acceptedPath = EMAgentSettings.getManagerDomainPortAndPort();
						this.isDirect = false;
						return result; // return true
					}
				}
			}

			AccessInfo accessInfo = EMAgentSettings.getAccessInfo();
			if (accessInfo != null) {
				String[] allowedUrlList = accessInfo.getAllowedURL();

				// http is allowed by URL prefix plus a matching routed host and port, and https
				// only by exact domain and port; the first match sets acceptedPath.
				if ("http".equals(protocol)) {
					if (allowedUrlList != null) {
						for (String allowedUrl : allowedUrlList) {
							String url = this.getTargetUrl();
							if (url.startsWith(allowedUrl) && this.isUrlOnTarget(url)) {
								this.acceptedPath = allowedUrl;
								this.isDirect = false;
								return result; // return true
							}
						}
					}
				} else if ("https".equals(protocol)) {
					AccessInfo.AllowedDomain[] allowedDomainList =
							accessInfo.getAllowedDomain();
					if (allowedDomainList != null) {
						for (AccessInfo.AllowedDomain allowedDomain : allowedDomainList) {
							if ((targetHost.length() == allowedDomain.domain.length())
									&& (targetHost
											.equalsIgnoreCase(allowedDomain.domain))
									&& (targetPortStr.equals(allowedDomain.port))) {
								result = true;
								StringBuffer buf = new StringBuffer();
								buf.append("This request<");
								buf.append(targetHost);
								buf.append(":");
								buf.append(targetPortStr);
								buf.append("> is Allowed by domain and port : ");
								buf.append(allowedDomain.domain);
								buf.append(":");
								buf.append(allowedDomain.port);
								this.acceptedPath = targetHost + ":" + targetPortStr;
								this.isDirect = false;
								return result; // return true
							}
						}
					}
				}
			}

			// Nothing matched, so acceptedPath stays null and a later call checks again.
			result = false;
			return result; // return false
		}
		return true; // return true
	}

	/**
	 * Checks that the host and port of the URL are those the request is routed to.
	 */
	private boolean isUrlOnTarget(String url) {
		// Expects AgentUtils.getHostPort to give host at index 0 and port string at index 1; the
		// port is compared as text against targetPortStr.
		String[] hostport = AgentUtils.getHostPort(url);
		return hostport[0].equalsIgnoreCase(targetHost) && hostport[1].equals(targetPortStr);
	}

	/**
	 * 拡張情報を送信するか否かを判定
	 * @return 送信する場合:true / そうでない場合:false
	 * @throws AgentException
	 */
	protected boolean isSendSttingInfo() throws AgentException {
		// Only http requests whose URL starts with one of the configured prefixes qualify.
		SendSettingInfo sendSettingInfo = EMAgentSettings.getSendSettingInfo();
		if (sendSettingInfo != null) {
			ArrayList<String> urlList = sendSettingInfo.getUrlList();
			if ("http".equals(this.protocol)) {
				if (urlList != null) {
					for (Iterator<String> iterator = urlList.iterator();
							iterator.hasNext();) {
						String sendingUrl =
								iterator.next();
						String url = this.getTargetUrl();
						if (url.startsWith(sendingUrl)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public String getTargetPort() {
		return targetPortStr;
	}

	public ContentsPath getContentPath() {
		return this.contentPath;
	}

	public byte[] getRequest() {
		return request;
	}

	public void setRequest(byte[] b) {
		this.request = b;
	}

	public byte[] getConnectResponse() {
		return connectResponse;
	}

	public void setConnectResponse(byte[] b) {
		this.connectResponse = b;
	}

	public String getProtocol() {
		return protocol;
	}

	public void deletePrevRequest() {
		// Also clears isChanged, so a copied request counts as unchanged.
		this.prevRequest = null;
		this.isChanged = false;
	}

	public boolean isChanged() {
		return isChanged;
	}

	public String getEtmp() {
		return this.e_tmp;
	}
	
	public String getEtmp2() {
		return this.e_tmp2;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getTargetUrl() {
		if (this.targetUrl == null) {
			if (targetUri.startsWith(PREFIX_URI_HTTP)) {
				this.targetUrl = targetUri;
			} else {
				StringBuffer buf = new StringBuffer();
				buf.append(PREFIX_URI_HTTP);
				buf.append(targetHost);
				if (this.hasPort) {
					buf.append(COLON);
					buf.append(this.targetPortStr);
				}
				if (!targetUri.startsWith(SLASH)) {
					buf.append(SLASH);
				}
				buf.append(targetUri);
				this.targetUrl = buf.toString();
			}
		}
		return this.targetUrl;
	}

	protected Socket getClientSocket() {
		return clientSocket;
	}

	protected void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
		// The socket's remote port is appended to the tag on each call.
		this.tag = this.tag + "["+Integer.toString(this.clientSocket.getPort()) + "]";
	}

	 /**
	  * リクエストからホストプロトコル部分を削除（Relayに転送するためURL階層のみとする）
	  * @param req 元になるのリクエストデータ
	  * @return 編集されたリクエストデータ（httpアクセス以外の場合はnull）
	  */
	protected byte[] cutProtocolHost(byte[] req) {
		// Any protocol other than http returns null.
		if (!this.protocol.equals("http")) {
			req = null;
		} else {
			String first = new String(req);
			if ((first.indexOf(PREFIX_METHOD_GET + SPACE + PREFIX_URI_HTTP) == 0)
					|| (first.indexOf(PREFIX_METHOD_POST + SPACE + PREFIX_URI_HTTP) == 0)) {
				int start =
						first.indexOf(SPACE);
				int end = first.indexOf(SPACE, start
						+ 1);
				int slashEnd = first.indexOf(SLASH, start + 1
						+ PREFIX_URI_HTTP.length());
				this.targetUri = first.substring(start + 1, end);
				try {
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					bout.write(req, 0, start + 1);
					bout.write(req, slashEnd, req.length - slashEnd);
					bout.close();
					req = bout.toByteArray();
				} catch (Exception e) {
					Log.e(this.tag, "RA0007", "Error has occured!! "
							+ e.toString());
				}
			}
		}
		return req;
	}

	/**
	 * @return isFavicon ファビコン取得かどうか
	 */
	protected boolean isFavicon() {
		// True when "favicon.ico" appears anywhere in the URL, including the query.
		boolean isFavicon = false;
		if (this.getTargetUrl().indexOf(this.faviconStr) > -1) {
			isFavicon = true;
		}
		return isFavicon;
	}

}
