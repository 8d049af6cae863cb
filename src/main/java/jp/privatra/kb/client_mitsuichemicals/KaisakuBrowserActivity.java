/*
 * Turns the terminal ID, stored preferences and authentication state into one of three start
 * paths: registration, first authentication or the web screen. It then stays underneath the web
 * screen for the life of the app. Child screens are opened with startActivityForResult, and their
 * results come back through onActivityResult. There, a successful registration leads on to the
 * screen lock password screen and then to an information dialog that ends the app. Dialogs may be
 * raised from any thread, and their button presses return through onDialogButtonClicked by dialog
 * ID. Static fields share this instance, the lock timer and the User-Agent with other classes.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import net.sqlcipher.database.SQLiteDatabase;

import jp.privatra.kb.client_mitsuichemicals.agent.AgentUtils;
import jp.privatra.kb.client_mitsuichemicals.agent.AutoChangeThread;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgent;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentDialog;
import jp.privatra.kb.client_mitsuichemicals.common.MessageConst;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import jp.privatra.kb.client_mitsuichemicals.net.SessionControler;
import jp.privatra.kb.client_mitsuichemicals.net.SslSocketFactory;
import jp.privatra.kb.client_mitsuichemicals.push.PushUtil;
import jp.privatra.kb.client_mitsuichemicals.security.AccountLock;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.EMScreensaverTimerControler;
import jp.privatra.kb.client_mitsuichemicals.security.EMUserAuthenticationActivity;
import jp.privatra.kb.client_mitsuichemicals.security.ScreenLockPasswordActivity;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.KaisakuLogger;
import jp.privatra.kb.client_mitsuichemicals.util.LOGUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 起動・制御画面。<br>
 * ランチャー(KaisakuBrowserBaseActivity)から起動され、端末ID・設定・認証を準備したうえで
 * 初回登録画面、初回認証、Web画面のいずれかへ振り分ける。
 * Web画面の下に残り、画面ロック・セッションタイマーとアプリ終了を制御する。
 */
public class KaisakuBrowserActivity extends CommonActivity implements EMOnClickListener {

	private static final String TAG = "KaisakuBrowserActivity";
	/**
	 * Names of the preference files read through SharedPreferencesManager: SP_NAME holds app_code,
	 * app_ver and e_mlt, and SP_NAME_USER_INFO holds the initizlize registration flag.
	 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
	private static final String SP_NAME_USER_INFO = "SHAREDPREFERENCE_NAME_USERINFO";

	/** リクエストコード：初回登録画面 */
	private static final int REQUEST_CODE_INITIALIZATION = 1;
	/** リクエストコード：画面ロックパスワード設定画面 */
	private static final int REQUEST_CODE_SCREEN_LOCK_PASSWORD = 2;
	/** リクエストコード：Web画面 */
	private static final int REQUEST_CODE_WEBVIEW = 3;
	/** アプリ終了を表すRESULTコード */
	private static final int RESULT_APP_FINISH = 9999;

	/** ダイアログID：端末ID取得エラー（アプリ終了） */
	private static final int DIALOG_ID_TERMINAL_ID_ERROR = 2;
	/** ダイアログID：初回登録の失敗上限（アプリ終了） */
	private static final int DIALOG_ID_INIT_LIMIT = 3;
	/** ダイアログID：システムエラー（アプリ終了） */
	private static final int DIALOG_ID_SYSTEM_ERROR = 6;
	/** ダイアログID：アプリ更新確認 */
	private static final int DIALOG_ID_APP_UPDATE = 7;
	/** ダイアログID：初回登録成功（アプリ終了） */
	private static final int DIALOG_ID_REGIST_SUCCESS = 8;
	/** ダイアログID：Push情報の登録失敗（設定取得を続ける） */
	private static final int DIALOG_ID_PUSH_INFO_ERROR = 9;

	/** 起動中のインスタンス（Contextとして使われる） */
	public static Activity activity = null;
	/** マルチウィンドウ（設定値 e_mlt が 1） */
	public static boolean isMultiWindow = false;
	/** スクリーンロックのタイマー（ロック機能が無効・停止中は null） */
	public static EMScreensaverTimerControler timerControler = null;

	/** サーバ通信で送るUser-Agent */
	private static volatile String agentHeader = null;
	/** エージェントのスレッド（プロセスに一つ） */
	private static EMAgent agent = null;
	/**
	 * Kept static alongside agent so that startAgent reuses a live thread when the activity is
	 * created again, instead of starting a second one.
	 */
	private static AutoChangeThread autoChangeThread = null;

	/**
	 * Created in onCreate on the main thread, so work posted to it by worker threads (dialogs,
	 * screen launches) runs on the UI thread.
	 */
	private Handler handler = null;
	private Authentication auth = null;
	/** Web画面を起動中か（ロック画面の解除後にWeb画面を開くかを決める） */
	private volatile boolean isWebViewStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate()");
		super.onCreate(savedInstanceState);

		// Below API 26 there is no autofill framework, so the layout is set directly; on O and
		// later, autofill is switched off on the inflated view before it is attached.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setContentView(R.layout.base);
		} else {
			View view = getLayoutInflater().inflate(R.layout.base, null);
			AutofillSetting.disableAutofill(view);
			setContentView(view);
		}

		// Set before anything else so that static users such as PrintSettings.clearPrintData can
		// use it as a Context.
		activity = this;
		handler = new Handler();

		// ログ、異常終了時のログ出力
		Log.setDebuggable(LOGUtil.isDebuggable(this));
		KaisakuLogger.setActivity(this);
		// Installed before the agent threads and worker threads start, so their uncaught
		// exceptions also reach KaisakuUncaughtExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new KaisakuUncaughtExceptionHandler(this));

		// getAgentHeader returns null until this has run once.
		agentHeader = makeAgentHeader();
		PushUtil.init(this);
		// The SQLCipher native libraries must be loaded before any encrypted database is opened,
		// which later steps such as updateDB may do.
		SQLiteDatabase.loadLibs(this);
		SslSocketFactory.setContext(this);
		AgentUtils.setRequestReadWaitTime(this);
		startAgent();

		// 設定値・認証・ダイアログの初期化（onStartより前に使うため、ここで行う）
		SharedPreferencesManager.initialize(this);
		// Authentication receives the handler so it can post UI work back to this thread; it must
		// exist before the terminal ID is set on it below.
		auth = new Authentication(this, handler);
		Authentication.setActivity(this);
		AccountLock.initialize(this, handler);
		RelayServerControler.setCurrentActivity(this);
		EMAgentDialog.initialize(this, handler);

		// 端末ID（設定値の暗号鍵、DBのパスワード）
		String ti;
		try {
			// On failure the error dialog ends the app when its button is pressed, and the return
			// skips all later setup and startApplication.
			ti = new TerminalID(this).getTerminalID();
		} catch (TerminalIDException e) {
			Log.e(TAG, "KBA0001", e.toString());
			showDialog(DIALOG_ID_TERMINAL_ID_ERROR, MessageConst.AGT_T_TERMINAL_ID_ERR,
					MessageConst.AGT_M_TERMINAL_ID_ERR, EMDialog.DIALOG_TYPE_ERROR);
			return;
		}
		// Registered before startApplication reads any encrypted preferences, because those reads
		// depend on this ID.
		SharedPreferencesManager.setSubScriberID(ti);
		auth.setTerminalID(ti);
		// 取り込み済みのクライアント証明書を読み込む（取り込み後は再起動で反映される）
		SslSocketFactory.setCerObj();

		// ランチャーから転送されたプッシュ通知を保持する
		KaisakuBrowserBaseActivity.storePushData(getIntent());

		startApplication(ti);
	}

	/**
	 * 起動制限を確認し、登録状態に応じて初回登録画面・初回認証・Web画面へ振り分ける
	 */
	private void startApplication(final String ti) {
		// The checks run in a fixed order and each branch returns: the registration failure limit,
		// then an interrupted account lock, then an interrupted initialization, and only then the
		// registered state. The lock and initialization steps run on plain threads, not on the UI
		// thread.
		Log.d(TAG, "[Called] startApplication()");
		// 初回登録の失敗上限回数を超えた場合は起動しない
		if (!Authentication.isInitialization()) {
			showDialog(DIALOG_ID_INIT_LIMIT, "登録失敗",
					"初回登録の失敗上限回数を超えました。\n以後、アプリ起動が制限されます。", EMDialog.DIALOG_TYPE_ERROR);
			return;
		}
		// 中断されたアカウントロック・初期化は再度実行する（通信と画面の待ち合わせがあるため別スレッド）
		if (new AccountLock().isAccountLock()) {
			new Thread(new Runnable() {
				public void run() {
					auth.accountcheck();
				}
			}).start();
			return;
		}
		if (auth.initializecheck()) {
			new Thread(new Runnable() {
				public void run() {
					// A false result here ends the app, through the system error dialog handled in
					// onDialogButtonClicked.
					if (!auth.doInitialize()) {
						showDialog(DIALOG_ID_SYSTEM_ERROR, "システムエラー", "システムエラーが発生しました。", EMDialog.DIALOG_TYPE_ERROR);
					}
				}
			}).start();
			return;
		}
		try {
			// A fresh install has no initizlize key, so the default false applies and the
			// registration screen opens with the terminal ID.
			EMSharedPreference sp_userInfo = SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
			if (!sp_userInfo.getBoolean("initizlize", false)) {
				// 未登録：初回登録画面へ
				Intent intent = new Intent(this, EMInitialization.class);
				intent.putExtra(EMInitialization.INTENT_EXTRA_DATA_TERMINAL_ID, ti);
				startActivityForResult(intent, REQUEST_CODE_INITIALIZATION);
			} else if (!auth.storeConfig()) {
				// 登録済みで設定の取得が終わっていない
				auth.execFirstAuthentication();
			} else {
				// Run before startKaisakuBrowser so the databases match this app version before
				// the web screen uses them.
				updateDB();
				auth.startKaisakuBrowser();
			}
		} catch (Exception e) {
			// Any exception in these steps, including one from updateDB, ends in the system error
			// dialog, which finishes the app.
			Log.e(TAG, "KBA0002", e.toString());
			showDialog(DIALOG_ID_SYSTEM_ERROR, "システムエラー",
					"アプリケーションを継続動作出来ないエラーが発生しました。", EMDialog.DIALOG_TYPE_ERROR);
		}
	}

	/**
	 * アプリ更新後の初回起動時のみ、DBを現在のバージョンに合わせる
	 */
	private void updateDB() throws Exception {
		EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		// app_code defaults to 0, so the first launch after a fresh install also counts as a
		// version change and runs both updates.
		if (sp.getInt("app_code", 0) != packageInfo.versionCode) {
			auth.updateAllDB();
			auth.updateDB();
			// The new version is stored only after both updates return; if either throws, the
			// updates are tried again on the next launch.
			EMSharedPreference.EMEditer editor = sp.edit();
			editor.putString("app_ver", packageInfo.versionName);
			editor.putInt("app_code", packageInfo.versionCode);
			editor.commit();
		}
	}

	/**
	 * エージェント（ローカルプロキシ）と接続先自動切替のスレッドを起動する
	 */
	private static synchronized void startAgent() {
		// The method is static and synchronized so that two creations cannot start duplicate
		// agents. A dead thread is replaced with a new object, since a Thread cannot be started
		// twice.
		if (agent == null || !agent.isAlive()) {
			agent = new EMAgent();
			agent.start();
		}
		if (autoChangeThread == null || !autoChangeThread.isAlive()) {
			autoChangeThread = new AutoChangeThread();
			autoChangeThread.start();
		}
	}

	private String makeAgentHeader() {
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(TAG, "KBA0003", e.toString());
		}
		// If the package lookup fails, version stays null and the result reads package/null
		// (Linux; Android <release>; <model>).
		return getPackageName() + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * サーバ通信のUser-Agent
	 */
	public static String getAgentHeader() {
		return agentHeader;
	}

	/**
	 * スクリーンロックのタイマーを止めて破棄する
	 */
	public static void initScreenSaver() {
		Log.d(TAG, "[Called] initScreenSaver()");
		// Null-checked because the timer is null while screen lock is disabled or already stopped,
		// so repeated calls do nothing.
		if (timerControler != null) {
			timerControler.stop();
			timerControler = null;
		}
	}

	/**
	 * スクリーンロックのタイマーを開始する
	 */
	public void startScreenSaver(int time, int failedTimes) {
		Log.d(TAG, "[Called] startScreenSaver(time=" + time + ", failedTimes=" + failedTimes + ")");
		timerControler = new EMScreensaverTimerControler(this, handler, time, failedTimes);
		timerControler.start();
	}

	/**
	 * ロック画面を表示する。Web画面が無い（起動時）場合、解除後にWeb画面を開く。
	 */
	public void execScreenSaver(int time, int failedTimes) {
		Log.d(TAG, "[Called] execScreenSaver(time=" + time + ", failedTimes=" + failedTimes + ")");
		timerControler = new EMScreensaverTimerControler(this, handler, time, failedTimes);
		// 背景でタイマーが満了していた場合も、ここでロック画面を表示する
		EMScreensaverTimerControler.setScreenLock(false);
		// Before any web screen is open, the FIRST request code is used; its OK result in
		// onActivityResult then opens the web screen at auth.getDefaultPage(). Otherwise the
		// unlock just returns to the open web screen.
		timerControler.saveScreen(isWebViewStarted ? EMUserAuthenticationActivity.REQUEST_CODE_SCREENSAVE
				: EMUserAuthenticationActivity.REQUEST_CODE_SCREENSAVE_FIRST);
	}

	/**
	 * Stops the shared SessionControler instance; startSessionTimer sets a new time on that same
	 * instance before starting it again.
	 */
	public void initSessionTimer() {
		SessionControler.getSessionControler().stop();
	}

	public void startSessionTimer(int time) {
		SessionControler controler = SessionControler.getSessionControler();
		controler.initiraize(time);
		controler.start();
	}

	/**
	 * ダイアログを表示する（別スレッドからも呼ばれる）
	 */
	public void showDialog(int id, String title, String message, int type) {
		// This activity is both the context and the listener, so every button press returns to
		// onDialogButtonClicked carrying this id.
		EMDialog dialog = new EMDialog(this, handler, this, id, title, message, type);
		dialog.postShowDialog();
	}

	public void startScreenLockPasswordActivity() {
		// Posted through the handler so a worker thread can request the screen; its result returns
		// under REQUEST_CODE_SCREEN_LOCK_PASSWORD.
		handler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(KaisakuBrowserActivity.this, ScreenLockPasswordActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCREEN_LOCK_PASSWORD);
			}
		});
	}

	/**
	 * Web画面を起動する
	 * @param selectId 開く登録ページの番号（-1はページ一覧）
	 */
	public void startWebViewActivity(final int selectId) {
		Log.d(TAG, "[Called] startWebViewActivity(selectId=" + selectId + ")");
		handler.post(new Runnable() {
			public void run() {
				try {
					// e_mlt is read again at every launch so a changed setting takes effect; if
					// the read throws, the previous isMultiWindow value is kept.
					EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
					isMultiWindow = sp.getInt("e_mlt", 0) == 1;
				} catch (Exception e) {
					Log.e(TAG, "KBA0004", e.toString());
				}
				Intent intent = new Intent(KaisakuBrowserActivity.this,
						isMultiWindow ? WebViewTabActivity.class : WebViewActivity.class);
				intent.putExtra(WebViewActivity.INTENT_EXTRA_DATA_SELECT_ID, selectId);
				startActivityForResult(intent, REQUEST_CODE_WEBVIEW);
				// Set on the UI thread right after the launch so execScreenSaver and
				// finishApplication know a web screen is open; the web screen's result clears it.
				isWebViewStarted = true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "[Called] onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ")");
		super.onActivityResult(requestCode, resultCode, data);
		// In the registration chain, an OK from registration leads to first authentication and an
		// OK from the lock password screen leads to the success dialog. Any other result ends the
		// app.
		switch (requestCode) {
		case REQUEST_CODE_INITIALIZATION:
			if (resultCode == RESULT_OK) {
				auth.execFirstAuthentication();
			} else {
				finishApplication();
			}
			break;
		case REQUEST_CODE_SCREEN_LOCK_PASSWORD:
			if (resultCode == RESULT_OK) {
				showDialog(DIALOG_ID_REGIST_SUCCESS, "登録成功",
						"初回登録に成功しました。\nアプリを終了します。アプリ一覧から再度アプリを起動して下さい。", EMDialog.DIALOG_TYPE_INFO);
			} else {
				finishApplication();
			}
			break;
		case REQUEST_CODE_WEBVIEW:
			// Cleared first so finishApplication does not try to finish a web screen that has
			// already returned.
			isWebViewStarted = false;
			if (resultCode == RESULT_APP_FINISH) {
				finishApplication();
			}
			break;
		case EMUserAuthenticationActivity.REQUEST_CODE_SCREENSAVE_FIRST:
			// Only the lock shown at startup opens the web screen after unlocking; the ordinary
			// REQUEST_CODE_SCREENSAVE result falls to default and is ignored.
			if (resultCode == RESULT_OK) {
				startWebViewActivity(auth.getDefaultPage());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogId) {
		Log.d(TAG, "[Called] onDialogButtonClicked(which=" + which + ", dialogId=" + dialogId + ")");
		switch (dialogId) {
		case DIALOG_ID_TERMINAL_ID_ERROR:
		case DIALOG_ID_INIT_LIMIT:
		case DIALOG_ID_SYSTEM_ERROR:
			finishApplication();
			break;
		case DIALOG_ID_APP_UPDATE:
			String url = auth.getUpdateURL();
			// which holds the pressed button; only the positive button with a non-null update URL
			// opens the URL in an external viewer, and any other choice just closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE && url != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			break;
		case DIALOG_ID_REGIST_SUCCESS:
			// The post-registration step runs before the exit, and the user then has to start the
			// app again from the app list.
			auth.execPostFirstAuthentication();
			finishApplication();
			break;
		case DIALOG_ID_PUSH_INFO_ERROR:
			// Push無しで設定の取得を続ける
			new Thread(new Runnable() {
				public void run() {
					auth.loadFirstInfomation();
				}
			}).start();
			break;
		default:
			break;
		}
	}

	/**
	 * アプリを終了する（Web画面、この画面、ランチャー）
	 */
	private void finishApplication() {
		// The web screen is finished only while one is open; finishAffinity then closes this
		// activity and the activities below it that share its affinity.
		if (isWebViewStarted) {
			finishActivity(REQUEST_CODE_WEBVIEW);
		}
		finishAffinity();
	}
}
