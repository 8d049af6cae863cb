/*
 * Runs the single-window browser screen. A root FrameLayout stacks four layers: the web page, a
 * list of registered pages, a data-send overlay and a push notification list. Visibility plus
 * bringToFront decide which layer the user sees. onCreate must run first, because it fills the
 * static activity, handler and webView fields that the static helpers, the JavaScript bridge
 * modules and the worker threads all use. It also loads the entry page arrays through
 * setUpdateData before the page list is built from them. Menu actions and server work run on
 * worker threads, report through EMDialog instances, and every dialog button press returns to
 * onDialogButtonClicked, keyed by dialog id.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonManager;
import jp.privatra.kb.client_mitsuichemicals.addon.a3b.KaisakuA3BJavascriptInterface;
import jp.privatra.kb.client_mitsuichemicals.addon.db.KaisakuWebSqlDatabase;
import jp.privatra.kb.client_mitsuichemicals.addon.device.AppliCall;
import jp.privatra.kb.client_mitsuichemicals.addon.device.BrotherPrint;
import jp.privatra.kb.client_mitsuichemicals.addon.device.CopyPaste;
import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuBluetooth;
import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuCamera;
import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuCameraV2;
import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuCameraV3;
import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuGPS;
import jp.privatra.kb.client_mitsuichemicals.addon.device.barcode.BarcodeReader;
import jp.privatra.kb.client_mitsuichemicals.addon.device.barcode.BarcodeReaderV3;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditor;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditorV2;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditorV3;
import jp.privatra.kb.client_mitsuichemicals.addon.device.file.FileImport;
import jp.privatra.kb.client_mitsuichemicals.addon.device.file.FileSelector;
import jp.privatra.kb.client_mitsuichemicals.addon.device.file.FileSelectorV2;
import jp.privatra.kb.client_mitsuichemicals.addon.device.voice.VoiceTranslation;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerIF;
import jp.privatra.kb.client_mitsuichemicals.addon.menu.MenuManipulation;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.KaisakuSenderJavascriptInterface;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.KaisakuSenderJavascriptInterfaceV2;
import jp.privatra.kb.client_mitsuichemicals.addon.web.DefaultBrowserCommunication;
import jp.privatra.kb.client_mitsuichemicals.addon.win.WindowOperater;
import jp.privatra.kb.client_mitsuichemicals.agent.BackgroundChangeThread;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentDialog;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.event.EventNotice;
import jp.privatra.kb.client_mitsuichemicals.net.AuthenticationException;
import jp.privatra.kb.client_mitsuichemicals.net.EntryPageInfo;
import jp.privatra.kb.client_mitsuichemicals.net.EntryPageList;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import jp.privatra.kb.client_mitsuichemicals.net.SessionControler;
import jp.privatra.kb.client_mitsuichemicals.net.SslSocketFactory;
import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.push.PushEvent;
import jp.privatra.kb.client_mitsuichemicals.push.PushEventListener;
import jp.privatra.kb.client_mitsuichemicals.push.PushUtil;
import jp.privatra.kb.client_mitsuichemicals.push.notificationlist.PushNotificationAdapter;
import jp.privatra.kb.client_mitsuichemicals.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client_mitsuichemicals.push.notificationlist.PushNotificationDataManager;
import jp.privatra.kb.client_mitsuichemicals.push.notificationlist.PushNotificationDeleteAdapter;
import jp.privatra.kb.client_mitsuichemicals.security.AccountLock;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.ClientCertificateActivity;
import jp.privatra.kb.client_mitsuichemicals.security.EMScreensaverTimerControler;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.HeaderUtil;
import jp.privatra.kb.client_mitsuichemicals.util.KaisakuLogger;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PrintUtil;
import jp.privatra.kb.client_mitsuichemicals.util.WebViewUtil;
import jp.privatra.kb.client_mitsuichemicals.webkit.EMDownloadListener;
import jp.privatra.kb.client_mitsuichemicals.webkit.EMWebChromeClient;
import jp.privatra.kb.client_mitsuichemicals.webkit.EMWebSettings;
import jp.privatra.kb.client_mitsuichemicals.webkit.EMWebTabChromeClient;
import jp.privatra.kb.client_mitsuichemicals.webkit.EMWebViewClient;
import jp.privatra.kb.client_mitsuichemicals.webkit.EMWebViewClientLollipop;

/**
 * WebViewActivityクラス
 *
 */
public class WebViewActivity extends CommonActivity implements EMOnClickListener,PushEventListener {

	/** Push通知からのページ表示用のダイアログID */
	public static final int DIALOG_ID_PUSH_LOADURL = 29;
	/** 接続先切替用のダイアログID */
	public static final int DIALOG_ID_CHANGE_CONNECT_ROUTING = 30;
	/** 接続先切替エラー用のダイアログID */
	public static final int DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR = 31;
	/** ルーティング確認用のダイアログID */
	private static final int DIALOG_ID_ROUTING_CHECK = 1;
	/** 中継サーバとの接続断用のダイアログID */
	private static final int DIALOG_ID_DISCONNECT_ROUTING = 7;
	/** アプリの終了用のダイアログID */
	private static final int DIALOG_ID_APPFINISH = 4;
	/** エラーダイアログ用のダイアログID */
	private static final int DIALOG_ID_ERROR = 3;
	/** 更新 用のダイアログID */
	private static final int DIALOG_ID_UPDATE = 8;
	/** 更新なし 用のダイアログID */
	private static final int DIALOG_ID_NO_UPDATE = 9;
	/** ホームページ未設定用のダイアログID */
	private static final int DIALOG_ID_NOT_SET_HOME = 6;
	/** 接続更新時の入力なし用のダイアログID */
	private static final int DIALOG_ID_ROUTING_RENEW_NO_INPUT = 5;
	/** 登録ページ未設定用のダイアログID */
	private static final int DIALOG_ID_NOT_SET_ENTRYPAGE = 11;
	/** メニューからのアプリ終了用のダイアログID */
	private static final int DIALOG_ID_APPLICATION_MENU_FINISH = 15;
	/** ユーザーID表示用のダイアログID */
	private static final int DIALOG_ID_USERID_CHECK = 12;
	/** アプリバージョン確認用のダイアログID */
	private static final int DIALOG_ID_APPLICATION_VERSION_CHECK = 13;
	/** サーバエラー用のダイアログID */
	private static final int DIALOG_ID_SERVERERROR = 14;
	/** アプリ再起動用のダイアログID */
	private static final int DIALOG_ID_RESTART = 10;
	/** ログ送信前チェック用のダイアログID */
	private static final int DIALOG_ID_LOG_PREUPLOAD = 16;
	/** ログ送信用のダイアログID */
	private static final int DIALOG_ID_LOG_UPLOAD = 17;
	/** ログ削除用のダイアログID */
	private static final int DIALOG_ID_LOG_DELETE = 18;
	/** プリンタ一覧のダイアログID */
	public static final int DIALOG_ID_PRINTER_LIST = 19;
	/** ユーザ設定刷新用のダイアログID */
	public static final int DIALOG_ID_REFRESH_USER_SETTING = 20;
	/** ユーザ設定刷新パスワードチェック用のダイアログID */
	public static final int DIALOG_ID_REFRESH_USER_SETTING_PASSWORD_CHECK = 21;
	/** 完了ダイアログを表示しないデータ更新確認のダイアログID */
	public static final int DIALOG_ID_UPDATE_NOT_FINISH_DIALOG = 22;
	/** リモートURLエラー用のダイアログID */
	public static final int DIALOG_ID_REMOTE_URL_ERROR_DIALOG = 23;
	/** クライアント証明書削除用のダイアログID */
	public static final int DIALOG_ID_CLIENT_CER_DELETE = 24;
	/** クライアント証明書削除不可用のダイアログID */
	public static final int DIALOG_ID_CLIENT_CER_DELETE_NO_EXEC = 25;
	/** クライアント証明書情報用のダイアログID */
	public static final int DIALOG_ID_CLIENT_CER_INFO = 26;
	/** クライアント証明書期限切れ用のダイアログID */
	public static final int DIALOG_ID_CLIENT_CER_EXPIRED = 27;
	/** AES暗号化キー入力用のダイアログID */
	public static final int DIALOG_ID_AES_KEY = 28;

	/** 音声翻訳のパーミッション要求コード */
	public static final int PERMISSION_VOICE_TRANSLATION = 1000;

	/** メニュー画面 引き渡しデータ定数 */
	public static final String INTENT_EXTRA_DATA_MENU_TITLE = "menu_title";
	public static final String INTENT_EXTRA_DATA_MENU_URL = "menu_url";
	public static final String INTENT_EXTRA_DATA_DEFAULT_ID = "menu_default_Id";
	/**
	 * Read by onCreate with a default of 0. A value of 0 or more indexes menuUrl_str to choose the
	 * first page; a negative value opens the page list instead. A valid remote URL from the
	 * launcher takes precedence over both.
	 */
	public static final String INTENT_EXTRA_DATA_SELECT_ID = "menu_select_Id";
	public static final String INTENT_EXTRA_DATA_VISIBLE = "menu_visible";

	/** 共通設定のSharedPreferences名 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

	private static final String TAG = "WebViewActivity";

	/** プロキシに設定するエージェントのドメイン */
	private static final String EM_AGENT_DOMAIN = "localhost";

	/** 選択ページ表示フラグの表示値 */
	private static final String VISIBLE = "1";

	/** 表示中のWebView */
	protected static WebView webView = null;
	/**
	 * Set to the running instance in onCreate. Static helpers such as startScreenLock,
	 * setProxy(WebView), setNewIconVisibility and setWebViewSetting dereference it, so they need
	 * onCreate to have run first. In multi-window mode it is also cast to WebViewTabActivity.
	 */
	protected static WebViewActivity activity = null;
	/**
	 * Main-thread Handler created in onCreate. Worker threads post UI work through it, and every
	 * EMDialog here is built with it.
	 */
	static Handler handler = null;
	/** 更新フラグ */
	public static boolean isMenuUpdate = false;

	/** WebView毎のイベント通知用HashMap */
	private static Map<Integer, EventNotice> eventNoticeMap = new HashMap<Integer, EventNotice>();

	/** メニューバー配置定数 */
	public static int pl = 0;
	/** 戻る・進むボタン表示定数 */
	public static int ms = 0;
	/** 更新・停止メニュー表示定数 */
	public static int kt = 0;
	/** ページボタン表示定数 */
	public static int hm = 0;
	/** 接続先切替メニュー表示定数 */
	public static int cr = 0;


	/** メニューからのアプリ終了フラグ */
	public static boolean isApplicationMenuFinish = false;

	/**
	 * Captured in onCreate after setWebViewSetting has applied EMWebSettings, so it holds the
	 * configured agent string; it stays null until then.
	 */
	private static String userAgentString = null;

	/**
	 * Push notice waiting for the user's answer. actionPushNotification stores it; the
	 * DIALOG_ID_PUSH_LOADURL branch of onDialogButtonClicked loads it on a positive answer and
	 * clears it on any answer.
	 */
	private static PushNotificationData pushNotificationData = null;

	/**
	 * Root view of the activity. The web page layer, page list, data-send overlay and push list
	 * are added to it as stacked children, in that order.
	 */
	FrameLayout mainLayout = null;
	/** Webページのコンテナ */
	static FrameLayout webPageFrameLayout;

	/** Push情報一覧表示のレイアウト */
	LinearLayout pushInfoListPageLayout = null;
	/*******************/
	/** 選択ページ用 */
	/*******************/
	LinearLayout selectPageLayout = null;
	/**
	 * Overlay shown while data is being sent. It consumes touches, and its cancel button informs
	 * datasendcancellistener. While it is visible, the back key does not navigate and the menu key
	 * opens nothing.
	 */
	private View dataSendLayout = null;

	/** Webページ表示レイアウト */
	View WebPageLayout = null;
	/**
	 * Receiver of the data-send cancel button. When it is null, cancelling only hides the overlay.
	 */
	private DataSendCancelListener datasendcancellistener;
	/** 選択ページへ表示タイトル */
	private String[] menuList_str = null;
	/** 選択ページへ表示URL(リモートアドレス） */
	private String[] menuUrl_str = null;
	/** 選択ページのページID */
	private String[] pageId_str = null;
	/** ListViewに渡すシートデータ */
	private SitedataAdapter siteAdapter = null;
	/** ListViewに渡すシートデータ元 */
	private ArrayList<SiteData> siteList = null;
	/** 選択ページListView */
	private ListView siteView = null;
	/** メインメニュー用ListViewに渡すリストデータ元 */
	private ArrayList<String> menuList = null;
	/** メインメニューダイアログ */
	private AlertDialog mainMenuDialog = null;
	/** 選択ページレイアウト */
	private LinearLayout layout = null;
	/** アプリ起動時のDefault表示Page */
	private int defaultId = -1;
	/** 選択ページへ表示フラグ */
	private String[] menuVisible_str = null;
	/** 接続情報更新用クラス */
	private RelayServerControler controler = null;
	/** 登録ページの存在有無 */
	boolean existsEntryPage = false;

	/** JavaScriptインターフェースのモジュール */
	private AppliCall appliCall;
	/**
	 * The setters below store these module instances. onActivityResult and
	 * onRequestPermissionsResult forward results to whichever of them are non-null. Each field
	 * keeps only the latest instance passed in.
	 */
	private BrotherPrint brotherPrint;
	private KaisakuBluetooth kaisakuBluetooth;
	private KaisakuCamera kaisakuCamera;
	/**
	 * The *Permission fields are set separately from the plain module fields. They are the only
	 * targets of permission results for request codes 1 and 2.
	 */
	private KaisakuCamera kaisakuCameraPermission;
	private FileSelector fileSelector;
	private ImageEditor imageEditor;
	private KaisakuCameraV2 kaisakuCameraV2;
	private KaisakuCameraV2 kaisakuCameraV2Permission;
	private ImageEditorV2 imageEditorV2;
	private ImageEditorV3 imageEditorV3;
	private FileSelectorV2 fileSelectorV2;
	private BarcodeReader barcodeReader;
	private BarcodeReader barcodeReaderPermission;
	private BarcodeReaderV3 barcodeReaderV3;
	private BarcodeReaderV3 barcodeReaderV3Permission;
	/**
	 * Receives permission results for request code 5. The voiceTranslation field below is the
	 * instance that stop, notice and finish act on.
	 */
	private VoiceTranslation kaisakuVoice;

	// 音声入力モジュール
	private VoiceTranslation voiceTranslation;
	/**
	 * Receives permission results for request code 3.
	 */
	private KaisakuGPS kaisakuGPS;
	/**
	 * Registered in onCreate for screen-off broadcasts and unregistered in onDestroy. onResume
	 * reads and clears its isOff flag.
	 */
	private ScreenOffReceiver screenOffReceiver;

	/**
	 * Page load state, read and written through the two isLoadUrlFinished overloads; it starts
	 * true.
	 */
	private boolean isFinished = true;

	/**
	 * The most recently built dialog. The password and key entry dialogs are read back from it in
	 * preUpload, checkRefreshUserSettingPassword and the DIALOG_ID_AES_KEY branch. Nothing may
	 * replace it between showing such a dialog and handling its button.
	 */
	private EMDialog emDialog = null;
	/** アドオン(メニュー・JavaScript)の管理 */
	private EMAddonManager addonManager = null;

	/**
	 * Hash that HeaderUtil.makeHashString of the typed log-upload password must equal in
	 * preUpload.
	 */
	private final String LOG_PASSWORD = "565c1d2fa21324acd260c22a8dbcdbea";
	/**
	 * Hash compared the same way against the typed data-refresh password in
	 * checkRefreshUserSettingPassword.
	 */
	private final String REFRESH_USER_SETTING_PASSWORD = "d60461e6b0bd31230afb01938cbe5113";
	/**
	 * Returns the current server-switch input dialog. It is null until showChangeConnectRouting
	 * runs, and again after a successful switch.
	 */
	public EMDialog getChangeCRDialog() {
		return ChangeCRDialog;
	}
	/**
	 * Server-switch input dialog. The DIALOG_ID_CHANGE_CONNECT_ROUTING branch reads the typed
	 * domain from its EditText, and the error paths reopen it with that same EditText.
	 */
	private EMDialog ChangeCRDialog = null;

	/**
	 * Builds the layered screen, and the order of steps matters. activity and handler are assigned
	 * before anything builds dialogs or runs the static WebView setup. setUpdateData fills the
	 * entry page arrays that setLayoutSelectPage and the initial page choice read.
	 * setLayoutWebPage creates webView before EMAddonManager registers its interfaces on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate()");
		super.onCreate(savedInstanceState);
		// プロセスキル後でない場合のみ画面を構築する
		if(!isProcessKill()) {
			// The screen is built only when isProcessKill() reports false; the screen-off receiver
			// at the end is registered either way.
			activity = this;
			handler = new Handler();
			controler = RelayServerControler.getRelayServerControler();
			Intent intent = getIntent();
			int selectId = intent.getIntExtra(INTENT_EXTRA_DATA_SELECT_ID, 0);
			setUpdateData();
			// mainLayout becomes the content view in both branches below. From Android 8 (API 26),
			// autofill is disabled on it first.
			mainLayout = new FrameLayout(this);
			// 自動入力対策用のコード設定(Android8から)
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				setContentView(mainLayout);
			}else {
				AutofillSetting.disableAutofill(mainLayout);
				setContentView(mainLayout);
			}
			/*******************************/
			/* main.xmlで定義したWeb表示    */
			/*******************************/
			setLayoutWebPage();
			// アドオンを読み込む(ページの読み込み前にJavaScriptインターフェースを登録する)
			addonManager = new EMAddonManager(this, this, webView);
			addonManager.init();
			/*******************************/
			/* 選択ページ表示               */
			/*******************************/
			setLayoutSelectPage();
			setDataSendPage();
			setMainMenu();
			// Push情報一覧画面の初期化
			setPushInfoListPage();
			// Gives EMAgentDialog this activity and a main-thread Handler. Worker threads here
			// later create EMAgentDialog instances for progress dialogs.
			EMAgentDialog.initialize(this, new Handler());
			String functionCode=PushUtil.getPushFunctionCode();
			// Function code "4" means a push notice is being opened, which execPushFunction
			// handles from onResume, so the initial page is skipped. Otherwise a valid remote URL
			// wins, then the select-id extra, then the page list. For example, with no remote URL
			// and no extra, selectId is 0 and the first entry's URL is loaded.
			if (functionCode == null || !functionCode.equals("4")) {
				String remoteURL = getRemoteURL();
				if (remoteURL != null && remoteURL.length() > 0) {
					loadUrlAppStart(remoteURL);
				} else if (selectId >= 0) {
					loadUrlAppStart(menuUrl_str[selectId]);
				} else {
					showSelectPage();
				}
			}
			// フォント係数の取得
			DisplayMetrics dm = new DisplayMetrics();
			// The display's scaledDensity is handed to PrintUtil, and PrintUtil's printing flag
			// starts false.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			PrintUtil.setScaledDensity(dm.scaledDensity);
			PrintUtil.setIsPrinting(false);
			userAgentString = webView.getSettings().getUserAgentString();
		}
		
		screenOffReceiver = new ScreenOffReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		registerReceiver(screenOffReceiver, filter);
	}

	/**
	 * 選択ページ表示取得
	 */
	void showSelectPage() {
		// Shows a sorted copy of siteList. MyComporator moves the home page entry to the top, and
		// siteList keeps its own order because only the copy is sorted. A new adapter is set on
		// each call, so the list reflects the latest setLayoutSelectPage rebuild.
		Log.d(TAG, "[Called] showSelectPage");
		ArrayList<SiteData> siteListView = new ArrayList<SiteData>();

		for (SiteData siteData : siteList) {
			siteListView.add((SiteData) siteData);
		}
		Collections.sort(siteListView, new MyComporator());
		siteAdapter = new SitedataAdapter(this, R.layout.selectpage, siteListView);

		// 選択ページ表示
		siteView.setAdapter(siteAdapter);
		selectPageLayout.setVisibility(View.VISIBLE);
		selectPageLayout.bringToFront();
		// 登録ページが存在しない場合にエラーダイアログを表示
		if (!existsEntryPage) {
			// existsEntryPage is false when setUpdateData found no entry whose visible flag is
			// "1". In that case the list is still shown, empty, under this error dialog.
			EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_NOT_SET_ENTRYPAGE,
					"エラー", "ページが登録されていません。",
					1);
			dialog.postShowDialog();
		}
		// Each switch to an overlay page stops any running voice translation.
		stopVoiceTranslation();
	}

	/**
	 * Push情報一覧表示
	 */
	void showPushInfoListPage() {
		// Rebuilds the push list in view mode: the delete toolbar is hidden and the edit button
		// shown. All stored notices are reloaded and their page names resolved against siteList. A
		// fresh PushNotificationAdapter is then set on the ListView that setPushInfoListPage
		// stored in the layer's tag.
		Log.d(TAG, "[Called] showPushInfoListPage");
		findViewById(R.id.pushinfo_list_toolbar).setVisibility(View.GONE);

		findViewById(R.id.push_notification_edit).setVisibility(View.VISIBLE);

		PushNotificationDataManager manager = new PushNotificationDataManager();
		List<PushNotificationData> rowDataList = manager.getPushNotificationDataAll();
		setPageInfoPushNotificationData(rowDataList);
		ListView pushInfoListView = (ListView) pushInfoListPageLayout.getTag();
		PushNotificationAdapter siteAdapter = new PushNotificationAdapter(this, R.layout.push_notification_rowdata, rowDataList);
		pushInfoListView.setAdapter(siteAdapter);
		pushInfoListPageLayout.setVisibility(View.VISIBLE);
		pushInfoListPageLayout.bringToFront();
		stopVoiceTranslation();
	}

	/**
	 * Push情報削除表示
	 */
	void showPushInfoDeletePage() {
		// Same as showPushInfoListPage, but in delete mode. The toolbar appears, the edit button
		// is hidden without collapsing its space, and rows use PushNotificationDeleteAdapter,
		// which onClickPushNotificationDelete relies on.
		Log.d(TAG, "[Called] showPushInfoDeletePage");
		findViewById(R.id.pushinfo_list_toolbar).setVisibility(View.VISIBLE);

		findViewById(R.id.push_notification_edit).setVisibility(View.INVISIBLE);

		PushNotificationDataManager manager = new PushNotificationDataManager();
		List<PushNotificationData> rowDataList = manager.getPushNotificationDataAll();
		setPageInfoPushNotificationData(rowDataList);
		ListView pushInfoListView = (ListView) pushInfoListPageLayout.getTag();
		PushNotificationDeleteAdapter siteAdapter = new PushNotificationDeleteAdapter(this, R.layout.push_notification_delete_rowdata, rowDataList);
		pushInfoListView.setAdapter(siteAdapter);
		pushInfoListPageLayout.setVisibility(View.VISIBLE);
		pushInfoListPageLayout.bringToFront();
		stopVoiceTranslation();
	}

	/**
	 * ブラザー端末プリントページ表示
	 */
	void showPrintPage() {
		// Opens PrintSettings only when isPrintableBrother is 1 and either isSecurePrint is 0 or
		// the current page's file is printable. For example, isPrintableBrother 1, isSecurePrint 1
		// and an unprintable page give error_msg5. If the preferences cannot be read, the defaults
		// (printing off, secure on) lead to error_msg3.
		Log.d(TAG, "[Called] showPrintPage");
		int brotherPrint = 0;
		//セキュアプリントがブランクだった場合はセキュアプリントとする
		int isSecPrint = 1;
		int isFilePrintable = 0;
		try {
			String sp_name = SP_NAME;
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
			brotherPrint = sp.getInt("isPrintableBrother", 0);
			isSecPrint = sp.getInt("isSecurePrint", 1);
			// Printability is looked up by the WebView's hashCode.
			isFilePrintable = PrintUtil.isPrintableFile(webView.hashCode()) ? 1 : 0;
		} catch(Exception e) {
			Log.e(TAG, "WVA0013", e.toString());
		}
		if (brotherPrint == 0) {
			// ブラザー印刷が許可されていないのでエラーダイアログを表示
			String errMsg = getString(R.string.error_msg3);
			Log.e(TAG, "WVA0014", errMsg);
			EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
					"エラー", errMsg, 1);
			dialog.postShowDialog();
		} else if (isSecPrint == 1 && isFilePrintable == 0) {
			// ファイル印刷が許可されていないのでエラーダイアログを表示
			String errMsg = getString(R.string.error_msg5);
			Log.e(TAG, "WVA0015", errMsg);
			EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
					"エラー", errMsg, 1);
			dialog.postShowDialog();
		} else {
			Intent intent = new Intent(this, PrintSettings.class);
			startActivity(intent);
		}
	}

	/**
	 * 端末内プリントページ表示
	 */
	void printByPrintService() {
		// Uses the same gate as showPrintPage, but keyed on isPrintableAirprint. On success it
		// hands the page to the platform PrintManager instead of opening another activity.
		Log.d(TAG, "[Called] printByPrintService");
		int airPrint = 0;
		//セキュアプリントがブランクだった場合はセキュアプリントとする
		int isSecPrint = 1;
		boolean isFilePrintable = false;

		try {
			String sp_name = SP_NAME;
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
			airPrint = sp.getInt("isPrintableAirprint", 0);
			isSecPrint = sp.getInt("isSecurePrint", 1);
			isFilePrintable = PrintUtil.isPrintableFile(webView.hashCode());
		} catch(Exception e) {
			Log.e(TAG, "WVA0013", e.toString());
		}
		if (airPrint == 0) {
			// 端末内印刷が許可されていないのでエラーダイアログを表示
			String errMsg = getString(R.string.error_msg3);
			Log.e(TAG, "WVA0014", errMsg);
			EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
					"エラー", errMsg, 1);
			dialog.postShowDialog();
		} else if (isSecPrint == 1 && !isFilePrintable) {
			// ファイル印刷が許可されていないのでエラーダイアログを表示
			String errMsg = getString(R.string.error_msg5);
			Log.e(TAG, "WVA0015", errMsg);
			EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
					"エラー", errMsg, 1);
			dialog.postShowDialog();
		} else {
			try {
				PrintManager printManager = (PrintManager)getBaseContext()
						.getSystemService(Context.PRINT_SERVICE);
				// The job name is the page title wrapped in double quotes; a null title puts the
				// text null inside the quotes.
				String documentTitle = "\"" + webView.getTitle() + "\"";
				PrintDocumentAdapter adapter = webView
						.createPrintDocumentAdapter(documentTitle);

				// Any exception while creating or starting the print job is only logged.
				printManager.print(documentTitle, adapter,
								   new PrintAttributes.Builder().build());
			} catch (Exception e) {
				Log.e(TAG, "WVA0052", e.toString());
			}
		}
	}

	/**
	 * データ送信ページ表示処理
	 */
	public void showDataSendPage() {
		// Brings the data-send overlay to the top of mainLayout's stack. hideDataSendPage only
		// hides it and leaves the stacking order unchanged.
		Log.d(TAG, "[Called] showDataSendPage");
		dataSendLayout.setVisibility(View.VISIBLE);
		dataSendLayout.bringToFront();
	}

	/**
	 * データ送信ページ非表示処理
	 */
	public void hideDataSendPage() {
		Log.d(TAG, "[Called] hideDataSendPage");
		dataSendLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * URL呼び出し処理
	 * @param url_str 呼び出す対象のURL
	 */
	void loadUrl(final String url_str) {
		// Entry point for showing a URL. It first brings the web page layer to the front, then
		// picks a path. PDF URLs that URLChecker allows open outside the WebView. Other URLs load
		// directly when URLChecker.checkSession accepts them, or otherwise after
		// connectSessionLoadUrl has run the background connection step.
		Log.d(TAG, "[Called] loadUrl url_str:" + url_str);
		WebPageLayout.setVisibility(View.VISIBLE);
		WebPageLayout.bringToFront();

		// The PDF path needs the case-sensitive .pdf suffix and at least one of the three
		// URLChecker allowances. A .pdf URL that fails all three takes the ordinary session path
		// below.
		if(url_str != null && url_str.endsWith(".pdf") &&
				(URLChecker.hasContents(url_str) || URLChecker.isAccept(url_str) || URLChecker.isAllowedExtPage(url_str))) {
			// Before Lollipop, the PDF goes to an external viewer through ACTION_VIEW. From
			// Lollipop on, it opens in PdfRendererActivity: directly when the session is valid, or
			// through connectSessionLoadPDF otherwise.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url_str));
				activity.startActivity(searchAddress);
			} else if(URLChecker.checkSession(url_str)) {
					Intent intent = new Intent(activity, PdfRendererActivity.class);
					intent.putExtra("pdf_renderer_url", url_str);
					activity.startActivity(intent);
			} else {
				connectSessionLoadPDF(url_str);
			}
		} else if (URLChecker.checkSession(url_str)) {
			// Posting keeps the WebView call on the UI thread, whichever thread called loadUrl.
			activity.runOnUiThread(new Runnable() {
				public void run() {
						webView.loadUrl(url_str);
				}
			});
		} else {
			connectSessionLoadUrl(url_str);
		}
	}

	/**
	 * URL表示処理
	 */
	void connectSessionLoadUrl(final String url) {
		// Runs the connection step on a fresh thread. With a network, it submits a
		// BackgroundChangeThread and blocks that thread on its Boolean result for up to 600000 ms
		// (10 minutes); a true result then loads the URL on the UI thread. A false result, any
		// exception (including the timeout) or no network calls enableRequestCancel. Exceptions
		// and the offline case also show an error dialog.
		Runnable r = new Runnable(){
			public void run(){
				if (checkNetWorkConnected()) {
					try {
						// 接続処理の完了を待ってからロードを実行
						ExecutorService e = Executors.newSingleThreadExecutor();
						Future future = e.submit(new BackgroundChangeThread());
						if (((Boolean)future.get(600000L, TimeUnit.MILLISECONDS)).booleanValue()) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									webView.loadUrl(url);
								}
							});
						} else {
							// リクエスト中断フラグを有効化する。
							enableRequestCancel();
						}
					} catch (Exception e) {
						Log.e(TAG, "WVA0001", "[msg] Exception:" + e.toString());

						// リクエスト中断フラグを有効化する。
						enableRequestCancel();

						// Dialog id 3 is DIALOG_ID_ERROR, whose button handler only logs.
						EMDialog d = new EMDialog(activity, handler, activity, 3, "エラー",
												  "ページ遷移中にエラーが発生しました。",
												  1);
						d.postShowDialog();
					}
				} else {
					// リクエスト中断フラグを有効化する。
					enableRequestCancel();

					EMDialog dialog = new EMDialog(activity, handler, activity, 3, "接続エラー",
												   "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
												   1);
					dialog.postShowDialog();
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * PDF表示処理
	 */
	void connectSessionLoadPDF(final String url) {
		// Mirrors connectSessionLoadUrl, but on a true result starts PdfRendererActivity with the
		// URL under the pdf_renderer_url extra instead of loading it into the WebView.
		Runnable r = new Runnable() {
			public void run() {
				if (checkNetWorkConnected()) {
					try {
						// 接続処理の完了を待ってからPDFを表示
						ExecutorService e = Executors.newSingleThreadExecutor();
						Future future = e.submit(new BackgroundChangeThread());
						if (((Boolean) future.get(600000L, TimeUnit.MILLISECONDS)).booleanValue()) {
							Intent intent = new Intent(activity, PdfRendererActivity.class);
							intent.putExtra("pdf_renderer_url", url);
							activity.startActivity(intent);
						} else {
							// リクエスト中断フラグを有効化する。
							enableRequestCancel();
						}
					} catch (Exception e) {
						Log.e(TAG, "WVA0001", "[msg] Exception:" + e.toString());

						// リクエスト中断フラグを有効化する。
						enableRequestCancel();

						EMDialog d = new EMDialog(activity, handler, activity, 3, "エラー",
												  "ページ遷移中にエラーが発生しました。",
												  1);
						d.postShowDialog();
					}
				} else {
					// リクエスト中断フラグを有効化する。
					enableRequestCancel();

					EMDialog dialog = new EMDialog(activity, handler, activity, 3, "接続エラー",
												   "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
												   1);
					dialog.postShowDialog();
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * Basic認証キャッシュクリア
	 */
	public static void clearHttpAuthUsernamePassword() {
		// Clears the HTTP auth credentials held in the WebView database. Before onCreate has set
		// activity, it only logs.
		if(activity != null) {
			WebViewDatabase.getInstance(activity).clearHttpAuthUsernamePassword();
		} else {
			Log.i(TAG, "activity is null.");
		}
	}

	/**
	 * 音声翻訳通知キャンセル
	 */
	public static void cancelVoiceTranslationNotification() {
		// Gives static access to the instance's voiceTranslation. It does nothing before onCreate,
		// or when no voice module was set.
		if(activity != null && activity.voiceTranslation != null){
			activity.voiceTranslation.onFinish();
		}
	}

	/**
	 * Webページ表示処理
	 */
	private void setLayoutWebPage() {
		// Inflates the web page layer and configures it from layout constants stored in
		// preferences. If the preference read fails, the static pl, ms, kt, hm and cr fields keep
		// their previous values. The layer is added to mainLayout before the findViewById calls,
		// which lets them find its views.
		Log.d(TAG, "[Called] setWebPage()");
		// レイアウト定数の取得
		try {
			EMSharedPreference sp_appInfo = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			pl = sp_appInfo.getInt("e_pl", 0);
			ms = sp_appInfo.getInt("e_ms", 0);
			kt = sp_appInfo.getInt("e_kt", 0);
			hm = sp_appInfo.getInt("e_hm", 0);
			cr = sp_appInfo.getInt("e_cr", 0);
		} catch (Exception e1) {
			Log.e(TAG, "WVA0002", e1.toString());
		}
		// レイアウト定数による制御
		int resource;
		// pl 1 puts the menu bar at the top with main_top; any other value uses main.
		switch (pl) {
		case 1:
			resource = R.layout.main_top; // メニューバーをトップへ配置
			break;
		default:
			resource = R.layout.main;
			break;
		}
		WebPageLayout = getLayoutInflater().inflate(resource, null);
		mainLayout.addView(WebPageLayout);

		webPageFrameLayout = (FrameLayout) findViewById(R.id.container_main);
		webView = (WebView) findViewById(R.id.web_view);

		MainApplication application = (MainApplication)getApplication();
		// MainApplication also keeps a reference to this WebView.
		application.setWebView(webView);

		//キャッシュクリア
		clearHttpAuthUsernamePassword();
		// セッションCookie削除
		CookieManager cookieManager = CookieManager.getInstance();
		// Each new web layer starts without stored HTTP auth credentials or session cookies, so
		// earlier logins do not carry over.
		cookieManager.removeSessionCookie();

		// ボタンレイアウト定数による制御
		LinearLayout baseLayout = (LinearLayout) findViewById(R.id.menubar_base);
		// ms 0 keeps the back and forward buttons on the bar; any other value removes them.
		// setMainMenu adds back and forward as menu entries only when ms is 1, so with ms 2
		// neither form exists.
		findViewById(R.id.webview).setVisibility(View.VISIBLE);

		// 戻る・進むボタンのレイアウト定数による制御
		if (ms == 0) {
			findViewById(R.id.back_button).setVisibility(View.VISIBLE);
			findViewById(R.id.forword_button).setVisibility(View.VISIBLE);
		} else {
			baseLayout.removeView(findViewById(R.id.back_layout));
			baseLayout.removeView(findViewById(R.id.forword_layout));
		}

		// ページボタンのレイアウト定数による制御
		if (hm == 0 || hm == 1) {
			// hm 0 or 1 keeps the page button, which opens the page list; other values remove it.
			findViewById(R.id.page_button).setVisibility(View.VISIBLE);
		}
		else {
			baseLayout.removeView(findViewById(R.id.page_layout));
		}

		// マルチウィンドウの有効無効による制御
		if (!KaisakuBrowserActivity.isMultiWindow) {
			// Without multi-window mode, the tab button layout is removed.
			baseLayout.removeView(findViewById(R.id.tab_layout));
		}
		// Any pl value other than 2 makes the top menu bar visible; pl 2 leaves it as inflated.
		if (pl != 2) {
			findViewById(R.id.menubar_top).setVisibility(View.VISIBLE);
		}
		// メニューボタンのClickListener設定
		setMenuBarOnClickListener();

		// WebViewの設定
		setWebViewSetting(webView);
	}

	/**
	 * WebViewの設定処理
	 * @param webView WebView
	 */
	@SuppressWarnings("deprecation")
	static void setWebViewSetting(WebView webView) {
		// Configures a WebView for this app: client, settings, chrome client, proxy, screen-lock
		// hooks and all JavaScript bridges. It is static and reads the static activity and
		// handler, so onCreate must have set both. Each call creates fresh module instances bound
		// to the given WebView.
		int sdk_version = Build.VERSION.SDK_INT;
		// WebViewClient
		EMWebViewClient webViewClient;
		// Below Lollipop, the plain EMWebViewClient is used and no download listener is set. From
		// Lollipop, EMWebViewClientLollipop is used together with EMDownloadListener.
		if(sdk_version < Build.VERSION_CODES.LOLLIPOP) {
			webViewClient = new EMWebViewClient(activity, handler);
		} else {
			webViewClient = new EMWebViewClientLollipop(activity, handler);
			webView.setDownloadListener(new EMDownloadListener(activity));
		}
		webView.setWebViewClient(webViewClient);
		// clearCache(true) also removes disk cache files, so each configured WebView starts with
		// no cached content.
		webView.clearCache(true);

		// ScrollBar
		webView.setVerticalScrollbarOverlay(true);

		// WebSettings
		WebSettings webSettings = webView.getSettings();
		// After the shared settings are applied, an EventNotice is created for this WebView and
		// stored under its hashCode. noticePushFunctionCode and enableRequestCancel look it up
		// later by the current webView's hashCode.
		EMWebSettings.setWebSetting(activity, webSettings);

		// Injectionモジュール「イベント通知」
		EventNotice eventNotice = new EventNotice(activity, webView, webViewClient);
		//EventNotice(通常メニュー)をHashMapに保存する
		addEventNotice(webView.hashCode(), eventNotice);

		// マルチウィンドウ有効・無効による切替え（Android 4.4.xではマルチウィンドウ用のクライアントを使用しない）
		if (KaisakuBrowserActivity.isMultiWindow && (sdk_version != 19)) {
			// Multi-window mode uses EMWebTabChromeClient and allows multiple windows, except on
			// API 19, which always gets EMWebChromeClient.
			webView.setWebChromeClient(new EMWebTabChromeClient());
			webSettings.setSupportMultipleWindows(true);
		} else {
			webView.setWebChromeClient(new EMWebChromeClient());
		}
		//Proxy設定
		setProxy(webView);
		//ScreenLock
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				startScreenLock();
				return true;
			}
		});

		// Touches and keys also restart the timer but return false, so the WebView still receives
		// them.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				startScreenLock();
				return false;
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				startScreenLock();
				return false;
			}
		});
		// フォーカスを設定する
		webView.requestFocus(View.FOCUS_DOWN);

		// JavaScriptインターフェースを登録する。
		webView.addJavascriptInterface(KaisakuWebSqlDatabase.getInstance(activity, webView), "_kaisaku");
		// Each bridge is exposed to page scripts under the given window property name, for example
		// _kaisaku_camera. These names are what the web pages call, so renaming one breaks every
		// script that uses it.
		webView.addJavascriptInterface(new KaisakuCamera(activity, webView), "_kaisaku_camera");
		webView.addJavascriptInterface(new KaisakuBluetooth(activity, webView, handler), "_kaisaku_ble");
		webView.addJavascriptInterface(new AppliCall(activity, webView), "_appli_call");
		webView.addJavascriptInterface(new FileSelector(activity, webView), "_file_select");
		webView.addJavascriptInterface(new ImageEditor(activity, webView), "_image_edit");
		webView.addJavascriptInterface(new KaisakuSenderJavascriptInterface(activity, webView, handler), "_kaisaku_sender");
		webView.addJavascriptInterface(new MediaManagerIF(activity, webView), "_kaisaku_mm");
		webView.addJavascriptInterface(KaisakuA3BJavascriptInterface.getInstance(), "_kaisaku_a3b");
		// This BrotherPrint instance is also registered in PrintUtil against the WebView; that is
		// how the DIALOG_ID_PRINTER_LIST handler finds it later.
		BrotherPrint ojbBrother = new BrotherPrint(webView, activity, handler);
		PrintUtil.addBrotherPrintInstance(webView, ojbBrother);
		webView.addJavascriptInterface(ojbBrother, "_brother_print");
		webView.addJavascriptInterface(new CopyPaste(), "_copy_paste");
		webView.addJavascriptInterface(new DefaultBrowserCommunication(activity), "_default_browser");
		webView.addJavascriptInterface(new MenuManipulation(activity, webView), "_menu_mani");
		webView.addJavascriptInterface(new WindowOperater(activity, webView), "_window_operater");
		webView.addJavascriptInterface(new WebViewUtil(webView), "_window_util");
		webView.addJavascriptInterface(new KaisakuCameraV2(activity, webView), "_kaisaku_cameraV2");
		webView.addJavascriptInterface(new FileSelectorV2(activity, webView), "_file_selectV2");
		webView.addJavascriptInterface(new FileImport(activity, webView), "_file_import");
		webView.addJavascriptInterface(new ImageEditorV2(activity, webView), "_image_editV2");
		webView.addJavascriptInterface(new KaisakuSenderJavascriptInterfaceV2(activity, webView, handler), "_kaisaku_senderV2");
		webView.addJavascriptInterface(new BarcodeReader(activity, webView), "_barcode_reader");
		webView.addJavascriptInterface(new KaisakuCameraV3(activity, webView), "_kaisaku_cameraV3");
		webView.addJavascriptInterface(new ImageEditorV3(activity, webView), "_image_editV3");
		webView.addJavascriptInterface(new BarcodeReaderV3(activity, webView), "_barcode_readerV3");

		// 音声翻訳の登録
		webView.addJavascriptInterface(new VoiceTranslation(activity, webView), "_voice_translation");
		// 現在地連携の登録
		webView.addJavascriptInterface(new KaisakuGPS(activity, webView), "_kaisaku_GPS");
	}

	/**
	 * メニューボタン制御処理
	 */
	private void setMenuBarOnClickListener() {
		// 戻る・進むボタンのレイアウト定数による制御
		if (ms == 0) {
			// These buttons exist only when ms is 0, since setLayoutWebPage removed them
			// otherwise, and both start disabled. Each click re-applies the proxy before
			// navigating, then stops voice translation and restarts the screen-lock timer.
			findViewById(R.id.back_button).setEnabled(false);
			findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "[Called] webView.goBack()");
					setProxy();
					webView.goBack();
					stopVoiceTranslation();
					startScreenLock();
				}
			});

			findViewById(R.id.forword_button).setEnabled(false);
			findViewById(R.id.forword_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "[Called] webView.goForward()");
					setProxy();
					webView.goForward();
					stopVoiceTranslation();
					startScreenLock();
				}
			});
		}
		// ページボタンのレイアウト定数による制御
		if (hm == 0 || hm == 1) {
			// The page button re-applies the proxy and shows the page list.
			findViewById(R.id.page_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "[Called] showSelectPage()");
					setProxy();
					showSelectPage();
					startScreenLock();
				}
			});
		}

		findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Log.d(TAG, "[Called] menu botton");
				setProxy();
				// From Android 13 (TIRAMISU), onKeyDown is called directly with a null event.
				// Earlier versions inject a real MENU key through KeyEventSender, on a background
				// thread, because Instrumentation's synchronous key sending cannot be called from
				// the main thread. Either way, the MENU branch of onKeyDown builds the main menu.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					onKeyDown(KeyEvent.KEYCODE_MENU, null);
				} else {
					KeyEventSender sender = new KeyEventSender();
					sender.execute(KeyEvent.KEYCODE_MENU);
				}
				stopVoiceTranslation();
				startScreenLock();
			}
		});
	}

	/**
	 * 音声翻訳停止
	 */
	public void stopVoiceTranslation(){
		// Does nothing when no VoiceTranslation instance has been set.
		Log.d(TAG, "[Called] stopVoiceTranslation()");
		if(voiceTranslation != null){
			voiceTranslation.stop();
		}
	}

	/**
	 * 選択ページの初期表示処理
	 */
	private void setLayoutSelectPage() {
		// Builds the page list layer from the parallel arrays that setUpdateData fills, so it must
		// run after that method. Only entries whose visible flag is "1" become SiteData rows, and
		// none are added when existsEntryPage is false. Each call inflates a new layout and adds
		// it to mainLayout; the field then refers to the newest layer, which starts hidden.
		Log.d(TAG, "[Called] setSelectPage()");
		int menuList_length = menuList_str.length;
		selectPageLayout = new LinearLayout(this);
		siteView = new ListView(this);
		siteList = new ArrayList<SiteData>();

		if (existsEntryPage) {
			for(int count = 0; count < menuList_length; count++) {
				// Slots that setUpdateData left null are skipped by the null check on the visible
				// flag.
				if(menuVisible_str[count] != null && menuVisible_str[count].equals(VISIBLE)){
					SiteData siteData = new SiteData();
					siteData.setTitle(menuList_str[count]);
					siteData.setUrl(menuUrl_str[count]);
					siteData.setPageId(pageId_str[count]);
					siteList.add(siteData);
				}
			}
		}
		siteAdapter = new SitedataAdapter(this, R.layout.selectpage, siteList);
		// 選択ページ表示
		siteView.setAdapter(siteAdapter);
		siteView.setDividerHeight(1);

		// The inflated selectpage layout becomes the container into which the ListView is added
		// below.
		selectPageLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.selectpage, null);

		// The layer consumes every touch, so views beneath it do not react, and each touch
		// restarts the screen-lock timer.
		selectPageLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				startScreenLock();
				return true;
			}
		});

		selectPageLayout.addView(siteView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.addView(selectPageLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// 初期状態では非表示にしておく
		selectPageLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Push情報画面の初期表示処理
	 */
	private void setPushInfoListPage() {
		// Builds the push list layer once from all stored notices. The ListView is found among the
		// layout's direct children by id, so it must sit at the top level of push_info_list. It is
		// kept in the layer's tag, so the show and delete methods can reach it without another
		// search.
		Log.d(TAG, "[Called] setPushInfoListPage()");
		PushNotificationDataManager manager = new PushNotificationDataManager();
		List<PushNotificationData> rowDataList = manager.getPushNotificationDataAll();
		pushInfoListPageLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.push_info_list, null);
		// Like the page list layer, this one consumes touches and restarts the screen-lock timer.
		pushInfoListPageLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				startScreenLock();
				return true;
			}
		});
		// レイアウト内の一覧用ListViewを探す
		ListView pushInfoListView = null;
		for (int i = 0; i < pushInfoListPageLayout.getChildCount(); i++) {
			View child = pushInfoListPageLayout.getChildAt(i);
			if (child.getId() == R.id.pushinfo_list) {
				pushInfoListView = (ListView) child;
				break;
			}
		}

		PushNotificationAdapter siteAdapter = new PushNotificationAdapter(this, R.layout.push_notification_rowdata, rowDataList);

		// Push情報一覧表示
		pushInfoListView.setAdapter(siteAdapter);
		pushInfoListView.setDividerHeight(1);

		mainLayout.addView(pushInfoListPageLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pushInfoListPageLayout.setTag(pushInfoListView);
		// 初期状態では非表示にしておく
		pushInfoListPageLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * ホームページアドレスの設定処理
	 * @param siteData ホームページとして設定するページの情報
	 */
	void setHomeId(SiteData siteData) {
		// Finds the given page's id in pageId_str and persists that index through setDefoultPage.
		// A null siteData, or an id not in the list, stores -1, which clears the home page. For
		// example, page id "B" with pageId_str ["A","B"] stores 1.
		defaultId = -1;
		if(siteData != null){
			String setPageId = siteData.getPageId();
			int length = pageId_str.length;
			for (int count = 0; count < length; count++) {
				if (pageId_str[count].equals(setPageId)) {
					defaultId = count;
					break;
				}
			}
		}
		setDefoultPage(defaultId);
	}

	/**
	 * ホームページアドレス取得
	 * @return defaultId デフォルト
	 */
	int getHomeId() {
		return defaultId;
	}

	/**
	 * データ送信ページの初期化を行う
	 */
	private void setDataSendPage() {
		// Adds the data-send overlay hidden; its touch listener consumes touches and re-applies
		// the proxy. The cancel button is wired only after the layer is added to mainLayout,
		// because the activity's findViewById sees only attached views.
		Log.d(TAG, "setDataSendPage()");
		dataSendLayout = getLayoutInflater().inflate(R.layout.datasend, null);
		dataSendLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setProxy();
				return true;
			}
		});
		mainLayout.addView(dataSendLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dataSendLayout.setVisibility(View.INVISIBLE);
		setDataSendCancelOnClickListener();
	}

	/**
	 * データ送信ダイアログキャンセルボタンの制御を行う
	 */
	private void setDataSendCancelOnClickListener(){
		findViewById(R.id.datasendcancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "[Called] dataSendCancel");
				setProxy();
				// 送信呼び出し元に送信キャンセルを通知する
				if(datasendcancellistener != null){
					datasendcancellistener.onDataSendCancel();
				}
				dataSendLayout.setVisibility(View.INVISIBLE);
				startScreenLock();
			}
		});
	}

	public void setDataSendCancelListener(DataSendCancelListener datasendcancellistener) {
		this.datasendcancellistener = datasendcancellistener;
	}
	/**
	 * メインメニュー表示処理
	 */
	private void setMainMenu() {
		// Builds the main menu labels once, in display order. onKeyDown shows them through
		// MainMenuAdapter, and selectMainMenu dispatches on the same text. If the preferences
		// cannot be read, print stays hidden and both update flags stay false.
		int airPrint = 0;
		//印刷メニューの表示定数
		int isPrintMenu = 0;
		// データ更新有無
		boolean isDataRenew = false;
		//アプリアップデート有無
		boolean isAppRenew = false;
		try {
			String sp_name = SP_NAME;
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
			airPrint = sp.getInt("isPrintableAirprint", 0);
			isPrintMenu = sp.getInt("isVisiblePrintMenu", 0);
			isDataRenew = sp.getBoolean("app_data_renew", false);
			isAppRenew = sp.getBoolean("app_renew", false);
		} catch(Exception e) {
			Log.e(TAG, "WVA0012", e.toString());
		}

		menuList = new ArrayList<String>();
		menuList.add(getString(R.string.menu_entry_setting));
		menuList.add(getString(R.string.menu_user_setting_update));
		// ms 1 moves back and forward into the menu; kt 0 or 1 adds reload and stop.
		if (ms == 1) {
			menuList.add(getString(R.string.menu_back));
			menuList.add(getString(R.string.menu_forward));
		}
		if (kt==0||kt==1){
			menuList.add(getString(R.string.menu_reload));
			menuList.add(getString(R.string.menu_stop));
		}
		// Print appears when isPrintableAirprint is 1 and isVisiblePrintMenu is neither 2 nor 3.
		// For example, values 1 and 0 show it, while 1 and 2 hide it.
		if (airPrint == 1 && isPrintMenu != 2 && isPrintMenu != 3) menuList.add(getString(R.string.menu_print));
		if(PushUtil.isPush()) menuList.add(getString(R.string.menu_phshinfo_list));
		menuList.add(getString(R.string.menu_other));
		menuList.add(getString(R.string.menu_finish));
		// 更新有りの場合はNEWアイコンを表示
		if(isDataRenew || isAppRenew){
			// The NEW badge shows when either a data update or an app update is pending.
			setNewIconVisibility(View.VISIBLE);
		}
	}

	/**
	 * メインメニューの選択処理
	 * @param menu 選択されたメインメニュー
	 */
	void selectMainMenu(String menu) {
		// Dispatches a tapped label by comparing its text with each string resource in turn, so
		// two resources with identical text always take the first branch. The submenu builders
		// defer dialog creation through a thread and handler.post. So, when this runs on the UI
		// thread, the dismiss at the end closes the tapped dialog, not the submenu that later
		// replaces it in mainMenuDialog.
		if (menu.equals(activity.getString(R.string.menu_back))) {					// 戻る
			goBack();
		} else if (menu.equals(activity.getString(R.string.menu_forward))) {		// 進む
			goForward();
		} else if (menu.equals(activity.getString(R.string.menu_reload))) {			// 更新
			reload();
		} else if (menu.equals(activity.getString(R.string.menu_stop))) {			// 停止
			stopLoading();
		} else if (menu.equals(activity.getString(R.string.menu_entry_setting))) {	// 登録ページ選択
			showSelectPage();
		} else if (menu.equals(activity.getString(R.string.menu_user_setting_update))) {
			checkUserSetting();
		} else if (menu.equals(activity.getString(R.string.menu_print))) {			// 印刷
			printByPrintService();
		} else if(menu.equals(activity.getString(R.string.menu_phshinfo_list))) {   // Push情報一覧
			showPushInfoListPage();
		} else if (menu.equals(activity.getString(R.string.menu_other))) {			// その他
			showOtherMenu();
		} else if (menu.equals(activity.getString(R.string.menu_finish))) {			// アプリ終了
			appFinish();
		} else if (menu.equals(activity.getString(R.string.menu_application_update))) {	// [その他]遷移時のバージョンアップ
			updateApplication();
		} else if (menu.equals(activity.getString(R.string.menu_info))) {			// [その他]遷移時の接続情報
			showInfo();
		} else if (menu.equals(activity.getString(R.string.menu_connect_routing_info))) {	// [その他]遷移時の中継サーバ操作
			connectRoutingRenew();
		}else if (menu.equals(activity.getString(R.string.menu_renew_password))) {
			// Opens the password change screen through the relay controller with false. The expiry
			// paths in renewConnectRouting and the server switch pass true.
			controler.showChangePassword(false);
		} else if (menu.equals(activity.getString(R.string.menu_log_upload))) {		// [その他]遷移時のログアップロード
			// Log upload first checks the e_ls permission. When it is allowed, the dialog asks for
			// the password that preUpload later reads back from emDialog.
			if(checkSendLog()) {
				emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_LOG_PREUPLOAD,
						"ログファイル送信",
						"ログファイル送信用パスワードを入力してください。",
						6);
			} else {
				emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE,
						"ログファイル送信",
						"現在この機能は利用できません。\n(ログファイルの送信が許可されていません。)",
						2);
			}
			emDialog.postShowDialog();
		} else if (menu.equals(activity.getString(R.string.menu_log_delete))) {		// [その他]遷移時のログ削除
			emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_LOG_DELETE,
					"確認",
					"ログファイルを削除しますか？",
					3);
			emDialog.postShowDialog();
		} else if (menu.equals(activity.getString(R.string.menu_user_setting_refresh))) {	// [その他]遷移時のデータリフレッシュ
			// The data refresh flow also starts with a password dialog, which
			// checkRefreshUserSettingPassword checks after a positive button.
			emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_REFRESH_USER_SETTING_PASSWORD_CHECK,
					"データリフレッシュ",
					"データリフレッシュ用パスワードを入力してください。",
					6);
			emDialog.postShowDialog();
		} else if (menu.equals(activity.getString(R.string.menu_send_push_info))) {	// [その他]メニューからPush情報登録
			// Push registration runs on a worker thread behind an EMAgentDialog progress dialog,
			// which the finally block always removes. sendPushInfo results 0 to 3 map to the four
			// dialogs below, and other results show nothing. All of them use
			// DIALOG_ID_CLIENT_CER_INFO, whose button handler only logs.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					EMAgentDialog pushInfoProgressDialog = new EMAgentDialog();
					try {
						pushInfoProgressDialog.showProgressDialog("", "Push情報を登録しています。");
						Authentication auth = Authentication.getAuthentication();
						int result = auth.sendPushInfo();
						switch (result) {
						case 0:
							emDialog = new EMDialog(activity, handler, activity,
									DIALOG_ID_CLIENT_CER_INFO,
									"完了",
									"Push情報登録が完了しました。",
									1);
							emDialog.postShowDialog();
							break;
						case 1:
							emDialog = new EMDialog(activity, handler, activity,
									DIALOG_ID_CLIENT_CER_INFO,
									"接続エラー",
									"圏外のため通信できません。電波状況の良い場所でご利用下さい。",
									1);
							emDialog.postShowDialog();
							break;
						case 2:
							emDialog = new EMDialog(activity, handler, activity,
									DIALOG_ID_CLIENT_CER_INFO,
									"エラー",
									"Push情報の登録に失敗しました。Push通知を有効にするにはアプリの再起動が必要となります。",
									1);
							emDialog.postShowDialog();
							break;
						case 3:
							emDialog = new EMDialog(activity, handler, activity,
									DIALOG_ID_CLIENT_CER_INFO,
									"更新なし",
									"Push情報は最新です。",
									1);
							emDialog.postShowDialog();
							break;
						default:
							break;
						}

					} catch (AuthenticationException e) {
						// Status 6 shows the account lock message from yet another thread; any
						// other authentication status gets the generic server error.
						if (e.getStaus() == 6) {
							// アカウントロック
							Runnable r2 = new Runnable() {
								@Override
								public void run() {
									AccountLock accountLock = new AccountLock();
									accountLock.showAccountLockMessage();
								}
							};
							new Thread(r2).start();
						} else {
							emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO,
									"サーバエラー",
									"Push情報の登録に失敗しました。\n" +
											"サーバでエラーが発生または" +
											"サーバメンテナンス中の可能性があります。" +
											"管理者に問い合わせてください。",
									1);
							emDialog.postShowDialog();
						}
					} catch (Exception e) {
						// システムエラーのメッセージ
						emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO,
								"サーバエラー",
								"Push情報の登録に失敗しました。\n" +
										"サーバでエラーが発生または" +
										"サーバメンテナンス中の可能性があります。" +
										"管理者に問い合わせてください。",
								1);
						emDialog.postShowDialog();
					} finally {
						if (pushInfoProgressDialog != null) {
							pushInfoProgressDialog.deleteProgressDialog();
						}
					}
				}
			};
			new Thread(r).start();
		} else if (menu.equals(activity.getString(R.string.menu_client_cer_manager))) {	// [その他]遷移時の証明書管理
			clientCerManager();
		} else if (menu.equals(activity.getString(R.string.menu_client_cer_info))) {	// [証明書管理]遷移時の証明書情報表示
			// Certificate information is shown only when clientCertificateEnable is true. The flag
			// defaults to true, including when the preference read fails.
			boolean cliCerValidFlag=true;
			String sp_name = SP_NAME;
			try {
				EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
				cliCerValidFlag = sp.getBoolean("clientCertificateEnable", cliCerValidFlag);
			} catch(Exception e) {
				Log.e(TAG, "WVA0024", e.toString());
			}
			Log.d(TAG, "cliCerValidFlag="+cliCerValidFlag);
			if(cliCerValidFlag){
				emDialog = new EMDialog(activity, handler, activity,
						DIALOG_ID_CLIENT_CER_INFO,
						"証明書情報",
						ClientCertificateActivity.getClientCerInfo(this),
						1);
				emDialog.postShowDialog();
			}else{
				emDialog = new EMDialog(activity, handler, activity,
						DIALOG_ID_CLIENT_CER_INFO,
						"証明書情報",
						"現在この機能は利用できません。\n（クライアント認証が無効になっています）",
						1);
				emDialog.postShowDialog();
			}
		} else if (menu.equals(activity.getString(R.string.menu_client_cer_delete))) {	// [証明書管理]遷移時の証明書削除
			boolean cliCerValidFlag=true;
			String sp_name = SP_NAME;
			try {
				EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
				cliCerValidFlag = sp.getBoolean("clientCertificateEnable", cliCerValidFlag);
			} catch(Exception e) {
				Log.e(TAG, "WVA0025", e.toString());
			}
			Log.d(TAG, "cliCerValidFlag="+cliCerValidFlag);
			// With certificate auth enabled, a null key store from SslSocketFactory means there is
			// no client certificate, so deletion is refused. Otherwise a confirmation leads to
			// DIALOG_ID_CLIENT_CER_DELETE.
			KeyStore keyStore = SslSocketFactory.getKeyStore();
			if(!cliCerValidFlag){
				emDialog = new EMDialog(activity, handler, activity,
						DIALOG_ID_CLIENT_CER_DELETE_NO_EXEC,
						"証明書削除",
						"現在この機能は利用できません。\n（クライアント認証が無効になっています）",
						1);
				emDialog.postShowDialog();
			}else if(keyStore == null){
				emDialog = new EMDialog(activity, handler, activity,
						DIALOG_ID_CLIENT_CER_DELETE_NO_EXEC,
						"証明書削除",
						"クライアント証明書が存在しません。",
						1);
				emDialog.postShowDialog();
			}else{
				emDialog = new EMDialog(activity, handler, activity,
						DIALOG_ID_CLIENT_CER_DELETE,
						"確認",
						"クライアント証明書を削除しますか？",
						3);
				emDialog.postShowDialog();
			}
		} else if (menu.equals(activity.getString(R.string.menu_aes_key_input))) {
			// When the typed key is non-empty, the DIALOG_ID_AES_KEY branch of
			// onDialogButtonClicked stores it as upAESKeyUserInput.
			emDialog = new EMDialog(activity, handler, activity,
					DIALOG_ID_AES_KEY,
					"パスワード暗号化キー入力",
					"パスワード暗号化キーを入力してください。",
					11);
			emDialog.postShowDialog();
		} else if (menu.equals(activity.getString(R.string.initialize_label_userid))) {	// [情報取得]遷移時のユーザーID表示
			// Shows the user id from Authentication as the dialog message.
			emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_USERID_CHECK,
					getString(R.string.initialize_label_userid),
					Authentication.getAuthentication().getUserId(),
					1);
			emDialog.postShowDialog();
		} else if (menu.equals(activity.getString(R.string.menu_connect_routing_check))) {			// コネクトルーティング確認
			emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_ROUTING_CHECK,
					"現在の中継サーバ", controler.getRelayDomain(),
					1);
			emDialog.postShowDialog();
		} else if (menu.equals(activity.getString(R.string.menu_application_version))) {		// アプリバージョンの取得と表示
			// appVer stays null if the package lookup fails, and the dialog is still shown.
			String appVer = null;
			try {
				PackageManager manager = activity.getPackageManager();
				PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				appVer = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "WVA0003", e.toString());
			}
			emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_APPLICATION_VERSION_CHECK,
					"現在のアプリバージョン",
					appVer,
					1);
			// Below API 23, a long press on the positive button reveals whether
			// TerminalID.checkTakeOverFile() returned true.
			if (Build.VERSION.SDK_INT < 23) {
				String message;
				if (TerminalID.checkTakeOverFile()) {
					message = "TOF TRUE";
				} else {
					message = "TOF FALSE";
				}
				emDialog.setPositiveButtonLongClickMessage(message);
			}
			emDialog.postShowDialog();
		} else if (menu.equals(activity.getString(R.string.menu_connect_routing_renew))) {
			this.renewConnectRouting();
		} else if (menu.equals(activity.getString(R.string.menu_connect_disconnect))) {		// 中継サーバとの接続断
			this.disconnectRouting();
		} else if (menu.equals(activity.getString(R.string.menu_connect_change))) {		// 接続先切替
			this.showChangeConnectRouting();
		} else if(menu.equals(activity.getString(R.string.menu_windowclose_confirm))) {		// Windowの終了確認 設定
			this.windowcloseConfirm();
		} else if(menu.equals(activity.getString(R.string.menu_windowclose_confirm_on_check_on)) || 
				  menu.equals(activity.getString(R.string.menu_windowclose_confirm_on_check_off))){  // Windowの終了確認 ON
			// Each option has a checked and an unchecked label, and both labels map to the same
			// stored value.
			SharedPreferencesManager.putBoolean("windowCloseConfirm_enabled", true);
		} else if(menu.equals(activity.getString(R.string.menu_windowclose_confirm_off_check_on)) || 
				  menu.equals(activity.getString(R.string.menu_windowclose_confirm_off_check_off))) {  // Windowの終了確認 OFF
			SharedPreferencesManager.putBoolean("windowCloseConfirm_enabled", false);
		}
		// Runs after every branch, including when no label matched.
		mainMenuDialog.dismiss();
	}

	/**
	 * Backキー処理
	 */
	private void goBack() {
		webView.goBack();
	}

	/**
	 * Forwardキー処理
	 */
	private void goForward() {
		webView.goForward();
	}

	/**
	 * Reloadキー処理
	 */
	private void reload() {
		// Reloads by calling loadUrl with the current URL instead of WebView.reload, so the PDF
		// and session checks apply again. Nothing happens when no page has loaded.
		String url = webView.getUrl();
		if (url != null) {
			loadUrl(url);
		}
		stopVoiceTranslation();
	}

	/**
	 * Stopキー処理
	 */
	private void stopLoading() {
		webView.stopLoading();
	}

	/**
	 * アプリケーションの終了処理
	 */
	public void appFinish() {
		// Only asks for confirmation. The DIALOG_ID_APPLICATION_MENU_FINISH branch runs
		// finishApplication on positive, and on negative passes 90 to
		// MenuManipulation.closeApplicationCallBack.
		EMDialog emDialog = new EMDialog(activity, handler, activity,
				DIALOG_ID_APPLICATION_MENU_FINISH, "終了確認",
				"アプリケーションを終了しますか？",
				3);
		emDialog.postShowDialog();
	}

	/**
	 * その他ボタンが押下された場合の処理
	 */
	private void showOtherMenu() {
		// Builds the "other" submenu: a worker thread posts the builder to handler, so the dialog
		// is created on the UI thread. Password reissue needs e_afl true and LDAP off; Push
		// re-registration needs pushEnable. AES key entry needs an empty upAESKey with LDAP on;
		// window-close confirmation needs multi-window mode.
		Runnable r = new Runnable(){
			public void run(){
				Runnable run = new Runnable(){
					public void run(){
						boolean useAuthDialog = false;
						boolean isPush = false;
						boolean isLdap = false;
						String upAesKey = null;
						try {
							String sp_name = SP_NAME;
							EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
							useAuthDialog = sp.getBoolean("e_afl", false);
							isPush = sp.getBoolean("pushEnable", false);
							// ldapEnable defaults to true, so without a stored value the password
							// reissue entry is hidden.
							isLdap = sp.getBoolean("ldapEnable", true);
							upAesKey = sp.getString("upAESKey", "");
						} catch(Exception e) {
							Log.e(TAG, "WVA0011", e.toString());
						}
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						// [その他]遷移時のバージョンアップ
						menuList.add(getString(R.string.menu_application_update));
						// [その他]遷移時のパスワード再発行
						if(useAuthDialog && !isLdap) {
							menuList.add(getString(R.string.menu_renew_password));
						}
						// [その他]遷移時の接続情報
						menuList.add(getString(R.string.menu_info));
						// [その他]遷移時の中継サーバ操作
						menuList.add(getString(R.string.menu_connect_routing_info));
						// [その他]遷移時の証明書管理
						menuList.add(getString(R.string.menu_client_cer_manager));
						// [その他]Push情報再登録
						if(isPush) menuList.add(activity.getString(R.string.menu_send_push_info));
						if(upAesKey.length() == 0 && isLdap) menuList.add(getString(R.string.menu_aes_key_input));
						// [その他]遷移時のログアップロード
						menuList.add(getString(R.string.menu_log_upload));
						// [その他]遷移時のログ削除
						menuList.add(getString(R.string.menu_log_delete));
						// [その他]遷移時のデータリフレッシュ
						menuList.add(getString(R.string.menu_user_setting_refresh));
						// [その他]Windowの終了確認
						if(KaisakuBrowserActivity.isMultiWindow)
							menuList.add(getString(R.string.menu_windowclose_confirm));
						menu.setAdapter(new MainMenuAdapter(activity, R.layout.mainmenu, menuList));
						// The submenu replaces mainMenuDialog, so the next selectMainMenu call
						// dismisses it.
						mainMenuDialog = new AlertDialog.Builder(activity).setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	// 接続情報のメニューを表示する。
	private void showInfo() {
		// Connection info submenu with user id, current relay server and app version, built the
		// same thread-then-post way.
		Runnable r = new Runnable(){
			public void run(){
				Runnable run = new Runnable(){
					public void run(){
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						menuList.add(getString(R.string.initialize_label_userid));
						menuList.add(getString(R.string.menu_connect_routing_check));
						menuList.add(getString(R.string.menu_application_version));
						menu.setAdapter(new MainMenuAdapter(activity, R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity).setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}
	// コネクトルーティング制御メニューを表示する。
	private void connectRoutingRenew() {
		// Relay server submenu; the server switch entry appears only when cr is 1.
		Runnable r = new Runnable(){
			public void run(){
				Runnable run = new Runnable(){
					public void run(){
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						menuList.add(getString(R.string.menu_connect_routing_renew));
						menuList.add(getString(R.string.menu_connect_disconnect));
						if(1==cr)
							menuList.add(getString(R.string.menu_connect_change));
						menu.setAdapter(new MainMenuAdapter(activity, R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity).setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	// 証明書管理メニューを表示する。
	private void clientCerManager() {
		// Certificate submenu with the info and delete entries.
		Runnable r = new Runnable(){
			public void run(){
				Runnable run = new Runnable(){
					public void run(){
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						menuList.add(getString(R.string.menu_client_cer_info));
						menuList.add(getString(R.string.menu_client_cer_delete));
						menu.setAdapter(new MainMenuAdapter(activity, R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity).setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	// Windowの終了確認メニューを表示する。
	private void windowcloseConfirm() {
		// Window-close confirmation submenu. The current windowCloseConfirm_enabled value decides
		// which of the ON and OFF items carries the check mark. For example, when it is enabled,
		// the ON item uses its checked label and the OFF item its unchecked one.
		Runnable r = new Runnable(){
			public void run(){
				Runnable run = new Runnable(){
					public void run(){
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						boolean isWindowCloseConfirm = SharedPreferencesManager.getBoolean("windowCloseConfirm_enabled", false);
						String confirmON;
						if(isWindowCloseConfirm) {
							confirmON = getString(R.string.menu_windowclose_confirm_on_check_on);
						} else {
							confirmON = getString(R.string.menu_windowclose_confirm_on_check_off);
						}
						menuList.add(confirmON);
						String confirmOFF;
						if(isWindowCloseConfirm) {
							confirmOFF = getString(R.string.menu_windowclose_confirm_off_check_off);
						} else {
							confirmOFF = getString(R.string.menu_windowclose_confirm_off_check_on);
						}
						menuList.add(confirmOFF);
						menu.setAdapter(new MainMenuAdapter(activity, R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity).setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}	

	/**
	 * ハードウェアキーイベント処理
	 * @param keyCode キーコード
	 * @param event キーイベント
	 * @return 処理済み判定の真偽値
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press restarts the screen-lock timer. BACK closes the page list, else the push
		// list. Otherwise, when e_backkey is "1" (the default) and the data-send overlay is
		// hidden, it goes back in history, or moves the task to the background when there is no
		// history. MENU opens the main menu only when all three overlays are INVISIBLE. Both keys
		// return true even when nothing happened; other keys go to the superclass.
		Log.d(TAG, "[Called] onKeyDown(keyCode=" + keyCode + ", event=" + event + ")");
		boolean result = true;
		startScreenLock();
		boolean useBackKey = true;
		try {
			String sp_name = SP_NAME;
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
			useBackKey = sp.getString("e_backkey", "1").equals("1");
		} catch(Exception e) {
			Log.e(TAG, "WVA0021", e.toString());
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			 // These overlays are only ever hidden with INVISIBLE, never GONE, which the MENU
			 // check below relies on.
			 if (selectPageLayout.getVisibility() == View.VISIBLE){ //表示されていたら消す
				selectPageLayout.setVisibility(View.INVISIBLE);
			} else if (pushInfoListPageLayout.getVisibility() == View.VISIBLE){ //表示されていたら消す
				pushInfoListPageLayout.setVisibility(View.INVISIBLE);
			} else if (useBackKey && dataSendLayout.getVisibility() != View.VISIBLE) {
				if (webView.canGoBack()) {
					stopVoiceTranslation();
					webView.goBack();
				} else {
					// Both the static KaisakuBrowserBaseActivity.moveTaskToBack() and this
					// activity's own moveTaskToBack(true) are called.
					KaisakuBrowserBaseActivity.moveTaskToBack();
					moveTaskToBack(true);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			stopVoiceTranslation();
			if (selectPageLayout.getVisibility() == View.INVISIBLE && dataSendLayout.getVisibility() == View.INVISIBLE
					&& pushInfoListPageLayout.getVisibility() == View.INVISIBLE) {
				ListView mainMenuList = new ListView(this);
				mainMenuList.setAdapter(new MainMenuAdapter(this, R.layout.mainmenu, menuList));
				mainMenuDialog = new AlertDialog.Builder(this).setView(mainMenuList).create();
				mainMenuDialog.show();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * The addon manager creates the whole options menu; before onCreate has initialised it, no
	 * menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// オプションメニューはアドオンが生成する
		return addonManager != null && addonManager.onCreateOptionsMenu(menu, getMenuInflater());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return addonManager != null && addonManager.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reads as (addon manager present and item handled) || super, so the superclass sees the
		// item only when the addon manager did not handle it.
		return addonManager != null && addonManager.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself also restart the screen-lock timer.
		Log.d(TAG, "[Called] onTouchEvent(event=" + event + ")");
		startScreenLock();
		return super.onTouchEvent(event);
	}

	/**
	 * アプリのスクリーンロックを行う
	 */
	public static void startScreenLock() {
		// Called on every user interaction. It re-applies the local agent proxy to the current
		// webView, then restarts the screensaver timer if KaisakuBrowserActivity has one.
		Log.d(TAG, "[Called] startScreenLock");
		setProxy(webView);
		if(KaisakuBrowserActivity.timerControler != null){
			KaisakuBrowserActivity.timerControler.restart();
		}
	}

	/**
	 * Activity起動時の処理
	 */
	@Override
	protected void onStart() {
		// Warns about an expiring client certificate at most once per calendar day. It needs
		// certificate auth enabled, clientCerExpiredDialogViewFlag false and a non-empty message,
		// which getClientCerExpiredMsg returns only 1 to 10 days before expiry. For example,
		// expiry in 3 days with no warning shown today stores today's date and shows the 3-day
		// message; a second start the same day returns early.
		Log.d(TAG, "[Called] onStart");
		super.onStart();
		boolean cliCerValidFlag = true;
		String sp_name = SP_NAME;
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
			cliCerValidFlag = sp.getBoolean("clientCertificateEnable", cliCerValidFlag);
			boolean clientCerExpiredViewFlag = sp.getBoolean("clientCerExpiredDialogViewFlag", false);
			if (cliCerValidFlag && !clientCerExpiredViewFlag) {
				String msg = getClientCerExpiredMsg();
				if(msg.length() == 0 || !checkClientCerExpiredMsgDay()) {
					// 表示不要または同日表示済み
					return;
				}
				setClientCerExpiredMsgDay();
				EMDialog d = new EMDialog(activity, handler, activity,
						DIALOG_ID_CLIENT_CER_EXPIRED, "証明書有効期限警告", msg,
						10);
				d.postShowDialog();
			}
		} catch(Exception e) {
			Log.e(TAG, "WVA0026", e.toString());
		}
	}

	/** 証明書期限切れ警告の表示日を保存する */
	private void setClientCerExpiredMsgDay() {
		// Stores today's date as yyyyMMdd text, the same format checkClientCerExpiredMsgDay
		// compares against.
		try {
			Calendar now = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String day = format.format(now.getTime());
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer editor = sp.edit();
			editor.putString("clientCerExpiredDialogShowDay", day);
			editor.commit();
		} catch(Exception e) {
			Log.e(TAG, "WVA0027", e.toString());
		}
	}

	/**
	 * 証明書期限切れ警告の表示日が今日と同じかのチェックをする。
	 * @return true：異なる false:同じ
	 */
	private boolean checkClientCerExpiredMsgDay() {
		// Returns true unless the stored day equals today in yyyyMMdd form. A missing value or a
		// read failure also gives true, so the warning is shown.
		boolean isShow = true;
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			String showDay = sp.getString("clientCerExpiredDialogShowDay", "");
			Calendar now = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String nowDay = format.format(now.getTime());
			if (nowDay.equals(showDay)) {
				// 同じ
				isShow = false;
			}
		} catch(Exception e) {
			Log.e(TAG, "WVA0028", e.toString());
		}
		return isShow;
	}

	@Override
	protected void onResume() {
		// Runs checks on each return to the foreground: top activity and wake-up timers first,
		// then the proxy, then any remote URL, push registration and pending push function, then
		// the voice notice and screen-off callback. A valid remote URL hides one overlay (the page
		// list first, otherwise the push list) and loads through loadUrl. An invalid one makes
		// getRemoteURL show an error dialog.
		Log.d(TAG, "[Called] onResume()");
		checkTopActivity(activity, handler);
		checkWakeUpTime();
		setProxy();
		super.onResume();
		String remoteURL = getRemoteURL();
		if (remoteURL != null && remoteURL.length() > 0) {
			if (selectPageLayout.getVisibility() == View.VISIBLE){
				selectPageLayout.setVisibility(View.INVISIBLE);
			} else if (pushInfoListPageLayout.getVisibility() == View.VISIBLE){
				pushInfoListPageLayout.setVisibility(View.INVISIBLE);
			}
			loadUrl(remoteURL);
		}

		// PUSH機能用のPUSH-IDを取得する。
		requestPushID();
		// Push機能の共通処理を実行する。
		execPushFunction();
		
		// 音声翻訳の通知アイコンの表示
		if (null != voiceTranslation) {
			voiceTranslation.notice();
		}
		
		// Pairs with ScreenOffReceiver: if the screen went off, the flag is cleared and the page's
		// foreground callback runs once.
		if(screenOffReceiver.isOff) {
			screenOffReceiver.isOff = false;
			callbackForeground();
		}
	}

	/**
	 * スリープ復帰時の処理
	 */
	private void checkWakeUpTime(){
		// Makes two independent checks against the current time. An expired screensaver interval
		// starts the screensaver through Authentication. An expired session interval deletes the
		// relay session id and restarts the session timer.
		Log.d(TAG, "[Called] checkWakeUpTime()");
		long wakeUpTime = System.currentTimeMillis();
		if(EMScreensaverTimerControler.isOverTime(wakeUpTime)) {
			Authentication.getAuthentication().execScreenSaver();
		}
		if(SessionControler.isOverTime(wakeUpTime)) {
			// SessionIDクリア
			Log.e(TAG, "[msg] sessionID clear.");
			RelayServerControler controler = RelayServerControler.getRelayServerControler();
			controler.deleteSessionID();
			// セッションタイマー再開
			Authentication.getAuthentication().startSessionTimer();
		}
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "[Called] onRestart()");
		super.onRestart();
	}

	/**
	 * データリフレッシュの前にパスワード入力する。
	 * パスワードが一致した場合はデータリフレッシュを行う。一致していない場合は、エラーダイアログを表示する。
	 */
	private void checkRefreshUserSettingPassword(){
		// Compares the hash of the password typed into emDialog with
		// REFRESH_USER_SETTING_PASSWORD. On a match, and with a network, a worker thread builds a
		// confirmation listing each data name on its own line under the heading. For example,
		// names A and B give the heading, a blank line, then A and B. A positive answer reaches
		// updateUserSetting(true).
		if(HeaderUtil.makeHashString(emDialog.getUserPassword()).equals(REFRESH_USER_SETTING_PASSWORD)) {
			if (checkNetWorkConnected()) {
				new Thread(new Runnable(){
					@Override
					public void run() {
						String message = "以下のデータを更新します。\n";
						List<String> allDataName = Authentication.getAuthentication().getAllDataName();
						for(String dataName : allDataName){
							message = message + "\n" + dataName;
						}
						emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_REFRESH_USER_SETTING,
								"データリフレッシュ",
								message,
								3);
						emDialog.postShowDialog();
					}
				}).start();
			} else {
				emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE,
										"接続エラー",
										"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
										2);
				emDialog.postShowDialog();
			}
		} else {
			emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE,
					"エラー",
					"データリフレッシュ用パスワードが異なります。",
					2);
			emDialog.postShowDialog();
		}
	}

	/**
	 * ユーザ設定情報の更新チェック処理
	 */
	public void checkUserSetting() {
		// Manual check from the menu: it shows a finish dialog and asks before updating.
		this.checkUserSetting(true, false);
	}

	/**
	 * ユーザ設定情報の更新チェック処理
	 * @param showFinishDialog 設定情報の更新がない場合に完了ダイアログを表示するか否かの判定フラグ
	 */
	public void checkUserSetting(final boolean showFinishDialog) {
		this.checkUserSetting(showFinishDialog, false);
	}

	/**
	 * ユーザ更新設定情報の更新チェック処理
	 * @param showFinishDialog 設定情報の更新がない場合に完了ダイアログを表示するか否かの判定フラグ
	 * @param isAutoUpdate 自動更新か否かの判定フラグ
	 */
	public void checkUserSetting(final boolean showFinishDialog, final boolean isAutoUpdate) {
		// Asks the server for pending setting changes on a worker thread. A non-empty list sets
		// app_data_renew and the NEW badge. It then either asks, showing the list joined by
		// newlines plus the question ([A, B] gives A, B, a blank line and the question), or, when
		// isAutoUpdate is set, updates at once without dialogs. An empty list clears the flag and
		// shows "up to date" or reports 0 to MenuManipulation; null changes nothing. Offline, it
		// shows an error or reports 91, and only that path clears isMenuUpdate.
		Runnable r = new Runnable() {
			public void run() {
				if(checkNetWorkConnected()){
					ArrayList<String> updateInfo = Authentication.getAuthentication().checkUserSetting(null, true, showFinishDialog);
					try {
						String sp_name = SP_NAME;
						EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
						EMSharedPreference.EMEditer editor = sp.edit();
						// アプリバージョンアップが無効の場合はアプリ更新フラグを初期化
						if(!sp.getString("e_appvup", "1").equals("1")) {
							editor.putBoolean("app_renew", false);
							editor.commit();
						}
					} catch(Exception e) {
						Log.e(TAG, "WVA0018", e.toString());
					}
					if(updateInfo != null){
						if(updateInfo.size() > 0){
							try {
								String sp_name = SP_NAME;
								EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
								EMSharedPreference.EMEditer editor = sp.edit();
								editor.putBoolean("app_data_renew", true);
								editor.commit();
							} catch(Exception e) {
								Log.e(TAG, "WVA0017", e.toString());
							}
							setNewIconVisibility(View.VISIBLE);
							if(!isAutoUpdate) {
							String message = "";
							for (int count=0; count < updateInfo.size(); count++) {
								message = message + updateInfo.get(count);
								if(count < updateInfo.size()-1){
									message = message + "\n";
								}
							}
							message = message + "\n\n直ちに更新しますか？";
								// showFinishDialog chooses the confirm id. DIALOG_ID_UPDATE later
								// runs updateUserSetting(false) with dialogs;
								// DIALOG_ID_UPDATE_NOT_FINISH_DIALOG runs updateUserSetting(false,
								// false) without them.
								int dialogID = DIALOG_ID_UPDATE;
								if(!showFinishDialog){
									dialogID = DIALOG_ID_UPDATE_NOT_FINISH_DIALOG;
								}
								EMDialog dialog = new EMDialog(activity, handler, activity, dialogID,
										"データ更新確認", message,
										3);
								dialog.postShowDialog();
							} else {
								updateUserSetting(false, false);
							}
						} else {
							try {
								String sp_name = SP_NAME;
								EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
								EMSharedPreference.EMEditer editor = sp.edit();
								editor.putBoolean("app_data_renew", false);
								editor.commit();
							} catch(Exception e) {
								Log.e(TAG, "WVA0019", e.toString());
							}
							if(showFinishDialog){
								new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE,
										"更新なし", "ページ一覧・設定データは最新です。",
										1).postShowDialog();
							} else {
								MenuManipulation.updateCallBack(0);
							}
						}
					}
					try {
						String sp_name = SP_NAME;
						EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
						// The badge is hidden only when neither update flag remains set.
						if(!sp.getBoolean("app_data_renew", false) && !sp.getBoolean("app_renew", false)){
							setNewIconVisibility(View.INVISIBLE);
						}
					} catch(Exception e) {
						Log.e(TAG, "WVA0020", e.toString());
					}
				} else {
					if(showFinishDialog){
						new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE,
								"接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
								1).postShowDialog();
					} else {
						MenuManipulation.updateCallBack(91);
					}
					isMenuUpdate = false;
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * ユーザ設定情報の更新処理
	 * @param isForced データリフレッシュがTrue 通常の更新はFalse
	 */
	public void updateUserSetting(final boolean isForced) {
		// Convenience form that shows finish and error dialogs.
		this.updateUserSetting(isForced, true);
	}

	/**
	 * ユーザ設定情報の更新処理
	 * @param isForced データリフレッシュがTrue 通常の更新はFalse
	 * @param showFinishDialog 処理完了や処理エラー時にダイアログを表示するか否か。
	 */
	public void updateUserSetting(final boolean isForced, final boolean showFinishDialog) {
		// Applies the server's user settings on a worker thread. It then refreshes the entry page
		// arrays and rebuilds the page list on the UI thread, whether or not the update reported
		// success. Success clears app_data_renew and hides the badge unless an app update is
		// pending. Each exception type maps to an error dialog, and isMenuUpdate is cleared in
		// every case.
		Runnable r = new Runnable() {
			public void run() {
				try {
					if(isForced){
						Log.d(TAG, "WVA0022", "データリフレッシュ 開始");
					}
					Authentication auth = Authentication.getAuthentication();
					boolean isSuccess = auth.updateUserSetting(isForced, showFinishDialog);
					setUpdateData();
					Runnable r = new Runnable() {
						public void run() {
							setLayoutSelectPage();	//選択ページの再表示
						}
					};
					// setLayoutSelectPage touches views, so it is posted to the main thread;
					// setUpdateData has already run on this worker thread.
					handler.post(r);
					if(isSuccess){
						String sp_name = SP_NAME;
						EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
						EMSharedPreference.EMEditer editor = sp.edit();
						editor.putBoolean("app_data_renew", false);
						editor.commit();
						if(!sp.getBoolean("app_renew", false)){
							setNewIconVisibility(View.INVISIBLE);
						}
					}
					if(isForced){
						Log.d(TAG, "WVA0023", "データリフレッシュ 終了");
					}
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "WVA0004", e.toString());
					EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
							"エラー",
							e.getMessage(),
							1);
					dialog.postShowDialog();
					return;
				} catch (InterruptedException e) {
					Log.e(TAG, "WVA0005", e.toString());
					EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
							"エラー",
							e.getMessage(),
							1);
					dialog.postShowDialog();
					return;
				} catch (IOException e) {
					Log.e(TAG, "WVA0006", e.toString());
					EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
							"通信エラー",
							"通信中にエラーが発生しました。",
							1);
					dialog.postShowDialog();
					return;
				} catch (Exception e) {
					Log.e(TAG, "WVA0009", e.toString());
					EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
							"エラー",
							e.getMessage(),
							1);
					dialog.postShowDialog();
					return;
				} finally {
					isMenuUpdate = false;
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * アプリのバージョンアップ処理
	 */
	private void updateApplication(){
		// Runs the app update only when e_appvup is "1", which is also the value used when the
		// preference cannot be read, and only when a network is present.
		Runnable r = new Runnable() {
			public void run() {
				String appVersionUP = "1";
				try {
					EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
					appVersionUP = sp.getString("e_appvup", "1");
				} catch (Exception e) {
				}
				if(appVersionUP.equals("1")) {
					if(checkNetWorkConnected()) {
						Authentication.getAuthentication().updateApplication();
					} else {
						EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE,
								"接続エラー",
								"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
								1);
						dialog.postShowDialog();
					}
				} else {
					EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE,
							"", "アプリバージョンアップ機能がサーバで使用不可に設定されています。",
							1);
					dialog.postShowDialog();
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Activity停止時の処理
	 */
	@Override
	protected void onStop() {
		Log.d(TAG, "[Called] onStop()");
		super.onStop();
	}

	/**
	 * ホームページ変更処理
	 * @param id ホームに設定するID
	 */
	void setDefoultPage(int id) {
		// Persists the home page index under default_Id. A failure shows its error under
		// DIALOG_ID_APPFINISH, so pressing that dialog's button finishes the activity with result
		// 9999.
		Log.d(TAG, "[Called] setDefoultPage() id:" + id);
		try {
			String sp_name = SP_NAME;
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
			EMSharedPreference.EMEditer editor = sp.edit();
			if (editor != null) {
				editor.putInt("default_Id", id);
				editor.commit();
			}
		} catch (Exception e) {
			Log.e(TAG, "WVA0007", e.toString());
			EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_APPFINISH,
					"エラー", e.toString(),
					1);
			dialog.postShowDialog();
		}
	}

	/**
	 * ダイアログ表示用のイベント
	 */
	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
		// Single callback for every EMDialog built with this activity as listener: dialogid
		// selects the branch and which carries the pressed button. Many ids only log, since their
		// dialogs need no follow-up.
		Log.d(TAG, "[Called] onDialogButtonClicked()");
		switch (dialogid) {
		/*==============*/
		/* 再起動        */
		/*==============*/
		case DIALOG_ID_RESTART:
			// Starts KaisakuBrowserActivity for a result with request code 0.
			Intent intent = new Intent(
					this, KaisakuBrowserActivity.class);
			startActivityForResult(intent, 0);
			break;
			/*==============*/
			/* ホームページ未設定 */
			/*==============*/
		case DIALOG_ID_NOT_SET_HOME:
			Log.d(TAG, "[Called] DIALOG_ID_NOT_SET_HOME");
			break;
		case DIALOG_ID_NOT_SET_ENTRYPAGE:
			Log.d(TAG, "[Called] DIALOG_ID_NOT_SET_ENTRYPAGE");
			break;

			/*==============*/
			/* ログ送信前     */
			/*==============*/
		case DIALOG_ID_LOG_PREUPLOAD:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				preUpload();
			}
			break;

			/*==============*/
			/* ログ送信       */
			/*==============*/
		case DIALOG_ID_LOG_UPLOAD:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				upload();
			}
			break;

			/*==============*/
			/* ログ削除       */
			/*==============*/
		case DIALOG_ID_LOG_DELETE:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// ログファイル削除
				KaisakuLogger logger = new KaisakuLogger();
				logger.deleteAll();

				// Id 9 is DIALOG_ID_NO_UPDATE, whose branch only logs.
				EMDialog d = new EMDialog(activity, handler, activity, 9,
						"",
						"ログファイルを削除しました。",
						1);
				d.postShowDialog();
			}
			break;

			/*==============*/
			/* 終了時処理     */
			/*==============*/
		case DIALOG_ID_APPFINISH:
			Log.d(TAG, "[Called] DIALOG_ID_APPFINISH");
			// Returns result code 9999, with the intent this activity was started with, before
			// finishing.
			Intent intentResult = activity.getIntent();
			setResult(9999, intentResult);
			finish();
			break;
			/*==============*/
			/* アプリバージョン確認 */
			/*==============*/
		case DIALOG_ID_APPLICATION_VERSION_CHECK:
			Log.d(TAG, "[Called] DIALOG_ID_ROUTING_CHECK");
			break;
			/*==============*/
			/* サーバエラー     */
			/*==============*/
		case DIALOG_ID_SERVERERROR:
			// A server error dialog leads to a second, generic error dialog when its button is
			// pressed; renewConnectRouting uses this id for its terminal-id error.
			EMDialog emdialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
					"エラー", "接続更新に失敗しました。",
					2);
			emdialog.postShowDialog();
			break;
			/*==============*/
			/* アプリ終了     */
			/*==============*/
		case DIALOG_ID_APPLICATION_MENU_FINISH:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				finishApplication();
			} else if(which == DialogInterface.BUTTON_NEGATIVE){
				MenuManipulation.closeApplicationCallBack(90);
			}
			break;
			/*==========================*/
			/* 引数なしでデータの更新処理 */
			/*==========================*/
		case DIALOG_ID_UPDATE:
			Log.d(TAG, "[Called] DIALOG_ID_UPDATE");
			if (which == DialogInterface.BUTTON_POSITIVE) {
				updateUserSetting(false);
			}
			break;
			/*===============*/
			/* 更新なし */
			/*===============*/
		case DIALOG_ID_NO_UPDATE:
			Log.d(TAG, "[Called] DIALOG_ID_DISCONNECT_NO_UPDATE");
			break;

			/*==============*/
			/* ユーザーID表示 */
			/*==============*/
		case DIALOG_ID_USERID_CHECK:
			Log.d(TAG, "[Called] DIALOG_ID_USERID_CHECK");
			break;

			/*===============*/
			/* ルーティング確認 */
			/*===============*/
		case DIALOG_ID_ROUTING_CHECK:
			Log.d(TAG, "[Called] DIALOG_ID_ROUTING_CHECK");
			break;

			/*==============*/
			/* エラー */
			/*=============*/
		case DIALOG_ID_ERROR:
			Log.d(TAG, "[Called] DIALOG_ID_ERROR");
			break;

			/*=============*/
			/* 接続更新時入力キャンセル */
			/*=============*/
		case DIALOG_ID_ROUTING_RENEW_NO_INPUT:
			Log.d(TAG, "[Called] DIALOG_ID_ROUTING_RENEW_NO_INPUT");
			// An empty routing input re-runs renewConnectRouting, which asks again.
			renewConnectRouting();
			break;	

		/*==============*/
		/* プリンタ一覧 */
		/*==============*/
		case DIALOG_ID_PRINTER_LIST:
			// Looks up the BrotherPrint that setWebViewSetting registered for the current webView.
			// The positive button prints, any other button calls jsCallback with "11", and a
			// missing instance shows error_msg6.
			BrotherPrint obj = PrintUtil.getBrotherPrintInstance(webView);
			if (obj != null) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Log.d(TAG, "[Called] DIALOG_ID_PRINTER_LIST");
					obj.print();
				} else {
					obj.jsCallback("11");
				}
			} else {
				//WebViewに対応するBrotherPrintクラスのインスタンスを取得出来なかった場合のエラーメッセージ
				String errMsg = getString(R.string.error_msg6);
				Log.e(TAG, "WVA0016", "WebViewに対応するBrotherPrintクラスのインスタンスを取得出来ませんでした。");
				EMDialog dlg = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
					"エラー", errMsg, 1);
				dlg.postShowDialog();
			}
			break;
			/*==============*/
			/* リフレッシュ押下時     */
			/*==============*/
		case DIALOG_ID_REFRESH_USER_SETTING:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				updateUserSetting(true);
			}
			break;
			/*=======================*/
			/* リフレッシュ用パス押下時     */
			/*=======================*/
		case DIALOG_ID_REFRESH_USER_SETTING_PASSWORD_CHECK:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				checkRefreshUserSettingPassword();
			}
			break;

			/*==========*/
			/* アップデート */
			/*==========*/
		case DIALOG_ID_UPDATE_NOT_FINISH_DIALOG:
			Log.d(TAG, "[Called] DIALOG_ID_UPDATE_NOT_FINISH_DIALOG");
			if (which == DialogInterface.BUTTON_POSITIVE) {
				updateUserSetting(false, false);
			}
			break;
			/*============================*/
			/* クライアント証明書削除 */
			/*============================*/
		case DIALOG_ID_CLIENT_CER_DELETE:
			Log.d(TAG, "[Called] DIALOG_ID_CLIENT_CER_DELETE");
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// After the app certificate is deleted, the certificate object cached in
				// SslSocketFactory is discarded too, so later connections cannot reuse it.
				ClientCertificateActivity.deleteAppCer(this);
				// SSLソケットファクトリの証明書オブジェクトも破棄する。
				SslSocketFactory.deleteCerObj();
			}
			break;
		case DIALOG_ID_CLIENT_CER_INFO:
			Log.d(TAG, "[Called] DIALOG_ID_CLIENT_CER_INFO");
			break;
		case DIALOG_ID_CLIENT_CER_EXPIRED:
			Log.d(TAG, "[Called] DIALOG_ID_CLIENT_CER_EXPIRED");
			break;
			/*============================*/
			/* AES暗号化キー入力                 */
			/*============================*/
		case DIALOG_ID_AES_KEY:
			Log.d(TAG, "[Called] DIALOG_ID_AES_KEY");
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The key is read from emDialog, which must still be the key entry dialog; an
				// empty or null key is ignored.
				String aesKey = emDialog.getUserPassword();
				if(aesKey != null && aesKey.length() != 0) {
					try {
						EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
						EMSharedPreference.EMEditer editer = sp.edit();
						editer.putString("upAESKeyUserInput", aesKey);
						editer.commit();
					} catch (Exception e1) {
						Log.e(TAG, "WVA0033", e1.toString());
					}
				}
			}
			break;
			/*============================*/
			/* Push通知からのページ展開          */
			/*============================*/
		case DIALOG_ID_PUSH_LOADURL:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				loadUrlPushNotification(pushNotificationData);
			}
			// Cleared on any button, so a stale notice cannot be opened later.
			pushNotificationData = null;
			break;
			/*============================*/
			/* コネクトルーティング接続先切替             */
			/*============================*/
		case DIALOG_ID_CHANGE_CONNECT_ROUTING:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Empty input, and a domain equal to the current controller domain, are both
				// rejected with DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR. That id's handler reopens
				// the input dialog with the same EditText.
				String changeCR = ChangeCRDialog.getChangeCREditText().getText().toString();
				if(changeCR != null && !changeCR.isEmpty()) {
					if (controler.getControllerDomain().equals(changeCR)) {
						new EMDialog(activity, handler, activity, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR, "エラー",
						        "切替先のサーバドメインには現在接続中のサーバドメインと異なるサーバドメインを入力してください。",
								2).postShowDialog();
					} else {
						// 接続先切り替え
						controler.setControllerDomain(changeCR);
						Runnable r = new Runnable() {
							@Override
							public void run() {
								// The new domain is set before updateConnectRoute runs on a worker
								// thread. Result 0 ends the flow and drops ChangeCRDialog. Result
								// 8 opens the password change screen, marked as part of the
								// switch, and 6 only logs. Every other result restores the
								// controller domain saved in SHAREDPREFERENCE_NAME_USERINFO before
								// reporting.
								int res = controler.updateConnectRoute();
								EMSharedPreference sp_userInfo = null;
								try {
									sp_userInfo = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO");
								} catch (Exception e) {
									Log.e(TAG, "WVA0039", e.toString());
								}
								if (res == 0) {
									// 成功の場合はダイアログを表示して終了する
									ChangeCRDialog = null;
									EMAgentDialog ed = new EMAgentDialog();
									ed.showDialog(12, "接続先切替完了", "接続先の切替に成功しました。\n接続先切替画面で、「現在接続中のサーバドメイン」が切り替わったことを確認してください。", 1);
								} else if (res == 8) {
									Log.i(TAG, "UPDATE_STATUS_EXPIRATION_DATE_ERROR");
									// パスワード再発行画面の表示
									controler.isChangeCRAndPassword(true);
									controler.showChangePassword(true);
								} else if (res == 6) {
									Log.i(TAG, "UPDATE_STATUS_ACCOUNT_LOCK");
								} else {
									// 切替に失敗した場合は元の接続先に戻す
									try {
										controler.setControllerDomain(sp_userInfo.getString("controller", null));
									} catch (Exception e) {
										Log.e(TAG, "WVA0041", e.toString());
									}
									switch (res) {
										case 1:
											Log.i(TAG, "UPDATE_STATUS_LOCK");
											// Results 1 and 4 skip the message and reopen the
											// input dialog by calling the error branch directly.
											onDialogButtonClicked(null, 0, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR);
											break;
										case 2:
											Log.i(TAG, "UPDATE_STATUS_FALSE");
											// 接続更新に失敗しましたのダイアログ表示
											EMDialog error = new EMDialog(activity, handler, activity, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR, "エラー", "接続更新に失敗しました。", 2);
											error.postShowDialog();
											break;
										case 3:
											Log.i(TAG, "UPDATE_STATUS_USER_CANSEL");
											break;
										case 4:
											Log.i(TAG, "UPDATE_STATUS_NO_INPUT");
											onDialogButtonClicked(null, 0, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR);
											break;
										case 5:
											Log.i(TAG, "UPDATE_STATUS_SYSTEMERROR");
											EMDialog sysd = new EMDialog(activity, handler, activity, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR,
													"サーバエラー",
													"サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。",
													2);
											sysd.postShowDialog();
											break;
										case 7:
											Log.i(TAG, "UPDATE_STATUS_TIERROR");
											EMDialog d2 = new EMDialog(activity, handler, activity, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR,
													"認証エラー",
													"ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。",
													2);
											d2.postShowDialog();
											break;
										case 9:
											Log.i(TAG, "UPDATE_STATUS_NOTHING_CONNECTION");
											EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR,
													"エラー",
													"接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。",
													2);
											d.postShowDialog();
											break;
										default:
											break;
									}
								}
							}
						};
						new Thread(r).start();
					}
				} else {
					new EMDialog(activity, handler, activity,
							DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR,
							"エラー",
							"新しい接続先を入力してください。",
							2).postShowDialog();
				}
			}
			break;
			/*============================*/
			/* 接続先切替エラー */
			/*============================*/
		case DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR:
			// Reopens the switch dialog with the previous EditText, so the typed domain is kept.
			showChangeConnectRouting(ChangeCRDialog.getChangeCREditText());
			break;
		}
	}

	/**
	 * アプリケーションの終了処理
	 */
	public void finishApplication() {
		// When a network is present, disconnects from the relay server on a worker thread; a
		// failed disconnect is only logged. It then sets the static isApplicationMenuFinish flag
		// and finishes with result 9999.
		Log.d(TAG, "[Called] finishApplication()");
		Runnable r = new Runnable(){
			public void run(){
				if(checkNetWorkConnected()) {
					// 接続断
					if (!controler.disconnect(true)) {
						// 接続断に失敗
						Log.d(TAG, "[msg] disconnect error");
					}
				}
				isApplicationMenuFinish = true;
				Intent intentResult = activity.getIntent();
				setResult(9999, intentResult);
				finish();
			}
		};

		new Thread(r).start();

	}

	/**
	 * アプリケーション終了時の処理
	 */
	@Override
	public void finish() {
		Log.d(TAG, "[Called] finish()");
		// Ends voice translation before the activity finishes, on every finish path.
		if(voiceTranslation != null){
			voiceTranslation.onFinish();
		}
		super.finish();
	}

	/**
	 * コネクションルーティングの更新処理
	 */
	private void renewConnectRouting() {
		// Refreshes the relay route from the menu on a worker thread, with isCalledMenu(true) set
		// only around updateConnectRoute. Results 2, 5, 7 and 9 show errors; 7 uses
		// DIALOG_ID_SERVERERROR, which leads to a second dialog. Result 8 opens the password
		// change screen, and the rest only log.
		Log.d(TAG, "[Called] renewConnectRouting()");
		Runnable r = new Runnable() {
			public void run() {
				if(checkNetWorkConnected()) {
					// メニューから接続情報の更新
					controler.isCalledMenu(true);
					int updateStatus = controler.updateConnectRoute();
					controler.isCalledMenu(false);
					switch (updateStatus) {
						case 7:
							Log.i(TAG, "UPDATE_STATUS_TIERROR");
							EMDialog dialogs = new EMDialog(activity, handler, activity, DIALOG_ID_SERVERERROR,
									"認証エラー",
									"ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。",
									2);
							dialogs.postShowDialog();
							break;
						case 2:
							Log.i(TAG, "UPDATE_STATUS_FALSE");
							// 接続更新に失敗しましたのダイアログ表示
							EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
									"エラー", "接続更新に失敗しました。",
									2);
							dialog.postShowDialog();
							break;
						case 3:
							Log.i(TAG, "UPDATE_STATUS_USER_CANSEL");
							break;
						case 4:
							// 接続更新時のダイアログの入力値が空の場合
							Log.i(TAG, "UPDATE_STATUS_NO_INPUT");
							break;
						case 5:
							Log.i(TAG, "UPDATE_STATUS_SYSTEMERROR");
							EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
									"サーバエラー",
									"サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。",
									2);
							d.postShowDialog();
							break;
						case 8:
							//有効期限切れ時はパスワード再発行画面を表示
							Log.i(TAG, "UPDATE_STATUS_EXPIRATION_DATE_ERROR");
							controler.showChangePassword(true);
							break;
						case 1:
							Log.i(TAG, "UPDATE_STATUS_LOCK");
							break;
						case 9:
							//同一のクライアント証明書が存在しない場合
							Log.i(TAG, "UPDATE_STATUS_NOTHING_CONNECTION");
							EMDialog ec = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
									"エラー",
									"接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。",
									2);
							ec.postShowDialog();
							break;
						case 6:
							Log.i(TAG, "UPDATE_STATUS_ACCOUNT_LOCK");
							break;
						default:
							break;
					}
				} else {
					EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE,
							"接続エラー",
							"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
							1);
					dialog.postShowDialog();
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * 中継サーバ接続断処理
	 */
	private void disconnectRouting() {
		// Disconnects on a worker thread and reports the outcome; offline, it shows the connection
		// error without trying.
		Log.d(TAG, "[Called] disconnectRouting()");
		Runnable r = new Runnable() {
			public void run() {
				if(checkNetWorkConnected()){
					if (controler.disconnect(true)) {
						EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_DISCONNECT_ROUTING,
								"切断完了", "接続切断に成功しました。",
								1);
						dialog.postShowDialog();
					} else {
						EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_DISCONNECT_ROUTING,
								"エラー", "接続経路の切断に失敗しました。",
								1);
						dialog.postShowDialog();
					}
				}else{
					EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE,
							"接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
							1);
					dialog.postShowDialog();
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * Starts a fresh server-switch dialog with empty input.
	 */
	public void showChangeConnectRouting() {
		Log.d(TAG, "[Called] showChangeConnectRouting()");
		ChangeCRDialog = new EMDialog(activity, handler, activity,
				DIALOG_ID_CHANGE_CONNECT_ROUTING, "接続先切替",
				"接続切替先のサーバドメインを入力してください。",
				13);
		ChangeCRDialog.postShowDialog();
	}

	/**
	 * Reopens the server-switch dialog with an existing EditText, so earlier input survives an
	 * error round trip.
	 */
	public void showChangeConnectRouting(EditText changeCREditText) {
		Log.d(TAG, "[Called] showChangeConnectRouting(EditText)");
		ChangeCRDialog = new EMDialog(activity, handler, activity,
				DIALOG_ID_CHANGE_CONNECT_ROUTING, "接続先切替",
				"接続切替先のサーバドメインを入力してください。",
				13);
		ChangeCRDialog.setChangeCREditText(changeCREditText);
		ChangeCRDialog.postShowDialog();
	}

	/**
	 * 選択ページ用の更新情報設定処理
	 */
	private void setUpdateData() {
		// Rebuilds the four parallel arrays (title, URL, page id, visible flag) from the current
		// entry page list, in the order getEntryPageList returns. An entry missing its title, URL
		// or visible flag leaves null in every array at that index. existsEntryPage becomes true
		// if any stored visible flag is "1".
		Log.d(TAG, "[Called] setUpdateData()");
		EntryPageList currentEPList = Authentication.getAuthentication().getCurrentEPList();
		String[] IDList = currentEPList.getEntryPageList();

		int entryPageList_len = currentEPList.count();
		String[] title = new String[entryPageList_len];
		String[] url = new String[entryPageList_len];
		String[] pageId = new String[entryPageList_len];
		String[] visible = new String[entryPageList_len];
		existsEntryPage = false;
		// 選択ページ更新
		for(int count = 0; count < entryPageList_len; count++) {
			EntryPageInfo info = currentEPList.getEntryPageInfo(IDList[count]);

			String title_tmp = info.getTitle();
			String url_tmp = info.getUrl();
			String pageId_tmp = info.getId();
			String visible_tmp = info.getVisible();

			if(title_tmp != null && url_tmp != null && visible_tmp != null ){
				title[count] = title_tmp;
				url[count] = url_tmp;
				pageId[count] = pageId_tmp;
				visible[count] = visible_tmp;
				//表示可能な選択ページの存在有無
				if(visible[count].equals(VISIBLE)){
					existsEntryPage = true;
				}
			}
		}
		// ホームページ再設定
		int newDefaultId = Authentication.getAuthentication().getDefaultPage();
		// A server default index of 0 or more wins; otherwise an existing home index is remapped
		// by URL. The old URL is read from menuUrl_str before the arrays are replaced at the end,
		// so this order is required. For example, an old home at index 2 with URL X, now found at
		// index 0, becomes 0 and is persisted. If X is gone, the index becomes -1 without being
		// persisted.
		if(newDefaultId >= 0){
			defaultId = newDefaultId;
		} else if (defaultId >= 0) {
			//デフォルトページが存在した場合
			String oldDefaultURL = menuUrl_str[defaultId];
			int url_length = url.length;
			defaultId = -1;
			for (int count = 0; count < url_length; count++) {
				// URLs are compared ignoring case.
				if (url[count].equalsIgnoreCase(oldDefaultURL)) {
					Log.d(TAG, "[msg] defaultID old:" + defaultId + ", new:" + count);
					defaultId = count;
					setDefoultPage(defaultId);
					break;
				}
			}
		}

		menuList_str = title;
		menuUrl_str = url;
		pageId_str = pageId;
		menuVisible_str = visible;
	}

	/**
	 * ネットワーク状態取得処理
	 * @return ネットワークの接続可否の真偽値
	 */
	public boolean checkNetWorkConnected() {
		// True only when an active network exists and reports connected; no active network gives
		// false.
		Log.d(TAG, "[Called] checkNetWorkConnected()");
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null) {
			return nInfo.isConnected(); 
		}
		return false;
	}

	/**
	 * カメラモジュール設定処理
	 * @param kaisakuCamera カメラモジュール
	 */
	public void setKaisakuCamera(KaisakuCamera kaisakuCamera) {
		// These setters store the modules that later receive activity and permission results; each
		// call replaces the previous instance.
		this.kaisakuCamera = kaisakuCamera;
	}

	/**
	 * アプリモジュール設定処理
	 * @param appliCall アプリモジュール
	 */
	public void setAppliCall(AppliCall appliCall) {
		this.appliCall = appliCall;
	}

	/**
	 * ファイルセレクタ設定処理
	 * @param fileSelector ファイルセレクタモジュール
	 */
	public void setFileSelector(FileSelector fileSelector) {
		this.fileSelector = fileSelector;
	}


	/**
	 * 画像編集設定処理
	 * @param imageEditor 画像編集モジュール
	 */
	public void setImageEditor(ImageEditor imageEditor) {
		this.imageEditor = imageEditor;
	}

	/**
	 * カメラモジュールV2設定処理
	 * @param kaisakuCameraV2 カメラモジュールV2
	 */
	public void setKaisakuCameraV2(KaisakuCameraV2 kaisakuCameraV2) {
		this.kaisakuCameraV2 = kaisakuCameraV2;
	}
	
	/**
	 * 画像編集V2設定処理
	 * @param imageEditorV2 画像編集V2モジュール
	 */
	public void setImageEditorV2(ImageEditorV2 imageEditorV2) {
		this.imageEditorV2 = imageEditorV2;
	}
	
	/**
	 * 画像編集V3設定処理
	 * @param imageEditorV3 画像編集V3モジュール
	 */
	public void setImageEditorV3(ImageEditorV3 imageEditorV3){
		this.imageEditorV3 = imageEditorV3;
	}

	/**
	 * ファイルセレクタV2設定処理
	 * @param fileSelectorV2 ファイルセレクタV2モジュール
	 */
	public void setFileSelectorV2(FileSelectorV2 fileSelectorV2) {
		this.fileSelectorV2 = fileSelectorV2;
	}

	/**
	 * バーコードリーダー設定処理
	 * @param barcodeReader バーコードリーダーモジュール
	 */
	public void setBarcodeReader(BarcodeReader barcodeReader) {
		this.barcodeReader = barcodeReader;
	}

	/**
	 * バーコードリーダーV3設定処理
	 * @param barcodeReaderV3 バーコードリーダーV3モジュール
	 */
	public void setBarcodeReaderV3(BarcodeReaderV3 barcodeReaderV3) {
		this.barcodeReaderV3 = barcodeReaderV3;
	}

	/**
	 * 音声認識モジュール設定
	 * @param voiceTranslation VoiceTranslationのインスタンス
	 */
	public void setVoiceTranslation(VoiceTranslation voiceTranslation) {
		// This instance is the one that stopVoiceTranslation, the notice in onResume, the
		// notification cancel in onPause and finish act on.
		this.voiceTranslation = voiceTranslation;
	}

	/**
	 * 音声入力モジュール設定処理
	 * @param kaisakuVoice 音声入力モジュール
	 */
	public void setKaisakuVoice(VoiceTranslation kaisakuVoice){
		// Kept separately from voiceTranslation; only permission request code 5 uses it.
		this.kaisakuVoice = kaisakuVoice;
	}

	/**
	 * カメラモジュール設定処理
	 * @param kaisakuCamera 許可用カメラモジュール
	 */
	public void setKaisakuCameraPermission(KaisakuCamera kaisakuCamera){
		this.kaisakuCameraPermission = kaisakuCamera;
	}

	/**
	 * カメラモジュール設定処理
	 * @param kaisakuCameraV2 許可用カメラモジュールV2
	 */
	public void setKaisakuCameraV2Permission(KaisakuCameraV2 kaisakuCameraV2){
		this.kaisakuCameraV2Permission = kaisakuCameraV2;
	}

	/**
	 * バーコードリーダー設定処理
	 * @param barcodeReader 許可用バーコードリーダーモジュール
	 */
	public void setBarcodeReaderPermission(BarcodeReader barcodeReader){
		this.barcodeReaderPermission = barcodeReader;
	}

	/**
	 * バーコードリーダーV3設定処理
	 * @param barcodeReaderV3 許可用バーコードリーダーV3モジュール
	 */
	public void setBarcodeReaderV3Permission(BarcodeReaderV3 barcodeReaderV3){
		this.barcodeReaderV3Permission = barcodeReaderV3;
	}

	/**
	 * brotherPrintモジュール設定処理
	 * @param brotherPrint 許可用brotherPrintモジュール
	 */
	public void setBrotherPrint(BrotherPrint brotherPrint){
		this.brotherPrint = brotherPrint;
	}

	/**
	 * kaisakuBluetoothモジュール設定処理
	 * @param kaisakuBluetooth 許可用 kaisakuBluetoothモジュール
	 */
	public void setKaisakuBluetooth(KaisakuBluetooth kaisakuBluetooth){
		this.kaisakuBluetooth = kaisakuBluetooth;
	}
	
	/**
	 * setKaisakuGPS
	 * @param kaisakuGPS 位置情報GPS
	 */
	public void setKaisakuGPS(KaisakuGPS kaisakuGPS){
		this.kaisakuGPS = kaisakuGPS;
	}

	/**
	 * Activity応答処理
	 * @param requestCode リクエストコード
	 * @param resultCode 返却コード
	 * @param data データ
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Offers the result to each registered module in a fixed order, and the first whose
		// onActivityResult returns true ends the chain. The empty branch bodies only stop the
		// chain, and a result no module claims is dropped.
		Log.d(TAG, "onActivityResult()");
		if (kaisakuCamera != null && kaisakuCamera.onActivityResult(requestCode, resultCode, data)) {
		} else if (appliCall != null && appliCall.onActivityResult(requestCode, resultCode, data)) {
		} else if (fileSelector != null && fileSelector.onActivityResult(requestCode, resultCode, data)) {
		} else if (imageEditor != null && imageEditor.onActivityResult(requestCode, resultCode, data)) {
		} else if (kaisakuCameraV2 != null && kaisakuCameraV2.onActivityResult(requestCode, resultCode, data)) {
		} else if (fileSelectorV2 != null && fileSelectorV2.onActivityResult(requestCode, resultCode, data)) {
		} else if (imageEditorV2 != null && imageEditorV2.onActivityResult(requestCode, resultCode, data)) {
		} else if (imageEditorV3 != null && imageEditorV3.onActivityResult(requestCode, resultCode, data)) {
		} else if (barcodeReader != null && barcodeReader.onActivityResult(requestCode, resultCode, data)) {
		} else if(barcodeReaderV3 != null && barcodeReaderV3.onActivityResult(requestCode, resultCode, data)) {
		} else {
		}
	}

	/**
	 * JavascriptのCallback処理
	 * @param callback Callback JavaScript関数フルパス
	 * @param result 実行結果
	 */
	public void callJavascript(final String callback, final String result) {
		// Escapes the result for a single-quoted JavaScript string and calls HBS.DB.<callback>
		// with it on the UI thread. Backslashes are doubled first, so the backslashes added by
		// later replacements are not doubled again. For example, result It's with callback cb
		// becomes javascript:HBS.DB.cb('It\'s'); The callback name is inserted unchanged.
		Runnable r = new Runnable() {
			public void run() {
				String tmp = result
						.replaceAll("\\\\", "\\\\\\\\")
						.replaceAll("\"", "\\\\\"")
						.replaceAll("\b", "\\\\b")
						.replaceAll("\f", "\\\\f")
						.replaceAll("\n", "\\\\n")
						.replaceAll("\r", "\\\\r")
						.replaceAll("\t", "\\\\t")
						.replaceAll("'", "\\\\'");
				String execCallbackJavascript = "javascript:HBS.DB." + callback
						+ "('" + tmp + "');";
				webView.loadUrl(execCallbackJavascript);
			}
		};

		handler.post(r);
		
	}

	/**
	 * URL読込み完了状態取得
	 * @return 読込み完了状態の真偽値
	 */
	public boolean isLoadUrlFinished() {
		return isFinished;
	}

	/**
	 * URL読込み完了状態設定
	 * @param finished URLの読込み完了状態
	 */
	public void isLoadUrlFinished(boolean finished) {
		isFinished = finished;
	}

	/**
	 * Points the activity's webView at the local agent proxy on localhost, at the agent socket
	 * port.
	 */
	public void setProxy() {
		EMAgentSettings.setProxy(this, EM_AGENT_DOMAIN, EMAgentSettings.getAgentSocketPort(), webView);
	}

	/**
	 * Static form used by startScreenLock and setWebViewSetting. It passes the static activity as
	 * context, so it needs onCreate to have run.
	 */
	public static void setProxy(WebView webView) {
		EMAgentSettings.setProxy(activity, EM_AGENT_DOMAIN, EMAgentSettings.getAgentSocketPort(), webView);
	}

	/**
	 * ログファイル送信事前処理
	 */
	private void preUpload() {
		// Continues only if the hash of the password typed into emDialog equals LOG_PASSWORD.
		// Online, a worker thread compresses the logs behind a progress dialog. A positive size
		// leads to the upload confirmation (DIALOG_ID_LOG_UPLOAD); a size of 0 or less leads to
		// the "no log file" error.
		if(HeaderUtil.makeHashString(emDialog.getUserPassword()).equals(LOG_PASSWORD)) {
			if (checkNetWorkConnected()) { // ネットワーク接続判定
				new Thread(new Runnable(){
					public void run(){
						EMAgentDialog dialog = new EMAgentDialog();
						dialog.showProgressDialog("", "ログファイルを圧縮しています。");
						long fileSize = new KaisakuLogger().presend();
						dialog.deleteProgressDialog();
						// ファイルが存在している場合
						if(0 < fileSize) {
							emDialog = new EMDialog(activity, handler, activity,
									DIALOG_ID_LOG_UPLOAD,
									"ログファイル送信",
									"送信してもよろしいですか？",
									3); // ログ送信確認
						} else {
							emDialog = new EMDialog(activity, handler, activity,
									DIALOG_ID_NO_UPDATE,
									"エラー",
									"ログファイルが存在しません。",
									2);	// ログファイルなし
						}
						emDialog.postShowDialog();
					}
				}).start();

			} else { // ネットワーク接続不可
				emDialog = new EMDialog(activity, handler, activity,
						DIALOG_ID_NO_UPDATE,
						"接続エラー",
						"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
						2);   // 圏外エラー
				emDialog.postShowDialog();
			}
		} else {
			// エラーダイアログ
			emDialog = new EMDialog(activity, handler, activity,
					DIALOG_ID_NO_UPDATE,
					"エラー",
					"ログファイル送信用パスワードが異なります。",
					2);
			emDialog.postShowDialog();
		}
	}

	/**
	 * ログファイル送信処理
	 */
	private void upload() {
		// Sends the logs on a worker thread and maps the KaisakuLogger result to a dialog. The
		// progress dialog is removed before the result dialog is posted.
		new Thread(new Runnable(){
			public void run(){
				EMAgentDialog dialog = new EMAgentDialog();
				dialog.showProgressDialog("", "ログファイルを送信中です。");
				KaisakuLogger logger = new KaisakuLogger();
				String result = logger.send();
				if(result.equals(KaisakuLogger.RES_LOG_SEND_OK)){
					emDialog = new EMDialog(activity, handler, activity,
							DIALOG_ID_NO_UPDATE,
							"成功",
							"ログファイルの送信に成功しました。",
							1);
				} else if(result.equals(KaisakuLogger.RES_LOG_DELETE_ERROR)){
					emDialog = new EMDialog(activity, handler, activity,
							DIALOG_ID_NO_UPDATE,
							"エラー",
							"ログファイルの送信には成功しましたが、端末内のログファイル削除に失敗しました。",
							2);
				} else if(result.equals(KaisakuLogger.RES_SEND_SYSTEM_ERROR)){
					emDialog = new EMDialog(activity, handler, activity,
							DIALOG_ID_NO_UPDATE,
							"サーバエラー",
							"サーバでエラーが発生しました。\n管理者に問い合わせてください。",
							2);
				}else {
					emDialog = new EMDialog(activity, handler, activity,
							DIALOG_ID_NO_UPDATE,
							"エラー",
							"ログファイルの送信に失敗しました。",
							2);
				}
				dialog.deleteProgressDialog();
				emDialog.postShowDialog();
			}
		}).start();
	}

	/**
	 * ログファイルを送信可能かのチェックを行う。
	 * @return true:可 false:不可
	 */
	private boolean checkSendLog() {
		// Log sending is allowed only when e_ls is 1; missing preferences or a read failure give
		// false.
		boolean result = false;
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			if(sp != null && sp.getInt("e_ls", 0) == 1){
				result = true;
			}
		} catch(Exception e) {
			Log.e(TAG, "WVA0008", e.toString());
		}
		return result;
	}

	/**
	 * データ更新有無を示すアイコンの表示を切り替える
	 * @param visibility アイコンの表示設定
	 */
	public static void setNewIconVisibility(final int visibility){
		// Static and callable from any thread: a worker thread posts the change to handler, so the
		// badge view is updated on the UI thread. It does nothing when the layout has no newImage
		// view.
		Runnable r = new Runnable() {
			public void run() {
				Runnable run = new Runnable(){
					public void run(){
						View newIcon = activity.findViewById(R.id.newImage);
						if(newIcon != null){
							newIcon.setVisibility(visibility);
							newIcon.bringToFront();
						}
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * webViewを返す
	 * @return 表示中のwebView
	 */
	public WebView getWebView(String windowName) {
		// This class holds one WebView, so windowName is only logged.
		Log.d(TAG, "[Called] getWebView(windowName" + windowName + ")");
		return webView;
	}

	/**
	 * 起動中のwebViewを取得する。
	 * @return 起動中のwebView
	 */
	public static WebView getCurrentWebView() {
		Log.d(TAG, "[Called] getCurrentWebView()");
		return webView;
	}

	/**
	 * 引数webViewに対応するリニアレイアウト
	 * @param view WebView
	 * @return WebViewに対応したLinearLayout
	 */
	public LinearLayout getLinearLayout(WebView view) {
		Log.d(TAG, "[Called] getLinearLayout()");
		// The view argument is not used; the layout with id webview is returned.
		LinearLayout layout = (LinearLayout) findViewById(R.id.webview);
		return layout;
	}

	/**
	 * 起動元から渡されたリモートURLを取得する。
	 * @return 表示可能なURL（許可されていない場合はnull）
	 */
	String getRemoteURL() {
		// Returns the launcher-supplied URL after checkRemoteURL, or unchanged when it is null or
		// empty.
		String resultURL = KaisakuBrowserBaseActivity.getRemoteURL();
		if (resultURL != null && resultURL.length() > 0) {
			resultURL = checkRemoteURL(resultURL);
		}
		return resultURL;
	}

	/**
	 * リモートURLのスキームと表示可否をチェックする。
	 * @param url リモートURL
	 * @return 表示するURL（許可されていない場合はnull）
	 */
	private String checkRemoteURL(String url) {
		String resultURL = null;
		String lowerUrl = url.toLowerCase();
		String remoteURLScheme = activity.getString(R.string.remote_url_scheme) + "://?url=";
		if (lowerUrl.startsWith(remoteURLScheme)) {
			resultURL = url.substring(remoteURLScheme.length());
		}
		if (resultURL == null) {
			Runnable r = new Runnable() {
				public void run() {
					emDialog = new EMDialog(activity, handler, activity,
							DIALOG_ID_REMOTE_URL_ERROR_DIALOG, "エラー",
							"許可されていないURLのため、ページを表示できません。",
							2);
					emDialog.postShowDialog();
				}
			};
			new Thread(r).start();
		} else if (resultURL.length() != 0 && !URLChecker.hasContents(resultURL) && !URLChecker.isAccept(resultURL)) {
			Runnable r = new Runnable() {
				public void run() {
					emDialog = new EMDialog(activity, handler, activity,
							DIALOG_ID_REMOTE_URL_ERROR_DIALOG, "エラー",
							"許可されていないURLのため、ページを表示できません。",
							2);
					emDialog.postShowDialog();
				}
			};
			new Thread(r).start();
			resultURL = null;
		}
		return resultURL;
	}

	/**
	 * 表示中のページに対応する登録ページ情報を取得する。
	 * @return 登録ページ情報（該当なしの場合はnull）
	 */
	public EntryPageInfo getCurrentPageInfo() {
		if (menuList_str != null) {
			int menuList_length = menuList_str.length;
			String url = webView.getUrl();
			int urlPos = url.lastIndexOf("/");
			for (int count = 0; count < menuList_length; count++) {
				int contentPos = menuUrl_str[count].lastIndexOf("/");
				// The urlPos check guarantees that the current URL is long enough for substring(0,
				// contentPos).
				if (urlPos >= contentPos
						&& url.substring(0, contentPos).equalsIgnoreCase(menuUrl_str[count].substring(0, contentPos))) {
					EntryPageList currentEPList = Authentication.getAuthentication().getCurrentEPList();
					return currentEPList.getEntryPageInfo(pageId_str[count]);
				}
			}
		}
		return null;
	}

	/**
	 * クライアント証明書の有効期限までの日数に応じた警告メッセージを取得する。
	 * @return 警告メッセージ（1～10日後以外は空文字）
	 */
	private String getClientCerExpiredMsg() {
		// Both dates are truncated to midnight, so the difference counts calendar days, and
		// integer division by 86400000 ms (one day) picks the message. For example, expiry in
		// three days at 08:00, checked today at 23:00, gives exactly 3 and the 3-day text. Expiry
		// today, in the past, or more than 10 days away gives an empty string.
		Log.d(TAG, "getClientCerExpiredMsg");
		ClientCertificateActivity clientCertificate = new ClientCertificateActivity();
		Date clientCerExpiredDate = clientCertificate.getClientCerExpiredDate(this);
		Date now = new Date(System.currentTimeMillis());
		// 日付単位で比較するため時刻を切り捨てる
		Calendar clientCerExpiredCalendar = Calendar.getInstance();
		clientCerExpiredCalendar.setTime(clientCerExpiredDate);
		clientCerExpiredCalendar.set(Calendar.HOUR_OF_DAY, 0);
		clientCerExpiredCalendar.set(Calendar.MINUTE, 0);
		clientCerExpiredCalendar.set(Calendar.SECOND, 0);
		clientCerExpiredCalendar.set(Calendar.MILLISECOND, 0);
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setTime(now);
		nowCalendar.set(Calendar.HOUR_OF_DAY, 0);
		nowCalendar.set(Calendar.MINUTE, 0);
		nowCalendar.set(Calendar.SECOND, 0);
		nowCalendar.set(Calendar.MILLISECOND, 0);
		long oneDayTime = 86400000L;
		long diff = clientCerExpiredCalendar.getTimeInMillis() - nowCalendar.getTimeInMillis();
		String msg;
		switch ((int) (diff / oneDayTime)) {
		case 1:
			msg = "クライアント証明書は1日後に切れます。";
			break;
		case 2:
			msg = "クライアント証明書は2日後に切れます。";
			break;
		case 3:
			msg = "クライアント証明書は3日後に切れます。";
			break;
		case 4:
			msg = "クライアント証明書は4日後に切れます。";
			break;
		case 5:
			msg = "クライアント証明書は5日後に切れます。";
			break;
		case 6:
			msg = "クライアント証明書は6日後に切れます。";
			break;
		case 7:
			msg = "クライアント証明書は7日後に切れます。";
			break;
		case 8:
			msg = "クライアント証明書は8日後に切れます。";
			break;
		case 9:
			msg = "クライアント証明書は9日後に切れます。";
			break;
		case 10:
			msg = "クライアント証明書は10日後に切れます。";
			break;
		default:
			msg = "";
			break;
		}
		return msg;
	}

	/**
	 * PUSH-IDの取得要求を行う。
	 */
	private void requestPushID() {
		// Requests a new push registration id at most once every 86400000 ms (24 hours), or
		// whenever no request time is stored (0). Online, this activity registers as a push event
		// listener before a worker thread deletes and re-requests the id, so onPushEvent receives
		// the outcome. Offline, it warns when no new id is stored yet.
		try {
			if(PushUtil.isPush()) {
				long time = PushUtil.getPushIDRequestSendTime();
				long now = System.currentTimeMillis();
				long diff = now - time;
				long oneDayTime=86400000;
				if (time == 0 || diff > oneDayTime) {
					if (checkNetWorkConnected()) {
						FCMService.addPushEventListener(this);
						Log.d(TAG, "getRegistrationId");
						Runnable r = new Runnable() {
							@Override
							public void run() {
								PushUtil.deleteRegistrationId();
								PushUtil.getRegistrationId();
							}
						};
						new Thread(r).start();
					} else {
						String registrationId = PushUtil.getNewPushID();
						if(registrationId == null || registrationId.length() == 0) {
							emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO,
									"エラー",
									"Push情報の登録に失敗しました。Push通知を有効にするにはアプリの再起動が必要となります。",
									1);
							emDialog.postShowDialog();
						}
					}
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "WVA0029", e.toString());
		}
	}

	/** Push通知に対する処理を実行する。 */
	private void execPushFunction() {
		// Runs the action for the stored push function code, then clears the code and data so each
		// notice is handled once. Code 1 runs an automatic settings update and 2 a settings check
		// that asks first. Code 3 only notifies the page, 99 requests an account lock on a worker
		// thread, and 4 opens the notice.
		try {
			String functionCode = PushUtil.getPushFunctionCode();
			final PushNotificationData pushNotificationData = PushUtil.getPushSendData();
			
			if (functionCode != null && !functionCode.equals("")) {
				switch(functionCode) {
				case "1":
					// 機能コード「1」処理
					if (selectPageLayout.getVisibility() == View.VISIBLE){
						selectPageLayout.setVisibility(View.INVISIBLE);
					}
					checkUserSetting(true, true);
					noticePushFunctionCode(functionCode);
					break;
				case "2":
					// 機能コード「2」処理
					if (selectPageLayout.getVisibility() == View.VISIBLE){
						selectPageLayout.setVisibility(View.INVISIBLE);
					}
					checkUserSetting(true);
					noticePushFunctionCode(functionCode);
					break;
				case "3":
					// 機能コード「3」処理
					noticePushFunctionCode(functionCode);
					break;
				case "99":
					// 機能コード「99」処理
					// ThreadでアカウントロックAPIを使用する。
					Runnable r = new Runnable(){
						public void run(){
							AccountLock accountLock = new AccountLock();
							accountLock.requestAccountLock();
						}
					};
					new Thread(r).start();
					noticePushFunctionCode(functionCode);
					break;
				case "4":
					if (selectPageLayout.getVisibility() == View.VISIBLE){
						selectPageLayout.setVisibility(View.INVISIBLE);
					}
					if(KaisakuBrowserActivity.isMultiWindow) {
						((WebViewTabActivity)activity).hideTabView();
					}
					// A list-view value of "0" shows the push list. Any other value loads the
					// notice's page, posted to the UI thread from a worker thread.
					if (pushNotificationData.getPushNotificationListView().equals("0")) {
						showPushInfoListPage();
					} else {
						new Thread(new Runnable() {
							public void run() {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										loadUrlPushNotification(pushNotificationData);
									}
								});
							}
						}).start();
					}
					break;
				default:
					break;
				}
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				PushUtil.setPushFunctionCode("");
				PushUtil.setPushSendData(null);
			}
		} catch(Exception e) {
			Log.e(TAG, "WVA0030", e.toString());
		}
	}

	/** Push通知を処理コードと一緒に通知する。 */
	private void noticePushFunctionCode(String functionCode) {
		// Notifies the page of a function code with no text data; failures are only logged.
		try {
			noticePushFunctionCode(functionCode, null);
		} catch(Exception e) {
			Log.e(TAG, "WVA0034", e.toString());
		}
	}

	/** Push通知を処理コードと一緒に通知する。 */
	private void noticePushFunctionCode(String functionCode, String textData) {
		try {
			// The EventNotice is looked up by the current webView's hashCode, the key
			// setWebViewSetting used; a WebView without one is skipped.
			EventNotice eventNotice = getEventNotice(webView.hashCode());
			if (eventNotice != null) eventNotice.pushNotification(functionCode, textData);
		} catch(Exception e) {
			Log.e(TAG, "WVA0035", e.toString());
		}
	}

	/**
	 * Push情報に対するイベントリスナー
	 */
	@Override
	public void onPushEvent(PushEvent event) {
		// Stops listening after either outcome. For action 0, a new id that differs from the
		// stored one prompts the user to register push info from the menu. For action 4 or 5, a
		// missing new id shows the registration failure message. Other actions are ignored.
		try {
			int action = event.getAction();
			if (action == 0) {
				FCMService.removePushEventListener(this);
				String newID = PushUtil.getNewPushID();
				String oldID = PushUtil.getPushID();
				if(newID != null && newID.length() != 0 && !newID.equals(oldID)) {
					emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO,
							"登録",
							"メニューからPush情報登録を行ってください。",
							1);
					emDialog.postShowDialog();
				}
			} else if(action == 4 || action == 5) {
				FCMService.removePushEventListener(this);
				String newID = PushUtil.getNewPushID();
				if (newID == null || newID.length() == 0) {
					emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO,
							"エラー",
							"Push情報の登録に失敗しました。Push通知を有効にするにはアプリの再起動が必要となります。",
							1);
					emDialog.postShowDialog();
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "WVA0032", e.toString());
		}
	}

	/** リクエストの中断が可能な状態に更新する。 */
	public static void enableRequestCancel(){
		// Tells the page's EventNotice that the current request may be cancelled. The connection
		// threads call this when they abandon a load.
		try {
			EventNotice eventNotice = getEventNotice(webView.hashCode());
			if (eventNotice != null) {
				eventNotice.enableRequestCancel();
			}
		} catch(Exception e) {
			Log.e(TAG, "WVA0031", e.toString());
		}
	}

	/**
	 * EventNoticeをHashMapに保存する
	 * @param hashCode WebViewのidentify値
	 * @param eventNotice EventNotice
	 */
	@SuppressWarnings("boxing")
	static void addEventNotice(int hashCode, EventNotice eventNotice) {
		// Entries are keyed by WebView.hashCode() and stay until deleteEventNotice removes them. A
		// second WebView with the same hash would overwrite the first.
		eventNoticeMap.put(hashCode, eventNotice);
	}

	/**
	 * HashMapよりEventNoticeを削除する
	 * @param hashCode WebViewのidentify値
	 */
	@SuppressWarnings("boxing")
	static void deleteEventNotice(int hashCode) {
		eventNoticeMap.remove(hashCode);
	}

	/**
	 * EventNoticeを返す
	 * @param hashCode WebViewのidentify値
	 * @return EventNotice EventNotice
	 */
	static EventNotice getEventNotice(int hashCode){
		return eventNoticeMap.get(hashCode);
	}

	/**
	 * ツールバー表示
	 */
	public void showToolbar() {
		// Toolbar changes go through a worker thread and handler.post, so both methods can be
		// called from any thread. Hiding uses GONE, so the bar's space collapses.
		Runnable r = new Runnable() {
			public void run() {
				Runnable run = new Runnable(){
					public void run(){
						findViewById(R.id.menubar_top).setVisibility(View.VISIBLE);
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * ツールバー非表示
	 */
	public void hideToolbar() {
		Runnable r = new Runnable() {
			public void run() {
				Runnable run = new Runnable(){
					public void run(){
						findViewById(R.id.menubar_top).setVisibility(View.GONE);
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The voice notification is cancelled while paused and shown again by notice() in
		// onResume.
		cancelvoiceNotification();
	}

    public static void cancelvoiceNotification() {
        if (null != activity && null != activity.voiceTranslation) {
            activity.voiceTranslation.cancelvoiceNotification();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
		}
	}
	
	protected void callbackBackground() {
		// The call is wrapped in try/catch inside the page, so a page without HBS.Event raises no
		// script error.
		String execJavaScriptStr = "javascript:try{HBS.Event.didEnterBackground();}catch(e){}";
        webView.loadUrl(execJavaScriptStr);
	} 
	
	protected void callbackForeground() {
		String execJavaScriptStr = "javascript:try{HBS.Event.didEnterForeground();}catch(e){}";
		webView.loadUrl(execJavaScriptStr);
	}

	public class ScreenOffReceiver extends BroadcastReceiver {
		/**
		 * Set on screen-off and cleared by onResume, which then sends the foreground callback.
		 */
		public boolean isOff = false;
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "ScreenOffReceiver.onReceive is called.");
			// Marks the screen as off, stops voice translation and, on the UI thread, tells the
			// page it entered the background.
			isOff = true;
			stopVoiceTranslation();
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					callbackBackground();
				}
			});
		}
    }

	public void loadUrlPushNotification(PushNotificationData data) {
		// Hides both overlays, resolves the notice's page id to a registered URL and name, then
		// loads that URL; a notice without a URL does nothing further. In multi-window mode, a new
		// tab is added first when the notice's window value is "0" or no tab exists. The page is
		// told the function code and text before the load starts.
		selectPageLayout.setVisibility(View.INVISIBLE);
		// Push情報画面の表示されていたら消す
		pushInfoListPageLayout.setVisibility(View.INVISIBLE);
		setPageInfoPushNotificationData(data);

		String url = data.getPushNotificationPageURL();
		if(url != null) {
			if (KaisakuBrowserActivity.isMultiWindow) {
				if(data.getPushNotificationWindow().equals("0") || ((WebViewTabActivity)activity).getWebViewListSize()==0) {
					WebViewTabActivity actibity = (WebViewTabActivity) WebViewActivity.activity;
					actibity.addTabCommon();
				}
				
			}
			String functionCode = data.getPushNotificationFunctionCode();
			String textData = data.getPushNotificationTextData();
			noticePushFunctionCode(functionCode, textData);
			loadUrl(url);
		}
	}

	public static void actionPushNotification(PushNotificationData data) {
		// Keeps the notice in the static field for the DIALOG_ID_PUSH_LOADURL answer. The message
		// depends on whether a page id is set, and the title on whether the window value is "0"
		// (new window).
		pushNotificationData = data;
		String message;
		if (data.getPushNotificationPageID() != null) {
			message = "指定された登録ページを開きます。";
		} else {
			message = "指定されたURLを開きます。";

		}
		String title;
		boolean pushNotificationWindow= data.getPushNotificationWindow().equals("0");
		if (pushNotificationWindow) {
			title = "新規ウィンドウでPush通知を開きますか？";
		} else {
			title = "現在表示中のウィンドウでPush通知を開きますか？";
		}
		EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_PUSH_LOADURL,
				title,
				message,
				3);
		dialog.postShowDialog();
	}

	public void callShowPushInfoListPage() {
		// Runs showPushInfoListPage on the UI thread and only logs failures, so it can be called
		// from any thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					showPushInfoListPage();
				} catch (Exception e) {
					Log.e(TAG, "WVA0036", e.toString());
				}
			}
		});
	}

	public void onClickPushNotificationDelete(View view) {
		// Asks the delete adapter to delete its entries, then rebuilds the delete page from the
		// stored notices.
		ListView pushInfoListView = (ListView) pushInfoListPageLayout.getTag();
		PushNotificationDeleteAdapter adapter = (PushNotificationDeleteAdapter) pushInfoListView.getAdapter();
		adapter.deletePushNotificationData();
		showPushInfoDeletePage();
	}

	public void onClickPushNotificationDone(View view) {
		showPushInfoListPage();
	}

	public void onClickPushNotificationEdit(View view) {
		showPushInfoDeletePage();
	}

	public void setPageInfoPushNotificationData(List<PushNotificationData> list) {
		for (PushNotificationData data : list) {
			setPageInfoPushNotificationData(data);
		}
	}

	public void setPageInfoPushNotificationData(PushNotificationData data) {
		// A page id is resolved against siteList, which holds only visible entries; a match copies
		// that entry's title and URL. A notice still without a URL gets the "page not registered"
		// text as its page name. For example, this happens to a notice whose page id is hidden or
		// unknown and which carried no URL of its own.
		String pageID = data.getPushNotificationPageID();
		if (pageID != null && pageID.length() > 0) {
			for (SiteData siteData : siteList) {
				if (pageID.equals(siteData.getPageId())) {
					data.setPushNotificationPageName(siteData.getTitle());
					data.setPushNotificationPageURL(siteData.getUrl());
					break;
				}
			}
		}
		String url = data.getPushNotificationPageURL();
		if (url == null || url.isEmpty()) {
			String message = activity.getString(R.string.push_notification_page_not_registered);
			data.setPushNotificationPageName(message);
		}
	}
	
	public class MyComporator implements Comparator<SiteData> {
		@Override
		public int compare(SiteData site1, SiteData site2) {
			
			// An entry whose URL equals the home page URL, ignoring case, sorts ahead of the
			// others. With no home page (defaultId -1), the home URL is empty and matches no entry
			// that has a non-empty URL.
			String site1Url = site1.getUrl();
			String site2Url = site2.getUrl();

			int result;
			String homeUrl = "";
			if(defaultId != -1) {
				homeUrl = menuUrl_str[defaultId];
			}
			int site1Id = 0;
			int site2Id = 0;
			if((site1Url.length() == homeUrl.length()) && site1Url.equalsIgnoreCase(homeUrl)) {
				result = -1;
			}else if((site2Url.length() == homeUrl.length() && site2Url.equalsIgnoreCase(homeUrl))) {
				result = 1;
			}else if(site1Id < site2Id) {
				result = -1;
			}else {
				result = 1;
			}
			return result;
		}
	}
	
	/**
	 * Sleeps 100 ms on a worker thread, then posts the load to the UI thread, so it runs after
	 * onCreate has returned.
	 */
	private void loadUrlAppStart(final String url) {
		new Thread(new Runnable() {
			public void run() {
				try	{
					Thread.sleep(100);
					activity.runOnUiThread(new Runnable(){
						public void run() {
							loadUrl(url);
						}
					});
				} catch(Exception e) {
					Log.e(TAG, "WVA0037", e.toString());
				}
			}
		}).start();
	}

	/**
	 * Null until onCreate has captured it.
	 */
	public static String getUserAgentString(){
		return userAgentString;
	}
	/**
	 * Injects a key press into the app's focused window. sendKeyDownUpSync blocks until the key is
	 * handled and must not run on the main thread, so it runs in doInBackground.
	 */
	private class KeyEventSender extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			Instrumentation ist = new Instrumentation();
			Integer integer = params[0];
			ist.sendKeyDownUpSync(integer);
			return null;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Routes permission results by request code. Code 1 goes to camera (v1 module before v2)
		// and 2 to barcode (v1 before v3). Code 3 goes to GPS. Code 4 goes to Bluetooth, then
		// BrotherPrint, then the print page itself. Code 5 goes to voice.
		switch (requestCode) {
		case 1:
			if(kaisakuCameraPermission != null){
				kaisakuCameraPermission.onRequestPermissionsResult(grantResults);				
			} else if (kaisakuCameraV2Permission != null) {
				kaisakuCameraV2Permission.onRequestPermissionsResult(grantResults);
			}
			break;
		case 2:
			if(barcodeReaderPermission != null){
				barcodeReaderPermission.onRequestPermissionsResult(grantResults);				
			} else if (barcodeReaderV3Permission != null) {
				barcodeReaderV3Permission.onRequestPermissionsResult(grantResults);
			}
			break;
		case 3:
			if(kaisakuGPS != null){
				kaisakuGPS.onRequestPermissionsResult(grantResults);
			}
			break;
		case 4:
			if(kaisakuBluetooth != null){
				kaisakuBluetooth.onRequestPermissionsResult(grantResults);
			} else if (brotherPrint != null) {
				brotherPrint.onRequestPermissionsResult(grantResults);
			} else {
				// For the print page, every result must be granted, and an empty result array
				// counts as denied. For example, [GRANTED, DENIED] shows error_msg9.
				if(grantResults.length > 0){
					boolean isGranted = true;
					for (int result : grantResults) {
						if(result != PackageManager.PERMISSION_GRANTED){
							isGranted = false;
							break;
						}
					}
					if(isGranted){
						showPrintPage();						
					} else {
						//端末内許可なしの場合のエラー
						String errMsg = getString(R.string.error_msg9);
						Log.e(TAG, "WVA0050", errMsg);
						EMDialog dlg = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
													"エラー", errMsg, 1);
						dlg.postShowDialog();
					}
				}else{
					//端末内許可なしの場合のエラー
					String errMsg = getString(R.string.error_msg9);
					Log.e(TAG, "WVA0051", errMsg);
					EMDialog dlg = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
												"エラー", errMsg, 1);
					dlg.postShowDialog();
				}
			}
			break;
		case 5:
			if(kaisakuVoice != null) {
				kaisakuVoice.onRequestPermissionsResult(grantResults);
			}
			break;
		}
	}
}
