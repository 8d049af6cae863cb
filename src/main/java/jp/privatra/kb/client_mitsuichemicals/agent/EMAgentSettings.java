/*
 * Keeps the agent's process-wide state in static volatile fields so the agent thread, screens and
 * network code can read and write it without locks. That state covers the listening port, header
 * values, server domains, session, flags, last communication time and several info objects. The
 * URL getters build manager and relay URLs from the stored domains and return null while a domain
 * is unset. init clears only the communication state. setLastUpdateTime and isTimeover together
 * give a one-shot idle timeout. setProxy points the JVM's http/https proxy properties, and the
 * WebView proxy where supported, at the agent's port.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import jp.privatra.kb.client_mitsuichemicals.common.CurrentEntryPage;
import jp.privatra.kb.client_mitsuichemicals.common.SendSettingInfo;
import jp.privatra.kb.client_mitsuichemicals.net.AccessInfo;
import jp.privatra.kb.client_mitsuichemicals.net.ExtPageInfo;
import jp.privatra.kb.client_mitsuichemicals.util.ArrayUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 
 *	Agentの設定情報を保持する。(全てstatic)
 *	エージェントのスレッド、画面、通信クラスから同時に参照されるため、値はvolatileで保持する。
 *
 */
public class EMAgentSettings {

	/**
	 * Log tag used by init and setProxy.
	 */
	private static final String tag					= "EMAgentSettings";

	/** リレーサーバのプロトコル */
	private static final String RELAY_PROTOCOL		= "https://";
	/** リレーサーバへの中継パス */
	private static final String RELAY_PATH			= "/kbrelay/ar";
	/** 管理サーバのプロトコル(管理サーバへはリレー経由のhttpで接続する) */
	private static final String MANAGER_PROTOCOL	= "http://";

	/** AutoChangeThreadの待ち時間(ミリ秒) */
	private static final long SLEEP_MILLIES			= 10 * 1000L;
	/** 最終通信からタイムオーバーとするまでの時間(ミリ秒) */
	private static final long TIME_OVER_MILLIES		= 30 * 60 * 1000L;

	/**
	 * Zero until setAgentSocketPort is called; setProxy treats any value that is not positive as
	 * "not listening" and does nothing.
	 */
	private static volatile int agentSocketPort		= 0;			// Agentの待ち受けポート
	private static volatile String userAgentValue	= null;			// User-Agent
	private static volatile String managerDomainPort= null;			// 管理サーバ "host:port"
	private static volatile String relayDomain		= null;			// リレーサーバ(e_rhost)
	private static volatile String sessionId		= null;			// セッションID(null = 未確立)
	private static volatile String xKbUidValue		= null;			// ユーザID
	private static volatile String xKbTidValue		= null;			// 端末ID
	private static volatile String xKbCidValue		= null;			// 企業ID
	private static volatile boolean stopAgent		= false;		// 接続更新中
	private static volatile boolean updating		= false;		// バックグラウンド更新中
	/**
	 * Only setLastUpdateTime, init and isTimeover write this; isTimeover puts it back to zero
	 * after reporting a timeout, so zero means either never communicated or already reported.
	 */
	private static volatile long lastUpdateTime		= 0;			// 最終通信時刻(0 = 未通信)
	/**
	 * The four info objects below are stored and returned as given; nothing here reads their
	 * contents.
	 */
	private static volatile AccessInfo accessInfo	= null;
	private static volatile ExtPageInfo extPageInfo	= null;
	private static volatile SendSettingInfo sendSettingInfo = null;
	private static volatile CurrentEntryPage entryPage = null;

	/**
	 * Agent起動時の初期化。
	 * 通信状態(フラグ、最終通信時刻)のみ初期化する。サーバ情報・セッションIDなどは
	 * 起動処理(Authentication.storeConfig等)がAgentの起動と前後して設定するため消さない。
	 */
	public static void init() {
		Log.d(tag, "init");
		// Resetting the time to zero keeps isTimeover false until the first setLastUpdateTime
		// after start.
		stopAgent = false;
		updating = false;
		lastUpdateTime = 0;
	}

	public static int getAgentSocketPort() {
		return agentSocketPort;
	}

	public static void setAgentSocketPort(int port) {
		agentSocketPort = port;
	}

	public static String getUserAgentValue() {
		return userAgentValue;
	}

	public static void setUserAgentValue(String value) {
		userAgentValue = value;
	}

	/**
	 * 管理サーバのドメインとポートを設定する。
	 * @param domainAndPort "host:port"
	 */
	public static void setManagerDomainAndPort(String domainAndPort) {
		managerDomainPort = domainAndPort;
	}

	/**
	 * @return 管理サーバ "host:port"(未設定時null)
	 */
	public static String getManagerDomainPortAndPort() {
		return managerDomainPort;
	}

	/**
	 * @return 管理サーバのURL "http://host:port/"(未設定時null)
	 */
	public static String getManagerURL() {
		String domain = managerDomainPort;
		if (domain == null) {
			return null;
		}
		return MANAGER_PROTOCOL + domain + "/";
	}

	public static String getRelayDomain() {
		return relayDomain;
	}

	public static void setRelayDomain(String domain) {
		relayDomain = domain;
	}

	/**
	 * @return リレーサーバの中継URL(リレー未設定時null)
	 */
	public static String getRelayURL() {
		String domain = relayDomain;
		if (domain == null) {
			return null;
		}
		return RELAY_PROTOCOL + domain + RELAY_PATH;
	}

	/**
	 * @return crid付きの中継URL。cridが無い場合はgetRelayURL()と同じ
	 */
	public static String getRelayURLWithCRID() {
		// If the relay is unset, the result is null whatever the crid; otherwise the crid is added
		// as the only query parameter, so "?" is the right separator.
		String url = getRelayURL();
		String crid = ArrayUtil.getCrid();
		if (url != null && crid != null) {
			url = url + "?" + AgentUtils.E_CRID_KEY + "=" + crid;
		}
		return url;
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String id) {
		sessionId = id;
	}

	public static String getxKbUidValue() {
		return xKbUidValue;
	}

	public static void setxKbUidValue(String value) {
		xKbUidValue = value;
	}

	public static String getxKbTidValue() {
		return xKbTidValue;
	}

	public static void setxKbTidValue(String value) {
		xKbTidValue = value;
	}

	public static String getxKbCidValue() {
		return xKbCidValue;
	}

	public static void setxKbCidValue(String value) {
		xKbCidValue = value;
	}

	/**
	 * @return x_kb_browserの値
	 */
	public static String getxKbBrowserValue() {
		// A constant from AgentUtils, so every call returns the same value.
		return AgentUtils.X_KB_BROWSER_VALUE;
	}

	/**
	 * @return 画面サイズ "幅x高さ"(ピクセル)
	 */
	public static String getKbDispValue() {
		// Resources.getSystem gives the system display metrics, which do not depend on any app
		// Context, so this works before a screen exists; 1080 by 1920 pixels gives "1080x1920".
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static boolean isStopAgent() {
		return stopAgent;
	}

	public static void setStopAgent(boolean stop) {
		stopAgent = stop;
	}

	public static boolean isUpdating() {
		return updating;
	}

	public static void setUpdating(boolean value) {
		updating = value;
	}

	public static long getSleepMillies() {
		return SLEEP_MILLIES;
	}

	/**
	 * 最終通信時刻を現在時刻で更新する。
	 */
	public static void setLastUpdateTime() {
		// Wall-clock milliseconds; isTimeover measures elapsed time against this value.
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * 最終通信からTIME_OVER_MILLIESを超えたか。
	 * 一度trueを返したら、次の通信(setLastUpdateTime)まではfalseを返す。
	 * @return タイムオーバーの場合true
	 */
	public static synchronized boolean isTimeover() {
		// No communication yet, or the timeout was already reported: never report it, or report it
		// again.
		if (lastUpdateTime == 0) {
			return false;
		}
		// The comparison is strict. With the time set at t, a check at t + 1,800,000 ms is false
		// and one at t + 1,800,001 ms is true. synchronized makes the check-and-reset atomic among
		// isTimeover callers, so only one of them sees true.
		if (System.currentTimeMillis() - lastUpdateTime > TIME_OVER_MILLIES) {
			lastUpdateTime = 0;
			return true;
		}
		return false;
	}

	/**
	 * 端末のネットワーク状態から通信可能か判定する。
	 * 画面(ConnectTo.activity)が無い間は判定できないため通信可能とする。
	 * @return 接続中の場合true
	 */
	public static boolean isReachable() {
		// ConnectTo.activity is a static reference that is null while no screen is up.
		Context context = ConnectTo.activity;
		if (context == null) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which is reported as
		// not reachable below.
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null) {
			return nInfo.isConnected();
		}
		return false;
	}

	public static AccessInfo getAccessInfo() {
		return accessInfo;
	}

	public static void setAccessInfo(AccessInfo info) {
		accessInfo = info;
	}

	public static ExtPageInfo getExtPageInfo() {
		return extPageInfo;
	}

	public static void setExtPageInfo(ExtPageInfo info) {
		extPageInfo = info;
	}

	public static SendSettingInfo getSendSettingInfo() {
		return sendSettingInfo;
	}

	public static void setSendSettingInfo(SendSettingInfo info) {
		sendSettingInfo = info;
	}

	public static CurrentEntryPage getEntryPage() {
		return entryPage;
	}

	public static void setEntryPage(CurrentEntryPage page) {
		entryPage = page;
	}

	/**
	 * WebViewの通信をAgent(HTTPプロキシ)へ向ける。
	 * WebViewが対応していればWebViewのプロキシを上書きし、あわせてアプリのプロキシ設定(システムプロパティ)にhttp/httpsのプロキシを設定する。
	 * Agentが待ち受けを開始する前(ポート未設定)は何もしない。
	 * @param context 呼出元
	 * @param host Agentのホスト
	 * @param port Agentのポート
	 * @param webView 対象のWebView
	 */
	public static void setProxy(Context context, String host, int port, WebView webView) {
		// A port of zero (the initial value) or a negative port returns here before anything is
		// touched, so any earlier proxy settings stay as they were.
		if (port <= 0) {
			Log.d(tag, "Agent is not listening yet, proxy is not set.");
			return;
		}
		String portStr = Integer.toString(port);
		// These standard Java networking properties are read by java.net connections that use the
		// default proxy selector, so HTTP and HTTPS traffic from app code goes through the agent
		// too.
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", portStr);
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", portStr);
		// The override is only attempted when the installed WebView reports PROXY_OVERRIDE;
		// otherwise only the system properties above change. A rule without a scheme applies to
		// every URL scheme.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
			ProxyController.getInstance().setProxyOverride(new ProxyConfig.Builder().addProxyRule(host + ":" + portStr).build(),
					ContextCompat.getMainExecutor(context), new Runnable() {
						// The completion callback runs on the main executor once the override is
						// applied; it does nothing, so the caller never waits for it.
						public void run() {
						}
					});
		}
	}
}
