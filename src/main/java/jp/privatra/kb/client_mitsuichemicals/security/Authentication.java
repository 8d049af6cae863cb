/*
 * Loads, refreshes and rolls back the per-user settings that come from a manager server: entry
 * pages and their files, access rules, lock and option values, send settings, and the app and
 * external-page allow lists. The public constructor stores the instance in a static field, and
 * setActivity must then supply the activity used for dialogs and files. storeConfig reads the ci,
 * ui and domain values from EMSharedPreference stores and must run before any server call.
 * loadInfomation authenticates, compares each stored version with the server's, fetches what
 * changed, and writes it to databases opened with the terminal ID and to preferences. Before it
 * fetches, database and preference files are copied aside, so a failed or cancelled refresh can
 * copy them back and reload local data. Progress dialogs are driven by handler posts and a shared
 * counter of pending updates.
 */
package jp.privatra.kb.client_mitsuichemicals.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.TerminalID;
import jp.privatra.kb.client_mitsuichemicals.TerminalIDException;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.menu.MenuManipulation;
import jp.privatra.kb.client_mitsuichemicals.agent.AgentUtils;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentDialog;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.common.ContentsPath;
import jp.privatra.kb.client_mitsuichemicals.common.CurrentEntryPage;
import jp.privatra.kb.client_mitsuichemicals.common.SendSettingInfo;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference.EMEditer;
import jp.privatra.kb.client_mitsuichemicals.database.DatabaseHelper;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.net.AccessInfo;
import jp.privatra.kb.client_mitsuichemicals.net.AppliInfo;
import jp.privatra.kb.client_mitsuichemicals.net.AuthenticationException;
import jp.privatra.kb.client_mitsuichemicals.net.AuthenticationInfo;
import jp.privatra.kb.client_mitsuichemicals.net.ConnectManagerServerClient;
import jp.privatra.kb.client_mitsuichemicals.net.ConnectRelayServerClient;
import jp.privatra.kb.client_mitsuichemicals.net.EMException;
import jp.privatra.kb.client_mitsuichemicals.net.EntryPageInfo;
import jp.privatra.kb.client_mitsuichemicals.net.EntryPageList;
import jp.privatra.kb.client_mitsuichemicals.net.ExtPageInfo;
import jp.privatra.kb.client_mitsuichemicals.net.LockInfo;
import jp.privatra.kb.client_mitsuichemicals.net.OptionSetting;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import jp.privatra.kb.client_mitsuichemicals.push.PushUtil;
import jp.privatra.kb.client_mitsuichemicals.util.FileUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class Authentication {
    static final String TAG = "Authentication";
    /**
     * Assigned only by the public constructor, so getAuthentication returns the most recently
     * constructed instance, or null before any was built; the private constructor does not assign
     * it.
     */
    private static Authentication authentication = null;

    private String ci = null;                    // 会社ID
    private String ui = null;                    // ユーザID
    private String relaydomain = null;           // リレードメイン
    private String managerdomain = null;         // マネージャードメイン
    private String terminalID = null;             // 端末ID

    /**
     * Set by execFirstAuthentication and cleared by execPostFirstAuthentication. While it is true,
     * loadInfomation skips checkAccount, so authenticationInfo stays null and each version test
     * falls back to its null or isForced check.
     */
    private boolean certificate = false;    // 初回認証中かどうか

    private EntryPageList currentEPList = null;                    // 現在の登録ページ一覧
    private AccessInfo currentAccessinfo = null;                // 現在のアクセス設定情報
    private LockInfo currentLockinfo = null;                    // 現在のスクリーンロック情報
    private AppliInfo currentAppliInfo = null;                // 現在のアプリ連携ツール設定情報
    private ExtPageInfo currentExtPageInfo = null;            // 現在の外部ページ接続ツール設定情報
    private String currentEPLVersion = null;                    // 現在の登録ページバージョン
    private String currentAIVersion = null;                    // 現在のアクセス設定バージョン
    private String currentSIVersion = null;                    // 現在のスクリーンロックバージョン
    private String currentAPPVersion = null;                    // 現在のアプリ連携ツール設定情報バージョン
    private String currentExtPageVersion = null;                        // 現在の外部ページ接続ツール設定情報バージョン
    /**
     * The five settings database paths recorded by backupAppSettingDB; restoreAppSettingDB deletes
     * every one of them before copying backups back, whether or not a backup exists for it.
     */
    private List<File> dbFileList = null;
    /**
     * Only the backup copies that were made, one for each database that existed at backup time.
     * deleteBackupAppSettingDB sets it to null, so a restore with no new backup does nothing.
     */
    private List<File> dbBackupFileList = null;
    /**
     * Snapshot of the shared_prefs directory listing taken by backupAppSettingSP;
     * restoreAppSettingSP deletes exactly these files, so preference files created after the
     * snapshot are left alone.
     */
    private File[] sharedPrefsList = null;
    /**
     * Backup copies of the preference files, nulled by deleteBackupAppSettingSP in the same way as
     * the database list.
     */
    private List<File> sharedPrefsBackupList = null;
    /**
     * Filled by loadEntryPage with IDs in the server list that are not in currentEPList.
     * restoreOfflineContents deletes their folders when a refresh fails, and loadInfomation resets
     * it to null at the start of each run.
     */
    private List<String> updateContentsID = null;               // 新規に追加されたページのID一覧

    /**
     * Taken from the server lock info only on the first fetch, when currentSIVersion is null, or
     * from the isScreenLock preference, which defaults to true. It decides whether the screen
     * saver is started by updateUserSetting, execScreenSaver and startKaisakuBrowser.
     */
    private boolean isScreenLock = false;                        // スクリーンロック実行
    private KaisakuBrowserActivity kaisaku = null;                        // ベースアクティビティ
    private Handler handler = null;                            // ベースハンドラ
    private ProgressDialog progressDialog;                        // プログレスダイアログ

    // メッセージ
    public static final String CHECK_APPUPDATE_MSG = "アプリ更新を確認しています。";
    public static final String CHECK_USER_SETTING_MSG = "データ更新を確認しています。";
    public static final String AUTHENTICATION_MSG = "接続を更新しています。";
    public static final String CHANGE_PASSWORD_MSG = "パスワードを更新しています。";
    public static final String GET_PUSHINFO_MSG = "Push情報を取得しています。";
    public static final String SEND_PUSHINFO_MSG = "Push情報を登録しています。";
    private static final String APP_INFO_MSG = "アプリ連携設定情報を取得しています。";
    private static final String EXT_PAGE_INFO_MSG = "外部ページ接続設定情報を取得しています。";
    private static final String APP_INFO_MSG_UPDATE = "アプリ連携設定情報";
    private static final String EXT_PAGE_INFO_MSG_UPDATE = "外部ページ接続設定情報";
    public static final String ENTRYPAGE_INFO_MSG = "登録ページ一覧を取得しています。";
    public static final String CHANGE_STOP_UPDATE_MSG = "更新を中止しています。";
    private static final String PAGE_INFO_MSG = "登録ページ情報を取得しています。";
    private static final String ACCESS_INFO_MSG = "アクセス設定情報を取得しています。";
    private static final String LOCK_INFO_MSG = "スクリーンロック情報を取得しています。";
    private static final String MENU_INFO_MSG = "オプション設定情報を取得しています。";

    private static final String ENTRYPAGE_INFO_MSG_UPDATE = "ページ情報";
    private static final String ACCESS_INFO_MSG_UPDATE = "アクセス設定情報";
    private static final String LOCK_INFO_MSG_UPDATE = "ロック情報";
    private static final String MENU_INFO_MSG_UPDATE = "オプション設定情報";
    private static final String BACKUP_FILE_STR = "_" + "Backup";
    /**
     * Fallback for the lock time: written into LockInfo when a changed server value is negative,
     * and used when the preference key is absent. It is multiplied by SECOND before reaching the
     * screen saver, so 300 becomes 300000.
     */
    public static final int SCREEN_LOCK_TIME = 300;
    /**
     * Fallback for the lock count, applied in the same places as SCREEN_LOCK_TIME;
     * getLockInfoLocalData also uses it as the default for the e_na value.
     */
    public static final int SCREEN_LOCK_COUNT = 5;
    /**
     * Public static flag that loadInfomation sets true when it starts and false when it reaches
     * its final return.
     */
    public static boolean isLoadInfomation = false;


    /**
     * Multiplier applied to the lock time and session time before they are handed to the timers.
     * For example, a session time of 30 becomes 30000.
     */
    public static final int SECOND = 1 * 1000;

    /**
     * Names of the settings that changed during the current loadInfomation run, joined with
     * newlines into the final update dialog. Names are added only when an earlier version existed,
     * so a first download produces no message.
     */
    private ArrayList<String> updateMessage = null;
    /**
     * Static, and cleared by init, so setActivity must be called after the constructor and before
     * any refresh, dialog or file operation that reads it.
     */
    private static Activity currentActivity = null;

    /**
     * Main store: domains, server-derived lock, option and allow-list values, the failure
     * counters, timestamps and the default page index.
     */
    private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
    /**
     * Identity store: initizlize, ci, ui, ep, the controller domain and the authentication_end
     * flag.
     */
    private static final String SP_NAME_USER_INFO = "SHAREDPREFERENCE_NAME_USERINFO";

    private OptionSetting currentOptionSettingInfo = null;
    private String currentMVVersion = null;	//現在のオプション設定バージョン

    /**
     * Monitor held while a show or change worker thread is started, so that
     * deleteProgressMessage's dismiss and counter reset are not interleaved with those starts.
     */
    private static final Object progress = new Object();
    /**
     * True from showProgressMessage until the posted dialog is actually showing.
     * changeProgressDialog waits while it is set, so it never reads a dialog that has not been
     * created yet.
     */
    private static boolean isStartProgress = false;
    /**
     * Number of show or change requests started but not yet applied on the UI thread.
     * deleteProgressMessage waits for zero so that its dismiss is not queued ahead of a pending
     * show.
     */
    private static int showProgressNum = 0;
    /**
     * Passed straight to View.setVisibility for the cancel button and the main progress view; the
     * values equal View.INVISIBLE (4) and View.VISIBLE (0).
     */
    private static final int CANCEL_INVISIBLE = 4;
    private static final int CANCEL_VISIBLE = 0;

    /**
     * Set by getLockInfo when the menu version changed on a refresh or the run was forced;
     * loadInfomation then appends a restart notice to the update message.
     */
    boolean isCurMVVersionUpdate = false;
    /**
     * Read from the identity store by storeConfig and returned by getExPassword.
     */
    private String ep = null;


    /**
     * Leaves every field at its initial value and does not publish the instance to the static
     * field.
     */
    private Authentication() {

    }

    /**
     * Manager-server client for the current operation. It is replaced at the start of each
     * refresh, check or password change, and the progress dialog's cancel listener disconnects it.
     */
    private ConnectManagerServerClient client = null;
    /**
     * Set only by the progress dialog's cancel listener. loadInfomation checks it between steps,
     * stops early, rolls back, and reports the cancel through MenuManipulation.updateCallBack(90).
     */
    private boolean isProgressDialogCanceled = false;
    /**
     * Download URL from the last updateApplication call that found a newer version.
     */
    private String updateURL = null;

    /**
     * Publishes this instance as the static singleton and then runs init. init also clears the
     * static currentActivity, so setActivity has to be called after this constructor.
     */
    public Authentication(KaisakuBrowserActivity kaisaku, Handler handler) {
        this.kaisaku = kaisaku;
        this.handler = handler;
        authentication = this;
        init();
    }

    /**
     * Static so the singleton, its dialogs and its file operations all use the activity most
     * recently set here.
     */
    public static void setActivity(Activity act) {
        Log.d(TAG, "[Called] setActivity(activity=" + act + ")");
        currentActivity = act;
    }

    public static Authentication getAuthentication() {
        return authentication;
    }

    /**
     * Increments init_failed_count and stores it together with init_failed, which is false once
     * the new count reaches maxCount. Example: stored 2 and maxCount 3 give 3, and 3 >= 3, so
     * init_failed becomes false and false is returned. If the store is missing or throws, nothing
     * is written and true is returned.
     */
    public boolean setInitializationInputCount(int maxCount) {
        Log.d(TAG, "[Called] setInitializationInputCount(maxCount=" + maxCount + ")");
        boolean result = true;
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);

            if (sp != null) {
                int failed_count = sp.getInt("init_failed_count", 0) + 1;
                Log.d(TAG, "[msg] failed_count=" + failed_count);
                if (failed_count >= maxCount) {
                    result = false;
                }
                EMEditer editor = sp.edit();
                if (editor != null) {
                    editor.putInt("init_failed_count", failed_count);
                    editor.putBoolean("init_failed", result);
                    editor.commit();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "A0001",
                    "[msg] setInitializationInputCount() SharedPreferencesManager error " + e.toString());
        }
        return result;
    }

    /**
     * Reads init_failed, which defaults to true when it was never written. It returns false only
     * when setInitializationInputCount stored false after reaching its limit, or when the store is
     * unavailable or throws.
     */
    public static boolean isInitialization() {
        Log.d(TAG, "[Called] isInitialization()");
        boolean result = false;
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);

            if (sp != null) {
                result = sp.getBoolean("init_failed",true);
            }
        } catch (Exception e) {
            Log.e(TAG, "A0002", "[Called] isInitialization() SharedPreferencesManager error " + e.toString());
        }
        return result;
    }

    /**
     * Runs first registration on a new thread. storeConfig loads the identity values first; then,
     * when push is enabled, the thread waits for the push ID request to end before loading every
     * setting. A missing or empty registration ID counts as a failure at once, without waiting.
     */
    public void execFirstAuthentication() {
        Log.d(TAG, "[Called] execFirstAuthentication");
        // Makes loadInfomation fetch send settings in place of the account check while
        // registration is in progress.
        certificate = true;
        Runnable r = new Runnable() {
            public void run() {
                boolean pushRequestError = false;
                EMAgentDialog pushInfoProgressDialog = new EMAgentDialog();
                pushInfoProgressDialog.showProgressDialog("", GET_PUSHINFO_MSG);
                try {
                    storeConfig();
                    if (PushUtil.isPush()) {
                        String registrationId = PushUtil.getRegistrationId();
                        if (registrationId == null || registrationId.length() == 0) {
                            pushRequestError = true;
                        } else {
                            int sleepTime = 500;
                            int waitTime = 20 * 1000 / sleepTime;
                            // The loop checks PushUtil.getPushIDRequestEnd and then sleeps 500 ms.
                            // It gives up on the pass with i = 40 (20*1000/500), after 41 sleeps,
                            // which is about 20.5 seconds.
                            for (int i = 0; i <= waitTime; i++) {
                                if (PushUtil.getPushIDRequestEnd()) {
                                    break;
                                }
                                Thread.sleep(sleepTime);
                                if (i >= waitTime) {
                                    pushRequestError = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "A0003", e.toString());
                    kaisaku.showDialog(6, "システムエラー", "アプリケーションを継続動作出来ないエラーが発生しました。", 2);
                } finally {
                    // The push progress dialog is removed whether or not storeConfig or the wait
                    // threw.
                    if (pushInfoProgressDialog != null) {
                        pushInfoProgressDialog.deleteProgressDialog();
                    }
                }
                // Settings are loaded only if push registration did not fail; otherwise the user
                // is told that push needs an app restart.
                if (!pushRequestError) {
                    loadFirstInfomation();
                } else {
                    kaisaku.showDialog(9, "エラー",
                            "Push情報の登録に失敗しました。Push通知を有効にするにはアプリの再起動が必要となります。", 1);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Loads every setting with the cancel button hidden and the finish dialog enabled. On success
     * it either opens screen-lock password setup, when the server enabled screen lock, or shows a
     * dialog saying registration succeeded and the app must be restarted.
     */
    public void loadFirstInfomation() {
        if (!loadInfomation(CANCEL_INVISIBLE)) {
            return;
        }
        if (isScreenLock) {
            // 画面ロックパスワード設定画面へ遷移。
            kaisaku.startScreenLockPasswordActivity();
        } else {
            kaisaku.showDialog(8, "登録成功",
                    "初回登録に成功しました。\nアプリを終了します。アプリ一覧から再度アプリを起動して下さい。", 1);
        }
    }

    /**
     * Ends first registration: clears the in-progress flag and commits authentication_end=true.
     * storeConfig reports that flag as a completed registration, and loadInfomation then stops
     * sending push info. A missing editor or any commit failure is rethrown as an EMException and
     * shown in an error dialog.
     */
    public void execPostFirstAuthentication() {
        Log.d(TAG, "[Called] execPostFirstAuthentication");
        try {
            certificate = false;
            try {
                EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
                EMEditer editor = sp.edit();
                if (editor == null) {
                    throw new EMException("system error: editor is null.");
                }
                editor.putBoolean("authentication_end", true);
                editor.commit();
            } catch (Exception e) {
                Log.e(TAG, "A0004", e.toString());
                throw new EMException("system error: editor is null.");
            }
        } catch (Exception e) {
            Log.e(TAG, "A0005", "[msg] " + e.toString());
            kaisaku.showDialog(6, "エラー", e.getMessage(), 2);
        }
    }

    /**
     * Refreshes settings through loadInfomation. On success it restarts the screen saver, when
     * screen lock is on, and the session timer from the lock info just loaded. On failure no timer
     * is touched and false is returned.
     */
    public boolean updateUserSetting(boolean isForced, boolean showFinishDialog)
            throws InterruptedException, PackageManager.NameNotFoundException, IOException {
        Log.d(TAG, "[Called] execAuthentication()");
        boolean result = false;
        if (loadInfomation(0, isForced, showFinishDialog)) {
            if (isScreenLock) {
                KaisakuBrowserActivity.initScreenSaver();
                kaisaku.startScreenSaver(currentLockinfo.getTime() * SECOND, currentLockinfo.getCount());
            }
            kaisaku.initSessionTimer();
            kaisaku.startSessionTimer(currentLockinfo.getSessionTime() * SECOND);
            result = true;
        }
        return result;
    }

    /**
     * Does nothing when screen lock is off. When it is on, currentLockinfo must already be loaded.
     */
    public void execScreenSaver() {
        if (isScreenLock) {
            KaisakuBrowserActivity.initScreenSaver();
            kaisaku.execScreenSaver(currentLockinfo.getTime() * SECOND, currentLockinfo.getCount());
        }
    }

    /**
     * Reinitialises and then starts the session timer. currentLockinfo must be non-null here;
     * startKaisakuBrowser checks this before starting the timer, but this method does not.
     */
    public void startSessionTimer() {
        kaisaku.initSessionTimer();
        kaisaku.startSessionTimer(currentLockinfo.getSessionTime() * SECOND);
    }

    /**
     * Normal launch after registration. It rebuilds every setting from local databases and
     * preferences, then opens the default page directly, or shows the screen saver first when
     * screen lock is on and the lock time has run out or a lock is pending. Finally it starts the
     * session timer, if lock info exists, and asks for notification permission.
     */
    public void startKaisakuBrowser() throws Exception {
        Log.d(TAG, "[Called] execPreAuthentication()");

        loadLocalFile();

        if (isScreenLock) {
            try {
                EMSharedPreference sp =
                        SharedPreferencesManager.getSharedPreferences(SP_NAME);
                EMSharedPreference.EMEditer edit = sp.edit();
                // appliForeGround is recorded before the lock-time check; a failure to write it is
                // only logged and does not stop the launch.
                edit.putBoolean("appliForeGround", true);
                edit.commit();
            } catch (Exception e) {
                Log.e(TAG,"CMAC0075",e.toString());
            }

            long wakeUpTime = System.currentTimeMillis();
           // The default page opens directly only when the wake-up time is still inside the lock
           // window and no lock is pending.
           if (!EMScreensaverTimerControler.isOverTime(wakeUpTime) && !EMScreensaverTimerControler.isScreenLock()) {
                int defaultPageId = getDefaultPage();
                kaisaku.startWebViewActivity(defaultPageId);
            } else {
                kaisaku.execScreenSaver(currentLockinfo.getTime() * SECOND, currentLockinfo.getCount());
            }
        } else {
            int defaultPageId = getDefaultPage();
            kaisaku.startWebViewActivity(defaultPageId);
        }
        if (currentLockinfo != null) {
            kaisaku.startSessionTimer(currentLockinfo.getSessionTime() * SECOND);
        }
        PermissionUtil.requestNotificationPermission(kaisaku);
    }
    /**
     * Raises the screen-lock flag before asking AccountLock, so the screen stays locked while a
     * lock request is sent. When the account is not locked, the flag is lowered again and false is
     * returned.
     */
    public boolean accountcheck() {
        Log.d(TAG, "[Called] accountcheck()");
        boolean result = true;
        EMScreensaverTimerControler.setScreenLock(true);

        AccountLock accountLock = new AccountLock();
        if(accountLock.isAccountLock()) {
            accountLock.requestAccountLock();
        } else {
            result = false;
        }

        if(!result) {
            EMScreensaverTimerControler.setScreenLock(false);
        }

        return result;
    }

    /**
     * Counts one failed authentication in network_failed_count and compares it with the allowed
     * count stored in e_na. Example: stored 1 and e_na 3 give 2, and 2 < 3, so 2 is saved and true
     * returned. Stored 2 gives 3, which is not below 3, so the lock request starts and false is
     * returned without saving. With e_na absent (0), the first failure locks. Callers show their
     * error only when true is returned.
     */
    public boolean checkAccountLock() {
        Log.d(TAG, "[Called] checkAccountLock()");
        boolean result = false;
        try {
            EMSharedPreference sp =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME);
            int failed_count = sp.getInt("network_failed_count",0);
            int allowed_times = sp.getInt("e_na",0);
            Log.d(TAG,"failedCount=="+failed_count);
            failed_count++;
            if ((failed_count) < allowed_times) {
                EMEditer e = sp.edit();
                Log.d(TAG,"e.putInt("+failed_count+")");
                e.putInt("network_failed_count",failed_count);
                e.commit();
                result = true;
            } else {
                accountLock();
            }

        } catch (Exception e) {
            Log.e(TAG,"A0006","[msg] checkAccountLock() error : " + e.toString());
        }

        return result;
    }

    /**
     * Sends the account-lock request on a new thread, so the caller continues at once and returns
     * false.
     */
    private void accountLock() {
        Log.d(TAG, "[Called] accountLock()");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                AccountLock accountLock = new AccountLock();
                accountLock.requestAccountLock();
            }
        };
        new Thread(r).start();
    }

    /**
     * Copies ci, ui, ep, both domains and the controller domain from the two stores into fields,
     * and configures RelayServerControler and EMAgentSettings with them, but only when the
     * identity store has initizlize set. Returns true when authentication_end is set, that is,
     * when first registration has finished. Any exception is logged and rethrown.
     */
    public boolean storeConfig() throws Exception {
        Log.d(TAG, "[Called] storeConfig()");
        try {
            EMSharedPreference sp =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME);
            EMSharedPreference sp_userInfo =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
            if (sp_userInfo != null && sp_userInfo.getBoolean("initizlize", false)) {
                this.ci = sp_userInfo.getString("ci", null);
                this.ui = sp_userInfo.getString("ui", null);
                this.relaydomain = sp.getString("relay", null);
                this.managerdomain = sp.getString("manager", null);
                String controllerDomain = sp_userInfo.getString("controller", null);
                boolean useAuthDialog = sp.getBoolean("e_afl", true);
                this.ep = sp_userInfo.getString("ep", null);
                String terminalID = this.terminalID;
                // On API 23 and above the terminal ID comes from TerminalID.getTID(); below that,
                // the value from setTerminalID is used. The local value goes to the relay
                // controller and the agent settings but is not written back to the terminalID
                // field, which checkAccount and the database helpers read.
                if (Build.VERSION.SDK_INT >= 23) {
                    terminalID = TerminalID.getTID();
                }
                Log.d(TAG, "[msg] storeConfig() ci=" + this.ci);
                Log.d(TAG, "[msg] storeConfig() ui=" + this.ui);
                Log.d(TAG, "[msg] storeConfig() terminalID=" + terminalID);
                Log.d(TAG, "[msg] storeConfig() relaydomain=" + this.relaydomain);
                Log.d(TAG, "[msg] storeConfig() managerdomain=" + this.managerdomain);
                RelayServerControler controler = RelayServerControler.getRelayServerControler();
                controler.initiraize(controllerDomain, ci, ui, terminalID, useAuthDialog);
                EMAgentSettings.setManagerDomainAndPort(this.managerdomain);
                EMAgentSettings.setRelayDomain(this.relaydomain);
                EMAgentSettings.setxKbUidValue(this.ui);
                EMAgentSettings.setxKbTidValue(terminalID);
                EMAgentSettings.setxKbCidValue(this.ci);
            }
            if (sp_userInfo.getBoolean("authentication_end", false)) {
                Log.d(TAG, "[msg] storeConfig() return true");
                return true;
            }
            Log.d(TAG, "[msg] storeConfig() return false");
        } catch (Exception e) {
            Log.e(TAG, "A0007", "[msg] SstoreConfig error : " + e.toString());
            throw e;
        }
        return false;
    }

    /**
     * Private shorthand for a refresh that is not forced and shows the finish dialog.
     */
    private boolean loadInfomation(int cancel_visible) {
        return loadInfomation(cancel_visible, false);
    }

    /**
     * Lists every category label that checkUserSetting can report, in the order it adds them.
     */
    public List<String> getAllDataName() {
        List<String> allDataName = new ArrayList<String>();
        allDataName.add(ENTRYPAGE_INFO_MSG_UPDATE);
        allDataName.add(ACCESS_INFO_MSG_UPDATE);
        allDataName.add(LOCK_INFO_MSG_UPDATE);
        allDataName.add(MENU_INFO_MSG_UPDATE);
        allDataName.add(APP_INFO_MSG_UPDATE);
        allDataName.add(EXT_PAGE_INFO_MSG_UPDATE);
        return allDataName;
    }


    /**
     * Public shorthand that always shows the finish dialog.
     */
    public boolean loadInfomation(int cancel_visible, boolean isForced) {
        return loadInfomation(cancel_visible, isForced, true);
    }

    /**
     * Refreshes server settings in a fixed order: authenticate (or only fetch send settings during
     * registration), back up files, then entry pages, access info, lock and option info and send
     * settings, and, when under_v0110_server is 0, the app and external-page allow lists and push
     * registration. A category is fetched when its stored version is null, isForced is set, or the
     * server reports a different version. Returns true only if every required category is present
     * and nothing was cancelled. Failure rolls back to the backups; success records the update
     * time. It is synchronized, so runs on one instance never overlap.
     */
    public synchronized boolean loadInfomation(int cancel_visible, boolean isForced, boolean showFinishDialog) {
        Log.d(TAG, "[msg] loadInfomation(cancel_visible=" + cancel_visible + ", isForced=" + isForced + ")");
        boolean result = false;
        isLoadInfomation = true;
        // Per-run state is reset here; the backups made below are what the finally block restores
        // from.
        isProgressDialogCanceled = false;
        isCurMVVersionUpdate = false;
        updateContentsID = null;
        try {
            synchronized (RelayServerControler.UpdateLock) {
                setProgressViewVisible(CANCEL_INVISIBLE);
            }
            updateMessage = new ArrayList<String>();
            client = new ConnectManagerServerClient(managerdomain);
            showProgressMessage(AUTHENTICATION_MSG, CANCEL_INVISIBLE);
            AuthenticationInfo authenticationInfo = null;
            // During registration there is no AuthenticationInfo, so the version tests below fetch
            // only what has no stored version or is forced, which on a fresh install is
            // everything.
            if (!certificate) {
                authenticationInfo = authentication(client);
            } else {
                authentication.getSendSetting(client);
            }

            // Backups are made only after authentication. If authentication throws, the finally
            // block's database and preference restore finds the null lists left by the previous
            // run's cleanup and changes nothing.
            backupAppliSettingData();

            // loadEntryPage only logs EMException and NullPointerException, so the currentEPList
            // check below is what detects a failed first load.
            authentication.loadEntryPage(client, cancel_visible, isForced);

            if (currentEPList != null) {
                if (isProgressDialogCanceled) {
                    return false;
                }
                // Example: stored access version 3 and server version 4 lead to a fetch. A null
                // server version leads to a fetch only if nothing is stored or the run is forced.
                if (currentAIVersion == null || isForced ||
                        (authenticationInfo != null &&
                                authenticationInfo.getAcessVersion() != null &&
                                !currentAIVersion.equals(authenticationInfo.getAcessVersion()))) {
                    changeProgressDialog(ACCESS_INFO_MSG, cancel_visible);
                    authentication.getAccessInfo(client);
                }
                // getAccessInfo lets only IOException through, so a null currentAccessinfo here
                // means no access info was ever loaded. The run then ends with a system error
                // dialog or callback 99, and finally rolls back.
                if (currentAccessinfo == null) {
                    Log.d(TAG, "[msg] currentAccessinfo == null");
                    if (showFinishDialog) {
                        EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 6, "システムエラー", "システムエラーが発生しました。", 2);
                        dialog.postShowDialog();
                    } else {
                        MenuManipulation.updateCallBack(99);
                    }
                    return result;
                }
                if (isProgressDialogCanceled) {
                    return result;
                }
                // Lock and option settings arrive in one response, so a change in either the lock
                // version or the menu version calls getLockInfo.
                if (currentSIVersion == null || isForced ||
                        (authenticationInfo != null &&
                                authenticationInfo.getLockVersion() != null &&
                                !currentSIVersion.equals(authenticationInfo.getLockVersion())) ||
                        currentMVVersion == null ||
                        (authenticationInfo != null &&
                                authenticationInfo.getMenuVersion() != null &&
                                !currentMVVersion.equals(authenticationInfo.getMenuVersion()))) {
                    changeProgressDialog(LOCK_INFO_MSG, cancel_visible);
                    authentication.getLockInfo(client, isForced);
                }
                if (currentLockinfo == null) {
                    Log.d(TAG, "[msg] currentLockinfo == null");
                    if (showFinishDialog) {
                        EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 6, "システムエラー", "システムエラーが発生しました。", 2);
                        dialog.postShowDialog();
                    } else {
                        MenuManipulation.updateCallBack(99);
                    }
                    return result;
                }
                if (isProgressDialogCanceled) {
                    return result;
                }
                // Send settings are fetched on every run, with no version check.
                authentication.getSendSetting(client);

                EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
                // The allow lists and push registration are handled only when under_v0110_server
                // is stored as 0; the default of 1 skips all of them.
                if (sp.getInt("under_v0110_server", 1) == 0) {
                    if (isProgressDialogCanceled) {
                        return result;
                    }
                    if (currentAPPVersion == null || isForced ||
                            (authenticationInfo != null &&
                                    authenticationInfo.getAppWhiteListVersion() != null &&
                                    !currentAPPVersion.equals(authenticationInfo.getAppWhiteListVersion()))) {
                        changeProgressDialog(APP_INFO_MSG, cancel_visible);
                        authentication.getAppWhiteList(client);
                    }
                    if (currentAppliInfo == null) {
                        Log.d(TAG, "[msg] currentAppliInfo == null");
                        if (showFinishDialog) {
                            EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 6, "システムエラー", "システムエラーが発生しました。", 2);
                            dialog.postShowDialog();
                        } else {
                            MenuManipulation.updateCallBack(99);
                        }
                        return result;
                    }
                    if (isProgressDialogCanceled) {
                        return result;
                    }
                    if (currentExtPageVersion == null || isForced ||
                            (authenticationInfo != null &&
                                    authenticationInfo.getExtPageWhiteListVersion() != null &&
                                    !currentExtPageVersion.equals(authenticationInfo.getExtPageWhiteListVersion()))) {
                        changeProgressDialog(EXT_PAGE_INFO_MSG, cancel_visible);
                        authentication.getExtPageWhiteList(client);
                    }
                    if (currentExtPageInfo == null) {
                        Log.d(TAG, "[msg] currentExtPageInfo == null");
                        if (showFinishDialog) {
                            EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 6, "システムエラー", "システムエラーが発生しました。", 2);
                            dialog.postShowDialog();
                        } else {
                            MenuManipulation.updateCallBack(99);
                        }
                        return result;
                    }

                    EMSharedPreference spUserInfo = SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
                    // Push info is sent here only before registration has been completed, and only
                    // when a non-empty new push ID exists. An AuthenticationException with status
                    // 6 is rethrown to the outer handler; other errors are only logged.
                    if(!spUserInfo.getBoolean("authentication_end", false )) {
                        try {
                            String id = PushUtil.getNewPushID();
                            if (id != null) {
                                if (id.length() != 0) {
                                    changeProgressDialog(SEND_PUSHINFO_MSG, cancel_visible);
                                    authentication.sendPushInfo();
                                }
                            }
                        } catch(AuthenticationException e) {
                            Log.e(TAG, "A0074", e.toString());
                            if(e.getStaus() == 6) {
                                throw e;
                            }
                        } catch(Exception e) {
                            Log.e(TAG,"A0075",e.toString());
                        }
                    }
                }

                // A changed menu version adds a notice that a restart is needed before the new
                // menu layout is shown.
                if(isCurMVVersionUpdate) {
                    updateMessage.add("\nメニューの表示レイアウトの変更を反映する場合は、アプリの再起動が必要です。");
                }
                // Success also requires that no cancel arrived. After a cancel, result stays
                // false, the server update-date call is skipped, and the finally block rolls back.
                if (!isProgressDialogCanceled) {
                    client.sendDataupdateDate(ci, ui);
                    result = true;
                }

            } else {
                Log.d(TAG, "[msg] currentEPList == null" );
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 6, "システムエラー", "システムエラーが発生しました。", 2);
                    dialog.postShowDialog();
                } else {
                    MenuManipulation.updateCallBack(99);
                }
                return result;
            }
        } catch (AuthenticationException e) {
            Log.e(TAG, "A0008", "[msg] catch " + e.toString());
            if (e.getStaus() == 6) {
                Runnable r = new Runnable() {
                    public void run() {
                        AccountLock accountLock = new AccountLock();
                        accountLock.showAccountLockMessage();
                    }
                };
                new Thread(r).start();
                result = false;
            } else if (e.getStaus() == 7) {
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "認証エラー",
                            "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
                    dialog.postShowDialog();
                } else {
                    MenuManipulation.updateCallBack(6);
                }
                result = false;
            } else if (e.getStaus() == 15) {
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "認証エラー",
                            "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
                    dialog.postShowDialog();
                } else {
                    MenuManipulation.updateCallBack(7);
                }
                result = false;
            } else if (e.getStaus() == 5) {
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "システムエラー",
                            "接続でエラーが発生しました。\nメニューから接続更新を行ったあと、再度アクセスしてください。", 2);
                    dialog.postShowDialog();
                } else {
                    MenuManipulation.updateCallBack(99);
                }
                result = false;
            } else if (e.getStaus() == 8) {
                // With showFinishDialog true, status 8 shows nothing, and result is already false
                // from its initial value.
                if (!showFinishDialog) {
                    MenuManipulation.updateCallBack(99);
                }
            } else if (e.getStaus() == 19) {
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "サーバエラー",
                            "Push情報の登録に失敗しました。\nサーバでエラーが発生またはサーバメンテナンス中の可能性があります。" +
                                    "管理者に問い合わせてください。", 2);
                    dialog.postShowDialog();
                }
                result = false;
            } else {
                // Only while checkAccountLock still allows attempts is the error reported; status
                // 11 maps to callback 3, other statuses to 99.
                if(checkAccountLock()) {
                    if (showFinishDialog) {
                        EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "認証エラー", e.getMessage(), 2);
                        dialog.postShowDialog();
                    } else {
                        if (e.getStaus() == 11) {
                            MenuManipulation.updateCallBack(3);
                        } else {
                            MenuManipulation.updateCallBack(99);
                        }
                    }
                }
                result = false;
            }
        } catch (TerminalIDException e) {
            Log.e(TAG, "A0009", "[msg] catch " + e.toString());
            if (showFinishDialog) {
                EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "読み込みエラー", e.getMessage(), 2);
                dialog.postShowDialog();
            } else {
                MenuManipulation.updateCallBack(99);
            }
        } catch (IOException e) {
            Log.e(TAG, "A0010", e.toString());
            if (!isProgressDialogCanceled) {
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "エラー", "サーバでエラーが発生しました。管理者に問い合わせてください。", 2);
                    dialog.postShowDialog();
                } else {
                    MenuManipulation.updateCallBack(99);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "A0011", e.toString());
            if (showFinishDialog) {
                EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "エラー", e.toString(), 2);
                dialog.postShowDialog();
            } else {
                MenuManipulation.updateCallBack(99);
            }
        } finally {
            Log.d(TAG, "[msg] onStart finish.");
            try {
                // On success the collected names are joined with newlines, for example ["A", "B"]
                // becomes "A\nB", and shown in one dialog unless nothing changed. Without the
                // dialog the menu gets callback 0. Either way the update and check times are
                // saved.
                if (result) {
                    if(showFinishDialog) {
                        String message = "";
                        for (int count = 0; count < updateMessage.size(); count++) {
                            message += updateMessage.get(count);
                            if (count < updateMessage.size() - 1) {
                                message += "\n";
                            }
                        }
                        if (message != null && message.length() > 0)  {
                            EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "更新", message, 1);
                            dialog.postShowDialog();
                        }
                    } else {
                        MenuManipulation.updateCallBack(0);
                    }
                    setUpdateUserSettingTime();
                } else {
                    changeProgressDialog(CHANGE_STOP_UPDATE_MSG, CANCEL_INVISIBLE);
                    restoreOfflineContents();
                    restoreAppliSettingData();
                    loadLocalFile();
                    if(isProgressDialogCanceled) {
                        MenuManipulation.updateCallBack(90);
                    }
                }
                // Backups are deleted on both the success and the failure path, so any later
                // restore has nothing to copy.
                deleteBackupOfflineContents();
                deleteBackupAppliSettingData();
            } catch (Exception e) {
                Log.e(TAG, "A0063", e.toString());
            } finally {
                // The nested finally removes the progress dialog even if the restore or the reload
                // throws.
                deleteProgressMessage();
            }
        }
        isLoadInfomation = false;
        return result;
    }

    /**
     * Undoes content changes from a failed refresh. Each folder that deleteOldContents moved into
     * OfflineContentsBackup is moved back, replacing any folder of the same name, and the folders
     * of pages that were new in this refresh are then deleted.
     */
    private void restoreOfflineContents() {
        File backupDir = new File(currentActivity.getFilesDir(), "OfflineContentsBackup");
        File[] backupList = backupDir.listFiles();
        if (backupList != null) {
            for (File backupContents : backupList) {
                String ContentsName = backupContents.getName();
                File offlineContents = new File(currentActivity.getFilesDir(), ContentsName);
                if (offlineContents.exists()) {
                    deleteDirectory(offlineContents);
                }
                // A failed move is only logged; the backup folder then stays until
                // deleteBackupOfflineContents removes it.
                if (!backupContents.renameTo(offlineContents)) {
                    Log.e(TAG, "A0064", "backupContents rename error");
                }
            }
        }
        // 新規に追加されたコンテンツは削除する
        if (updateContentsID != null) {
            for (String updateID : updateContentsID) {
                File offlineContents = new File(currentActivity.getFilesDir(), updateID);
                if (offlineContents.exists()) {
                    deleteDirectory(offlineContents);
                }
            }
        }
    }

    /**
     * Removes the whole OfflineContentsBackup directory; after this, restoreOfflineContents can no
     * longer put removed pages back.
     */
    public void deleteBackupOfflineContents() {
        // バックアップデータ削除
        File backupDir = new File(currentActivity.getFilesDir(), "OfflineContentsBackup");
        if (backupDir.exists()) {
            deleteDirectory(backupDir);
        }
    }

    /**
     * Databases first, then the shared_prefs files; restoreAppliSettingData and
     * deleteBackupAppliSettingData act on the same two sets.
     */
    private void backupAppliSettingData() {
        backupAppSettingDB();
        backupAppSettingSP();
    }

    private void restoreAppliSettingData() {
        restoreAppSettingDB();
        restoreAppSettingSP();
    }

    public void deleteBackupAppliSettingData() {
        deleteBackupAppSettingDB();
        deleteBackupAppSettingSP();
    }


    /**
     * Shorthand that shows dialogs on error.
     */
    public ArrayList<String> checkUserSetting(AuthenticationInfo info, boolean isShowPrgress) {
        return checkUserSetting(info, isShowPrgress, true);
    }

    /**
     * Reports which setting categories have a newer version on the server, without downloading
     * them, and returns their labels. An empty list means everything is current and records the
     * check time; null means the check failed and an error dialog or callback was issued. It uses
     * the AuthenticationInfo passed in, and authenticates itself only when that is null.
     */
    public synchronized ArrayList<String> checkUserSetting(AuthenticationInfo info, boolean isShowPrgress, boolean showFinishDialog) {
        Log.d(TAG, "[msg] checkUserSetting()");
        ArrayList<String> result = new ArrayList<String>();
        try {
            synchronized (RelayServerControler.UpdateLock) {
                setProgressViewVisible(CANCEL_INVISIBLE);
            }
            client = new ConnectManagerServerClient(managerdomain);

            if (isShowPrgress) {
                showProgressMessage(CHECK_USER_SETTING_MSG, CANCEL_INVISIBLE);
            }
            AuthenticationInfo authenticationInfo;
            if (info != null) {
                authenticationInfo = info;
            } else {
                authenticationInfo = authentication(client);
            }
            if (isShowPrgress) {
                changeProgressDialog(ENTRYPAGE_INFO_MSG, CANCEL_INVISIBLE);
            }
            // Entry pages count as changed when the list version differs or when
            // checkEntryPageVersion, which fetches the list from the server, finds a page whose
            // version went up.
            if ((authenticationInfo != null &&
                    authenticationInfo.getEplVersion() != null &&
                    !currentEPLVersion.equals(authenticationInfo.getEplVersion())) ||
                    authentication.checkEntryPageVersion(client)) {
                result.add(ENTRYPAGE_INFO_MSG_UPDATE);
            }

            if (currentAIVersion == null ||
                    (authenticationInfo != null &&
                            authenticationInfo.getAcessVersion() != null &&
                            !currentAIVersion.equals(authenticationInfo.getAcessVersion()))) {
                result.add(ACCESS_INFO_MSG_UPDATE);
            }

            if (currentSIVersion == null ||
                    (authenticationInfo != null &&
                            authenticationInfo.getLockVersion() != null &&
                            !currentSIVersion.equals(authenticationInfo.getLockVersion()))) {
                result.add(LOCK_INFO_MSG_UPDATE);
            }

            if (currentMVVersion == null ||
                    (authenticationInfo != null &&
                            authenticationInfo.getMenuVersion() != null &&
                            !currentMVVersion.equals(authenticationInfo.getMenuVersion()))) {
                result.add(MENU_INFO_MSG_UPDATE);
            }

            // As in loadInfomation, the allow lists are checked only when under_v0110_server is
            // stored as 0.
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            int isOldServer = sp.getInt("under_v0110_server", 1);
            if (isOldServer == 0) {
                if (currentAPPVersion == null ||
                        (authenticationInfo != null &&
                                authenticationInfo.getAppWhiteListVersion() != null &&
                                !currentAPPVersion.equals(authenticationInfo.getAppWhiteListVersion()))) {
                    result.add(APP_INFO_MSG_UPDATE);
                }

                if (currentExtPageVersion == null ||
                        (authenticationInfo != null &&
                                authenticationInfo.getExtPageWhiteListVersion() != null &&
                                !currentExtPageVersion.equals(authenticationInfo.getExtPageWhiteListVersion()))) {
                    result.add(EXT_PAGE_INFO_MSG_UPDATE);
                }
            }
            // Only a fully up-to-date result stamps checkUserInfoDate.
            if(result.isEmpty()) {
                setCheckUserInfoDate();
            }
        } catch (AuthenticationException e) {
            Log.e(TAG, "A0012", "[msg] catch " + e.toString());
            result = null;
            if (e.getStaus() == 6) {
                Runnable r = new Runnable() {
                    public void run() {
                        AccountLock accountLock = new AccountLock();
                        accountLock.showAccountLockMessage();
                    }
                };
                new Thread(r).start();
                return result;
            } else if (e.getStaus() == 7) {
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "認証エラー",
                            "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
                    dialog.postShowDialog();
                } else {
                    MenuManipulation.updateCallBack(6);
                }
                return result;
            } else if (e.getStaus() == 15) {
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "認証エラー",
                            "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
                    dialog.postShowDialog();
                } else {
                    MenuManipulation.updateCallBack(7);
                }
                return result;
            } else if (e.getStaus() == 3) {
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "認証エラー", e.getMessage(), 2);
                    dialog.postShowDialog();
                } else {
                    MenuManipulation.updateCallBack(99);
                }
                return result;
            } else if (e.getStaus() == 5) {
                if (showFinishDialog) {
                    EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "エラー", "データ更新確認に失敗しました。", 2);
                    dialog.postShowDialog();
                } else {
                    MenuManipulation.updateCallBack(99);
                }
                return result;
            } else if (e.getStaus() == 8) {
                if (!showFinishDialog) {
                    MenuManipulation.updateCallBack(99);
                }
                return result;
            } else {
                if(checkAccountLock()) {
                    if (showFinishDialog) {
                        EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "認証エラー", e.getMessage(), 2);
                        dialog.postShowDialog();
                    } else {
                        if (e.getStaus() == 11) {
                            MenuManipulation.updateCallBack(3);
                        } else {
                            MenuManipulation.updateCallBack(99);
                        }
                    }
                }
                return result;
            }
        } catch (TerminalIDException e) {
            Log.e(TAG, "A0013", "[msg] catch " + e.toString());
            result = null;
            if (showFinishDialog) {
                EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "読み込みエラー", e.getMessage(), 2);
                dialog.postShowDialog();
            } else {
                MenuManipulation.updateCallBack(99);
            }
            return result;
        } catch (IOException e) {
            Log.e(TAG, "A0014", e.toString());
            result = null;
            if (showFinishDialog) {
                EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "エラー", "サーバでエラーが発生しました。管理者に問い合わせてください。", 2);
                dialog.postShowDialog();
            } else {
                MenuManipulation.updateCallBack(99);
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "A0015", e.toString());
            result = null;
            if (showFinishDialog) {
                EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "エラー", e.toString(), 2);
                dialog.postShowDialog();
            } else {
                MenuManipulation.updateCallBack(99);
            }
            return result;
        } finally {
            Log.d(TAG, "[msg] checkUserSetting.");
            if (isShowPrgress) {
                deleteProgressMessage();
            }
        }
        return result;
    }

    /**
     * Sends the password change for the stored ci and the given ui through a new manager client
     * and returns the server's result code. The progress dialog is removed even if the request
     * throws.
     */
    public int changePassword(String ui, String bp, String ap) throws IOException, EMException {
        Log.d(TAG, "[msg] changePassword(ui=" + ui + ")");
        showProgressMessage(CHANGE_PASSWORD_MSG, CANCEL_INVISIBLE);
        try {
            client = new ConnectManagerServerClient(managerdomain);
            return client.changePassword(this.ci, ui, bp, ap);
        } finally {

            deleteProgressMessage();
        }
    }

    /**
     * Shows a new spinner dialog on the handler's thread by way of a short-lived worker thread.
     * The counter is raised before posting and lowered once the dialog is showing, and
     * isStartProgress stays true until then so that changeProgressDialog waits for the dialog to
     * exist.
     */
    private void showProgressMessage(final String message, final int cancel_visible) {
        Log.d(TAG, "[msg] showProgressMessage(message=" + message + ", cancel_visible=" + cancel_visible + ")");
        showProgressNum++;
        synchronized (progress) {
            isStartProgress = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            progressDialog = new ProgressDialog(currentActivity);
                            progressDialog.setMessage(message);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // Back key and outside touches cannot cancel the dialog. The only way
                            // to cancel is the negative button, whose dialog.cancel() runs the
                            // cancel listener below.
                            progressDialog.setCancelable(false);
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Log.d(TAG, "[msg] onCancel");
                                    // Cancelling disconnects the current client so that a blocking
                                    // request ends, and sets the flag loadInfomation checks
                                    // between steps. With no client, nothing is flagged.
                                    if (client != null) {
                                        isProgressDialogCanceled = true;
                                        client.disconnect();
                                    } else {
                                        Log.d(TAG, "[msg] client = null");
                                    }
                                }
                            });
                            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            progressDialog.show();
                            Log.d(TAG, "[msg] progressDialog.show()");
                            // The button is reachable only after show(), so its visibility is set
                            // afterwards; CANCEL_INVISIBLE hides it.
                            progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(cancel_visible);
                            isStartProgress = false;
                            showProgressNum--;
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Dismisses progressDialog whenever any message arrives. It is built with the no-argument
     * Handler constructor, so it runs on the looper of the thread that constructs this object.
     */
    private final Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "[msg] handleMessage(msg=" + msg + ")");
            progressDialog.dismiss();
        }
    };

    /**
     * Waits in 100 ms steps until no show or change is pending, so that the dismiss is not queued
     * ahead of a later show and left undone. It then sends the dismiss message and resets the
     * counter. An interrupt ends the wait early.
     */
    private void deleteProgressMessage() {
        Log.d(TAG, "[Called] deleteProgressMessage()");
        while (showProgressNum > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e(TAG, "A0016", e.toString());
                break;
            }
        }
        synchronized (progress) {
            Log.d(TAG, "[msg] deleteProgressMessage()");
            progressDialogHandler.sendEmptyMessage(0);
            showProgressNum = 0;
        }
    }

    /**
     * Updates the message and cancel button of the current dialog from a worker thread, after
     * waiting while a show is starting. If no dialog is showing, it shows a new one instead. The
     * counter is raised before the thread starts, so deleteProgressMessage waits for this update
     * too.
     */
    private void changeProgressDialog(final String message, final int cancel_visible) {
        Log.d(TAG, "[msg] changeProgressDialog(message=" + message + ", cancel_visible=" + cancel_visible + ")");
        showProgressNum++;
        synchronized (progress) {
            new Thread(new Runnable() {
                public void run() {
                    while (isStartProgress) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "A0017", e.toString());
                            break;
                        }
                    }
                    // When the earlier dialog was already dismissed, a new dialog is shown rather
                    // than updating one that is no longer visible.
                    if (!progressDialog.isShowing()) {
                        showProgressMessage(message, cancel_visible);
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                progressDialog.setMessage(message);
                                progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(cancel_visible);
                            }
                        });
                    }
                    showProgressNum--;
                }
            }).start();
        }
    }

    /**
     * Sets the visibility of the main progress view on the UI thread through the handler; the
     * worker thread only posts the change.
     */
    private void setProgressViewVisible(final int visible) {
        Log.d(TAG, "[msg] setProgressViewVisible(visible=" + visible + ")");
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        kaisaku.findViewById(R.id.mainprogressview).setVisibility(visible);
                    }
                });
            }
        }).start();
    }

    /**
     * Wraps checkAccount and turns a null answer into a plain Exception, which loadInfomation and
     * checkUserSetting report through their generic catch blocks.
     */
    private AuthenticationInfo authentication(ConnectManagerServerClient client) throws Exception {
        Log.d(TAG, "[msg] authentication(client=" + client + ")");
        AuthenticationInfo info = checkAccount(client);
        if (info == null) {
            throw new Exception("system error: AuthenticationInfo is null.");
        }
        return info;
    }


    /**
     * Uses the terminalID field, not the value storeConfig reads from TerminalID, so setTerminalID
     * must have supplied it.
     */
    private AuthenticationInfo checkAccount(ConnectManagerServerClient client) throws IOException, EMException {
        Log.d(TAG, "[Called] checkAccount(client=" + client + ")");
        AuthenticationInfo info = client.checkAccount(this.ci, this.ui, this.terminalID);
        return info;
    }

    /**
     * Rebuilds all in-memory settings from local storage: entry pages and their file lists, access
     * info, the lock, option, app-list and media values from preferences, send settings from their
     * database and preferences, and external-page info. A part whose database file is absent is
     * skipped. Exceptions in the preference, send-setting and external-page parts are logged and
     * the remaining parts still load.
     */
    private void loadLocalFile() {
        Log.d(TAG, "[Called] loadLocalFile()");

        if (existDBFile("entryPage.db")) {
            getEntryPageLocalData();
            if (currentEPList != null) {
                if (existDBFile("entryPageContents.db")) {
                    getEntryPageContentsLocalData(currentEPList);

                    // The agent receives entry-page paths only when the contents database exists
                    // as well.
                    EMAgentSettings.setEntryPage(setEntryPageContents(currentEPList));
                }
            }
        }

        if (existDBFile("AccessInfo.db")) {
            getAccessInfoLocalData();
            EMAgentSettings.setAccessInfo(currentAccessinfo);
        }

        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            if (sp != null) {
                getLockInfoLocalData(sp);
                getOptionSettingLocalData(sp);
                getApplicallWhitelistLocalData(sp);
                getMediaEncrypt(sp);
            }
        } catch (Exception e) {
            Log.e(TAG, "A0018", "[msg] loadLocalFile error : " + e.toString());
        }

        SendSettingInfo settinginfo = new SendSettingInfo();
        try {
            if (existDBFile("SendSettingInfo.db")) {
                getSendSettingInfoLocalData(settinginfo);
            }

            // The raw setting string from preferences is added to the SendSettingInfo object that
            // already holds the URL rows from the database.
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            String info = null;
            info = sp.getString("send_setting_info", null);
            settinginfo.setSettingInfo(info);
            EMAgentSettings.setSendSettingInfo(settinginfo);
        } catch (Exception e) {
            Log.e(TAG, "A0019", "[msg] SendSetting error : " + e.toString());
        }

        try {
            if (existDBFile("ExtPageInfo.db")) {
                getExtPageInfoLocalData();
                EMAgentSettings.setExtPageInfo(currentExtPageInfo);
            } else {
                // With no ExtPageInfo.db, the version becomes "unknown" rather than null, so
                // loadInfomation's null test no longer triggers a fetch of this category.
                currentExtPageVersion = "unknown";
            }
        } catch (Exception e) {
            Log.e(TAG, "A0019", "[msg] ExtPageInfo error : " + e.toString());
        }
    }

    /**
     * Stores the default page as a position in the entry-page list, since checkDefaultPage passes
     * its loop index, not a page ID.
     */
    public void setDefaultPage(int id) {
        Log.d(TAG, "[Called] setDefoultPage(id=" + id + ")");
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            EMEditer editor = sp.edit();
            if (editor != null) {
                editor.putInt("default_Id", id);
                editor.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "A0020", "[msg] setDefaultPage error : " + e.toString());
        }
    }

    /**
     * Returns -1 when default_Id was never written, and 0 when the store is unavailable or throws.
     */
    public int getDefaultPage() {
        Log.d(TAG, "[Called] getDefoultPage()");
        int defaultId = 0;
        try {
            EMSharedPreference sp =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME);
            if (sp != null) {
                defaultId = sp.getInt("default_Id", -1);
            }
        } catch (Exception e) {
            Log.e(TAG, "A0021", "[msg] getDefaultPage error : " + e.toString());
        }
        Log.d(TAG, "[msg] defaultId:" + defaultId);
        return defaultId;
    }

    /**
     * Fetches the entry-page list, records which IDs are new, and lets updateEntryPage download
     * changed pages. When anything changed, it rewrites both entry-page databases, moves the
     * folders of removed pages aside, and makes the new list current. Example: current [a, b] and
     * server [b, c] give updateContentsID [c], and a's folder goes to the backup directory.
     * IOException propagates; EMException and NullPointerException are only logged, and
     * currentEPList keeps its old value.
     */
    public void loadEntryPage(ConnectManagerServerClient client, int cancel_visible, boolean isForced) throws Exception {
        Log.d(TAG, "[Called] loadEntryPage()");

        changeProgressDialog(ENTRYPAGE_INFO_MSG, cancel_visible);
        try {
            EntryPageList updateEPList = client.getEntryUrlList(this.ci, this.ui);

            updateContentsID = new ArrayList<String>();
            if (updateEPList != null) {
                for (String updateID : updateEPList.getEntryPageList()) {
                    updateContentsID.add(updateID);
                }

                // 現在の一覧に既に存在するIDはupdateContentsIDから省いていく
                if (currentEPList != null) {
                    // Removing the IDs that already exist leaves only the new ones, which are the
                    // folders restoreOfflineContents deletes on rollback.
                    for (String existsID : currentEPList.getEntryPageList()) {
                        if (updateContentsID.contains(existsID)) {
                            updateContentsID.remove(existsID);
                        }
                    }
                }
            }

            if (!isProgressDialogCanceled) {
                // After a cancel, nothing is downloaded or written, and the step ends without
                // error.
                boolean isUpdate = updateEntryPage(client, updateEPList, cancel_visible, isForced);
                if (isUpdate) {
                    updateEntryPageDB(updateEPList, updateEPList.getVersion());

                    updateEntryPageContentsDB(updateEPList);
                    String[] current_arr = null;
                    String[] update_arr = null;
                    if (currentEPList != null) {
                        current_arr = currentEPList.getEntryPageList();
                    }
                    if (updateEPList != null) {
                        update_arr = updateEPList.getEntryPageList();
                    }
                    // currentEPList is replaced only after this call has compared the old and new
                    // ID lists.
                    deleteOldContents(current_arr, update_arr);

                    // A changed list is reported to the user only when an earlier version existed.
                    if (currentEPLVersion != null) updateMessage.add("ページ情報");
                    currentEPList = updateEPList;
                    currentEPLVersion = updateEPList.getVersion();
                    EMAgentSettings.setEntryPage(setEntryPageContents(currentEPList));
                    // Resetting to -1 first means that a list with no visible default page leaves
                    // default_Id at -1.
                    this.setDefaultPage(-1);
                    this.checkDefaultPage();
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "A0022", "[msg] IOException e=" + e.toString());
            throw e;
        } catch (EMException e) {
            Log.e(TAG, "A0023", "[msg] EMException e=" + e.toString());
        } catch (NullPointerException e) {
            Log.e(TAG, "A0024", "[msg] NullPointerException e=" + e.toString());
        }
    }

    /**
     * Returns true as soon as one page in the server list has a higher version than the local
     * copy; when no local list exists, the first page in a non-empty server list counts. It
     * returns false when nothing changed or when the list could not be read, since EMException and
     * NullPointerException are only logged. IOException propagates.
     */
    public boolean checkEntryPageVersion(ConnectManagerServerClient client) throws Exception {
        Log.d(TAG, "[Called] checkEntryPageVersion()");


        try {
            EntryPageList updateEPList = client.getEntryUrlList(this.ci, this.ui);
            String list[] = updateEPList.getEntryPageList();
            for (int i = 0; i < list.length; i++) {
                EntryPageInfo info = updateEPList.getEntryPageInfo(list[i]);
                if (currentEPList == null || currentEPList.checkVersionUp(info)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "A0025", "[msg] IOException e=" + e.toString());
            throw e;
        } catch (EMException e) {
            Log.e(TAG, "A0026", "[msg] EMException e=" + e.toString());
        } catch (NullPointerException e) {
            Log.e(TAG, "A0027", "[msg] NullPointerException e=" + e.toString());
        }
        return false;
    }

    /**
     * Stores the index of the first page whose visible and default flags are both "1". Example: [x
     * hidden and default, y visible and default] stores 1. If no page matches, the earlier value
     * is kept.
     */
    private void checkDefaultPage() {
        Log.d(TAG, "[Called] checkDefaultPage()");
        String[] IDList = currentEPList.getEntryPageList();
        int entryPageList_len = currentEPList.count();
        for (int count = 0; count < entryPageList_len; count++) {
            EntryPageInfo info = currentEPList.getEntryPageInfo(IDList[count]);
            if (info.getVisible().equals("1") && info.getDefaultFlg().equals("1")) {
                this.setDefaultPage(count);
                break;
            }
        }
    }

    /**
     * Downloads the full info for pages that are new or whose version went up, or for every page
     * when nothing is loaded or isForced is set, and merges it into updateEPList. Unchanged pages
     * reuse the local info but take the server's default and visible flags. Returns true if the
     * list version differs or any page was downloaded.
     */
    private boolean updateEntryPage(ConnectManagerServerClient client, EntryPageList updateEPList, int cancel_visible, boolean isForced) throws IOException, EMException {
        Log.d(TAG, "[Called] updateEntryPage(client=" + client + ", updateEPList=" + updateEPList + ", cancel_visible" + cancel_visible + ")");

        /*
         * 更新判定
         */
        boolean isUpdate = false;
        boolean updataAll = false;

        if (updateEPList == null) {
            throw new AuthenticationException(null, 5);
        }

        // With no local list, each page must be downloaded, since currentEPList.checkVersionUp
        // cannot be called.
        if (currentEPList == null || isForced) {
            updataAll = true;
        }

        if (currentEPLVersion == null || isForced || !updateEPList.getVersion().equals(currentEPLVersion)) {
            Log.d(TAG, "[msg] currentEPLVersion        :" + currentEPLVersion);
            Log.d(TAG, "[msg] updateEPList.getVersion():" + updateEPList.getVersion());
            isUpdate = true;
        }

        String list[] = updateEPList.getEntryPageList();
        changeProgressDialog(PAGE_INFO_MSG, cancel_visible);
        for (int i = 0; i < list.length; i++) {
            EntryPageInfo info = updateEPList.getEntryPageInfo(list[i]);
            if (updataAll || currentEPList.checkVersionUp(info)) {
                EntryPageInfo updateinfo = client.getPageInfo(kaisaku, info, this.ci);
                Log.d(TAG, "client.getPageInfo(info)=" + updateinfo);
                if (updateinfo == null) {
                    Log.e(TAG, "A0052", "[msg] getPageInfo() return value = null");
                    throw new IOException();
                }
                // On the very first load a page without a version is rejected with status 5, which
                // loadInfomation reports as a connection error.
                if (currentEPLVersion == null && updateinfo.getVersion().length() <= 0) {
                    throw new AuthenticationException(null, 5);
                }
                updateEPList.update(updateinfo);
                isUpdate = true;
            } else {
                // Copying the flags onto the local info lets a server change to visibility or the
                // default page take effect without downloading the page again.
                EntryPageInfo current = currentEPList.getEntryPageInfo(info.getId());
                current.setDefaultFlg(info.getDefaultFlg());
                current.setVisible(info.getVisible());
                updateEPList.update(current);
            }
        }
        return isUpdate;
    }

    /**
     * Fetches the access rules, writes them to AccessInfo.db, and then updates the field and the
     * agent settings. Only IOException propagates; on any other failure currentAccessinfo keeps
     * its earlier value, and loadInfomation checks it for null.
     */
    public void getAccessInfo(ConnectManagerServerClient client) throws Exception {
        Log.d(TAG, "[Called] getAccessInfo(client=" + client + ")");

        try {
            AccessInfo accessinfo = client.getAccessInfo(this.ci, this.ui);
            AccessInfo.AllowedDomain[] domains = accessinfo.getAllowedDomain();
            for (int i = 0; i < domains.length; i++) {
                Log.d(TAG, "[msg] AllowedDomain:" + domains[i].domain + ":" + domains[i].port);
            }
            String urls[] = accessinfo.getAllowedURL();
            for (int i = 0; i < urls.length; i++) {
                Log.d(TAG, "[msg] AllowedUrl:" + urls[i]);
            }
            updateAccessInfoDB(accessinfo);

            // The change is announced only when an access version was already stored.
            if (currentAIVersion != null) updateMessage.add(ACCESS_INFO_MSG_UPDATE);
            currentAccessinfo = accessinfo;
            currentAIVersion = accessinfo.getVersion();
            EMAgentSettings.setAccessInfo(currentAccessinfo);
        } catch (IOException e) {
            Log.e(TAG, "A0028", "[msg] IOException e=" + e.toString());
            throw e;
        } catch (NullPointerException e) {
            Log.e(TAG, "A0029", "[msg] NullPointerException e=" + e.toString());
        } catch (AuthenticationException e) {
            Log.e(TAG, "A0030", "[msg] AuthenticationException e=" + e.toString());
        } catch (EMException e) {
            Log.e(TAG, "A0031", "[msg] EMException e=" + e.toString());
        }
    }

    /**
     * Fetches lock and option settings in one response, queues user messages for changed lock or
     * menu versions, saves every value to preferences, and then makes the response current. A null
     * response leaves the earlier values in place. IOException propagates; other errors are
     * swallowed.
     */
    public void getLockInfo(ConnectManagerServerClient client, boolean isForced) throws Exception {
        Log.d(TAG, "[Called] getAccessInfo(client=" + client + ", isForced" + isForced + ")");

        try {
            LockInfo lockInfo = client.getLockInfo(this.ci, this.ui);
            if (lockInfo != null) {
                Log.d(TAG, "[msg] Lockinfo:" + lockInfo.getVersion() + ", " + lockInfo.getCount() + "," + lockInfo.getTime());

                // The screen-lock on or off choice is taken from the server only the first time;
                // later refreshes keep the stored choice.
                if (currentSIVersion == null) {
                    isScreenLock = lockInfo.isScreenLock();
                }

                // A negative count or time is replaced by the defaults only when an earlier lock
                // version existed and it changed or the run is forced; on a first fetch the server
                // values are stored as they are.
                if (currentSIVersion != null &&
                        (!currentSIVersion.equals(lockInfo.getVersion()) || isForced)) {
                    updateMessage.add(LOCK_INFO_MSG_UPDATE);
                    if (lockInfo.getCount() < 0 || lockInfo.getTime() < 0) {
                        lockInfo.setCount(SCREEN_LOCK_COUNT);
                        lockInfo.setTime(SCREEN_LOCK_TIME);
                    }
                }

                if (currentMVVersion != null &&
                        (!currentMVVersion.equals(lockInfo.getVs()) || isForced)) {
                    isCurMVVersionUpdate = true;
                    updateMessage.add(MENU_INFO_MSG_UPDATE);
                }

                try {
                    // These keys are read back by getLockInfoLocalData, getOptionSettingLocalData,
                    // getMediaEncrypt and checkAccountLock, so renaming one here needs the same
                    // change there.
                    EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
                    EMEditer editor = sp.edit();
                    if (editor != null) {
                        editor.putString("e_sv", lockInfo.getVersion());
                        editor.putInt("e_sc", lockInfo.getCount());
                        editor.putInt("e_st", lockInfo.getTime());
                        editor.putInt("e_na", lockInfo.getAuthenticationCount());
                        editor.putInt("e_sa", lockInfo.getSessionTime());
                        editor.putBoolean("isScreenLock", this.isScreenLock);
                        editor.putString("e_mv", lockInfo.getVs());
                        editor.putInt("e_pl", lockInfo.getPl());
                        editor.putInt("e_ms", lockInfo.getMs());
                        editor.putInt("e_kt", lockInfo.getKt());
                        editor.putInt("e_hm", lockInfo.getHm());
                        editor.putInt("e_mlt", lockInfo.getMw());
                        editor.putInt("isVisiblePrintMenu", lockInfo.getPrint());
                        int me = lockInfo.getMe();
                        editor.putInt("isMediaEncrypt", me);
                        // Media encryption takes effect at once, as well as being stored for the
                        // next launch.
                        MediaManagerUtil.setMediaEncrypt(me);
                        editor.putInt("e_cr", lockInfo.getCr());
                        editor.commit();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "A0032", "[msg] getLockInfo error : " + e.toString());
                }
                currentLockinfo = lockInfo;
                currentSIVersion = lockInfo.getVersion();
                currentMVVersion = lockInfo.getVs();
            } else {
                Log.d(TAG, "[msg] Lockinfo = null");
            }
        } catch (IOException e) {
            Log.e(TAG, "A0033", "[msg] IOException e=" + e.toString());
            throw e;
        } catch (NullPointerException e) {
            Log.e(TAG, "A0034", "[msg] NullPointerException e=" + e.toString());
        } catch (AuthenticationException e) {
        } catch (EMException e) {
            Log.e(TAG, "A0036", "[msg] EMException e=" + e.toString());
        }
    }

    /**
     * Keeps send settings in two places: URL rows in SendSettingInfo.db and the raw setting string
     * in preferences. loadLocalFile reads both back. The agent gets the new object even if the
     * preference write fails.
     */
    public void getSendSetting(ConnectManagerServerClient client) throws Exception {
        Log.d(TAG, "[Called] getSendSetting(client=" + client + ")");

        try {
            SendSettingInfo settinginfo = client.getSendSetting(this.ci);

            // When the response has no URL list, the database keeps its earlier rows.
            updateSendSettingInfoDB(settinginfo);

            try {
                EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
                EMEditer editor = sp.edit();
                if (editor != null) {
                    editor.putString("send_setting_info", settinginfo.getSettingInfo());
                    editor.commit();
                }
            } catch (Exception e) {
                Log.e(TAG, "A0037", "[msg] setDefaultPage error : " + e.toString());
            }

            EMAgentSettings.setSendSettingInfo(settinginfo);

        } catch (IOException e) {
            Log.e(TAG, "A0038", "[msg] IOException e=" + e.toString());
            throw e;
        } catch (NullPointerException e) {
            Log.e(TAG, "A0039", "[msg] NullPointerException e=" + e.toString());
        } catch (AuthenticationException e) {
            Log.e(TAG, "A0040", "[msg] AuthenticationException e=" + e.toString());
        } catch (EMException e) {
            Log.e(TAG, "A0041", "[msg] EMException e=" + e.toString());
        }
    }

    /**
     * Stores the allowed apps as one comma-joined preference value, together with the version, and
     * makes the response current. A null response leaves the earlier values. IOException
     * propagates; other errors are logged or ignored.
     */
    public void getAppWhiteList(ConnectManagerServerClient client) throws Exception {
        Log.d(TAG, "[Called] getAppWhiteList(client=" + client + ")");

        try {
            AppliInfo appInfo = client.getAppWhiteList(this.ci);
            if (appInfo != null) {
                try {
                    String allowedAppString = "";
                    String[] allowedApps = appInfo.getAllowedApp();
                    String regex = ",";
                    for (int i = 0; i < allowedApps.length; i++) {
                        Log.d(TAG, "[msg] allowedApps:" + allowedApps[i]);
                        allowedAppString += allowedApps[i] + regex;
                    }

                    // Removes the trailing comma. Example: [p, q] builds "p,q," and becomes "p,q";
                    // an empty array leaves "". getApplicallWhitelistLocalData splits the value on
                    // commas again.
                    int index = allowedAppString.lastIndexOf(regex);
                    if (index != -1) {
                        allowedAppString = allowedAppString.substring(0, index);
                    }

                    EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
                    EMEditer editor = sp.edit();
                    if (editor != null) {
                        editor.putString("e_apov", appInfo.getVersion());
                        editor.putString("allowed_apps", allowedAppString);
                        editor.commit();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "A0053", "[msg] getAppWhiteList error : " + e.toString());
                }

                if (currentAPPVersion != null) updateMessage.add(APP_INFO_MSG_UPDATE);
                currentAppliInfo = appInfo;
                currentAPPVersion = appInfo.getVersion();
            } else {
                Log.d(TAG, "[msg] appInfo = null");
            }
        } catch (IOException e) {
            Log.e(TAG, "A0054", "[msg] IOException e=" + e.toString());
            throw e;
        } catch (NullPointerException e) {
            Log.e(TAG, "A0055", "[msg] NullPointerException e=" + e.toString());
        } catch (AuthenticationException e) {
        } catch (EMException e) {
            Log.e(TAG, "A0056", "[msg] EMException e=" + e.toString());
        }
    }

    /**
     * Fetches the external-page allow list, writes its rows to ExtPageInfo.db and its settings
     * value to preferences, and then makes it current. Only IOException propagates, so on any
     * other failure currentExtPageInfo keeps its earlier value.
     */
    public void getExtPageWhiteList(ConnectManagerServerClient client) throws Exception {
        Log.d(TAG, "[Called] getExtPageWhiteList(client=" + client + ")");

        try {
            ExtPageInfo list = client.getExtPageWhiteList(this.ci);
            ExtPageInfo.AllowedExtPageDomain[] domains = list.getAllowedDomain();
            for (int i = 0; i < domains.length; i++) {
                Log.d(TAG, "[msg] AllowedDomain:" + domains[i].domain + ":" + domains[i].port);
            }
            String urls[] = list.getAllowedURL();
            for (int i = 0; i < urls.length; i++) {
                Log.d(TAG, "[msg] AllowedUrl:" + urls[i]);
            }
            updateExtPageInfoDB(list);
            try {
                EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
                EMEditer editor = sp.edit();
                if (editor != null) {
                    // The ext_page_settings value is stored on its own; loadLocalFile does not
                    // read it back into this object.
                    editor.putInt("ext_page_settings", list.getExtPageSettings());
                    editor.commit();
                }
            } catch (Exception e) {
                Log.e(TAG, "A0062", "[msg] getExtPageWhiteList error : " + e.toString());
            }

            if (currentExtPageVersion != null) updateMessage.add(EXT_PAGE_INFO_MSG_UPDATE);
            currentExtPageInfo = list;
            currentExtPageVersion = list.getVersion();
            EMAgentSettings.setExtPageInfo(currentExtPageInfo);
        } catch (IOException e) {
            Log.e(TAG, "A0058", "[msg] IOException e=" + e.toString());
            throw e;
        } catch (NullPointerException e) {
            Log.e(TAG, "A0059", "[msg] NullPointerException e=" + e.toString());
        } catch (AuthenticationException e) {
            Log.e(TAG, "A0060", "[msg] AuthenticationException e=" + e.toString());
        } catch (EMException e) {
            Log.e(TAG, "A0061", "[msg] EMException e=" + e.toString());
        }
    }

    /**
     * Registers a changed push ID with the manager server. Returns 0 when it was sent, 1 with no
     * connected network, 2 when there is no new ID, and 3 when the new ID equals the registered
     * one. IOException and AuthenticationException propagate; a NullPointerException is logged and
     * 0 is returned.
     */
    public int sendPushInfo() throws Exception {
        Log.d(TAG, "[Called] SendPushInfo(client=" + client + ")");
        int result = 0;
        try {
            ConnectivityManager cm = (ConnectivityManager) currentActivity.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            if (nInfo == null || !nInfo.isConnected()) {
                result = 1;
                return result;
            }
            String newID = PushUtil.getNewPushID();
            String oldID = PushUtil.getPushID();
            if (newID == null || newID.length() == 0) {
                result = 2;
            } else if (!newID.equals(oldID)) {
                // A local client, separate from the field, so the progress dialog's cancel does
                // not disconnect this request.
                ConnectManagerServerClient client = new ConnectManagerServerClient(managerdomain);
                client.sendPushInfo(ci, ui, newID);
                // The new ID is saved only after the server call returns, so a failed send leaves
                // the two IDs different for the next call.
                PushUtil.setPushID(newID);
                PushUtil.setPushIDRequestSendTime();
            } else {
                result = 3;
            }
        } catch (IOException e) {
            Log.e(TAG, "A0071", "[msg] IOException e=" + e.toString());
            throw e;
        } catch (NullPointerException e) {
            Log.e(TAG, "A0072", "[msg] NullPointerException e=" + e.toString());
        } catch (AuthenticationException e) {
            Log.e(TAG, "A0073", "[msg] AuthenticationException e=" + e.toString());
            throw e;
        }
        return result;
    }

    /**
     * Asks the relay controller about the installed version name. A null answer counts as a
     * communication error, a non-empty URL means a newer version exists, and an empty one means
     * the app is current. The app_renew preference and the new-version icon follow the answer, and
     * the URL is kept for getUpdateURL.
     */
    public void updateApplication() {
        Log.d(TAG, "[Called] updateApplication()");
        String appName = currentActivity.getString(R.string.app_name);

        try {
            RelayServerControler controler = RelayServerControler.getRelayServerControler();
            String url = controler.updateApplication(getApplicationVersion());
            if (url == null) {
                throw new EMException("通信エラーが発生しました");
            }
            if (url.length() > 0) {
                EMSharedPreference sp =
                        SharedPreferencesManager.getSharedPreferences(SP_NAME);
                EMEditer editor = sp.edit();
                editor.putBoolean("app_renew", true);
                editor.commit();

                WebViewActivity.setNewIconVisibility(View.VISIBLE);

                setUpdateURL(url);
                EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 7, "アプリ更新確認", "新しいバージョンの" + appName + "が見つかりました。\nアップデートしますか？", 3);
                dialog.postShowDialog();
            } else {
                EMSharedPreference sp =
                        SharedPreferencesManager.getSharedPreferences(SP_NAME);
                EMEditer editor = sp.edit();
                editor.putBoolean("app_renew", false);
                editor.commit();

                WebViewActivity.setNewIconVisibility(View.INVISIBLE);

                EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "更新なし", "お使いの" + appName + "は最新です。", 1);
                dialog.postShowDialog();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "A0042", e.toString());
            EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "NameNotFoundException", e.getMessage(), 1);
            dialog.postShowDialog();
        } catch (IOException e) {
            Log.e(TAG, "A0043", e.toString());
            EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "通信エラー", "通信中にエラーが発生しました。", 1);
            dialog.postShowDialog();
        } catch (EMException e) {
            Log.e(TAG, "A0044", e.toString());
            EMDialog dialog = new EMDialog(currentActivity, handler, kaisaku, 1, "通信エラー", e.getMessage(), 1);
            dialog.postShowDialog();
        } catch (Exception e) {
            Log.e(TAG, "", e.toString());
        }
    }

    /**
     * Same query as updateApplication without dialogs: returns the app name followed by a line
     * break when an update exists, and null when none exists or the query fails.
     */
    public String checkUpdateApplication() {
        Log.d(TAG, "[Called] checkUpdateApplication()");
        String result = null;
        try {
            RelayServerControler controler = RelayServerControler.getRelayServerControler();
            String url = controler.updateApplication(getApplicationVersion());
            if (url != null && url.length() > 0) {
                result = currentActivity.getString(R.string.app_name) + "アプリ\n";
            }
        } catch (Exception e) {
            Log.e(TAG, "A0045", "[msg] checkUpdateApplication() error : " + e.toString());
        }
        return result;
    }

    public EntryPageList getCurrentEPList() {
        Log.d(TAG, "[Called] getCurrentEPList()");
        return currentEPList;
    }

    /**
     * A new relay client for each call, built from the relay domain storeConfig or
     * setRenewConnectParameter last set.
     */
    public ConnectRelayServerClient getRelaySerVerClient() throws IOException {
        Log.d(TAG, "[Called] getRelaySerVerClient()");
        return new ConnectRelayServerClient(this.relaydomain);
    }

    /**
     * Sets ui and both domains in memory first, then writes ui to the identity store and the
     * domains to the main store. Returns true only when the main store's editor exists and both
     * commits have run; the in-memory values stay changed even when saving fails.
     */
    public boolean setRenewConnectParameter(String managerdomain, String relaydomain, String ui) {
        Log.d(TAG, "[Called] setRenewConnectParameter(managerdomain=" + managerdomain + ", relaydomain=" + relaydomain + ", ui=" + ui + ")");
        boolean result = false;
        this.ui = ui;
        this.relaydomain = relaydomain;
        this.managerdomain = managerdomain;
        try {
            EMSharedPreference sp_userInfo =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
            EMEditer editor_userInfo = sp_userInfo.edit();
            EMSharedPreference sp =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME);
            EMEditer editor = sp.edit();
            if (editor != null) {
                editor_userInfo.putString("ui", ui);
                editor.putString("relay", relaydomain);
                editor.putString("manager", managerdomain);
                editor_userInfo.commit();
                editor.commit();

                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "A0046", "[msg] SharedPreferencesManager no URL : " + e.toString());
        }
        return result;
    }

    private void setUpdateURL(String url) {
        Log.d(TAG, "[Called] setUpdateURL(url=" + url + ")");
        updateURL = url;
    }

    /**
     * Null until updateApplication finds a newer version.
     */
    public String getUpdateURL() {
        Log.d(TAG, "[Called] getUpdateURL()");
        return updateURL;
    }

    /**
     * Needed before any database access or account check, since those read this field.
     */
    public void setTerminalID(String ti) {
        terminalID = ti;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getUserId() {
        return ui;
    }

    public String getExPassword() {
        return ep;
    }

    /**
     * Reads versionName of this app's package, looked up by its fixed package name with meta-data.
     */
    private String getApplicationVersion() throws PackageManager.NameNotFoundException {
        Log.d(TAG, "[Called] getApplicationVersion()");
        PackageInfo packageInfo = kaisaku.getPackageManager().getPackageInfo("jp.privatra.kb.client_mitsuichemicals", PackageManager.GET_META_DATA);
        return packageInfo.versionName;
    }

    private CurrentEntryPage setEntryPageContents(EntryPageList list) {
        Log.d(TAG, "[Called] setEntryPageContents(EntryPageList=" + list + ")");

        CurrentEntryPage currentEntryPage = new CurrentEntryPage();
        ArrayList<ContentsPath> contentsPath = new ArrayList<ContentsPath>();
        String[] IDList = list.getEntryPageList();
        int entryPageList_len = list.count();
        for (int count = 0; count < entryPageList_len; count++) {
            EntryPageInfo updateinfo = list.getEntryPageInfo(IDList[count]);
            String localCashPath = getLocalCashPath(updateinfo);
            // Local folders are named by page ID, the same folders that deleteOldContents and
            // restoreOfflineContents move.
            String localPath = new File(kaisaku.getFilesDir().getPath(), updateinfo.getId()).getPath() + "/";
            String[] fileList = updateinfo.getFileList();
            if (fileList != null) {
                for (int listCount = 0; listCount < fileList.length; listCount++) {

                    String fileList_str = fileList[listCount];
                    String localCashPath_str = localCashPath + fileList[listCount];
                    String localPath_str = localPath + fileList[listCount];
                    if (fileList_str != null &&
                            localCashPath_str != null &&
                            localPath_str != null) {
                        Log.d(TAG, "setEntryPageContents " + count + ":" + "fileList=" + fileList_str + ":" +
                                "localCashPath=" + localCashPath_str + ":" + "localPath=" + localPath_str);
                        contentsPath.add(new ContentsPath(localCashPath_str, localPath_str));
                        if (AgentUtils.isDefaultPortURL(localCashPath_str)) {
                            contentsPath.add(new ContentsPath(AgentUtils.deleteDefaultPortURL(localCashPath_str), localPath_str));
                        }
                    }
                }
            }
        }
        currentEntryPage.setVersion(list.getVersion());
        currentEntryPage.setPathList(contentsPath);
        return currentEntryPage;
    }

    /**
     * Checks only that the file exists; it does not open the database.
     */
    private boolean existDBFile(String dbFileName) {
        Log.d(TAG, "[Called] existDBFile(dbFileName=" + dbFileName + ")");
        File dir = kaisaku.getDatabasePath(dbFileName);
        return dir.exists();
    }

    /**
     * Returns the first version_table row, or "" when the table is empty, and closes the database
     * it was given, so callers open a separate instance for any further queries.
     */
    private String searchVersionDB(SQLiteDatabase db) {
        Log.d(TAG, "[Called] searchVersionDB(db=" + db + ")");

        String version = "";
        Cursor cursor = db.query("version_table", new String[]{"version"}, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            Log.w(TAG, "[msg] cursor.moveToFirst()");
            version = cursor.getString(0);
            Log.w(TAG, "[msg] version:" + version);
        }
        cursor.close();
        db.close();
        return version;
    }

    /**
     * Each call builds a new DatabaseHelper and opens the database with this.terminalID, so the
     * terminal ID must be set before the first call.
     */
    private SQLiteDatabase getEntryPageDB() {
        Log.d(TAG, "[Called] getEntryPageDB()");
        // エントリーページ
        DatabaseHelper helper = new DatabaseHelper(
                kaisaku, "entryPage.db", "entryPageInfo_table", new String[]{
                "e_pi", "e_pv", "e_pt", "e_pu", "e_default", "e_visible", "e_pru",
        }, 1);
        return helper.getWritableDatabase(this.terminalID);
    }

    private SQLiteDatabase getEntryPageContentsDB() {
        Log.d(TAG, "[Called] getEntryPageContentsDB()");
        // エントリーページコンテンツ
        DatabaseHelper helper = new DatabaseHelper(
                kaisaku, "entryPageContents.db", "entryPageContentsInfo_table", new String[]{
                "e_pi", "ab_path", "cash_path", "local_path",
        }, 1);
        return helper.getWritableDatabase(this.terminalID);
    }

    /**
     * Rebuilds currentEPList and its version from entryPage.db. The version is read through its
     * own database instance, because searchVersionDB closes the database it is handed.
     */
    private void getEntryPageLocalData() {
        Log.d(TAG, "[Called] getEntryPageLocalData()");
        String entryPageList_ver = searchVersionDB(getEntryPageDB());
        currentEPList = new EntryPageList(entryPageList_ver);
        currentEPLVersion = entryPageList_ver;
        SQLiteDatabase db = getEntryPageDB();
        Cursor cursor = db.query("entryPageInfo_table",
                new String[]{
                        "e_pi", "e_pv", "e_pt", "e_pu", "e_default", "e_visible", "e_pru"},
                null, null, null, null, null);
        cursor.moveToFirst();

        for (int count = 0; count < cursor.getCount(); count++) {
            String id = cursor.getString(0);
            String version = cursor.getString(1);
            String title = cursor.getString(2);
            String url = cursor.getString(3);
            String defaultFlg = cursor.getString(4);
            String visible = cursor.getString(5);
            String rdUrl = cursor.getString(6);
            Log.d(TAG, "[msg] id:" + id + " version:" + version + " title:" + title + " url:" + url + " defaultFlg:" + defaultFlg + " visible:" + visible + " rdUrl:" + rdUrl);

            currentEPList.addEntryPage(id, version, defaultFlg, visible);
            EntryPageInfo eninfo = currentEPList.getEntryPageInfo(id);
            eninfo.setTitle(title);
            eninfo.setUrl(url);
            eninfo.setRDUrl(rdUrl);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    }

    /**
     * For each page ID, collects ab_path values into a comma-joined string, removes the trailing
     * comma, and splits it into the page's file list. Example: rows "a.html" and "b.png" give
     * "a.html,b.png", then [a.html, b.png]. Pages with no rows keep their file list.
     */
    private void getEntryPageContentsLocalData(EntryPageList list) {
        Log.d(TAG, "[Called] getEntryPageContentsLocalData(list=" + list + ")");
        String regex = ",";
        SQLiteDatabase db = getEntryPageContentsDB();
        String[] id_list = list.getEntryPageList();

        for (int count = 0; count < id_list.length; count++) {
            String file_tmp = "";
            // The ID is bound as a LIKE pattern, not compared with an equals test.
            String whewe = "e_pi like ?";
            String param = id_list[count];
            Cursor cursor = db.query("entryPageContentsInfo_table",
                    new String[]{"e_pi", "ab_path"}, whewe, new String[]{param}, null, null, null);
            int queryNum = cursor.getCount();
            if (queryNum > 0) {
                cursor.moveToFirst();
                for (int fileCount = 0; fileCount < queryNum; fileCount++) {
                    String id = cursor.getString(0);
                    file_tmp += cursor.getString(1) + regex;
                    Log.d(TAG, "[msg] id:" + id + " file:" + cursor.getString(1));
                    cursor.moveToNext();
                }
                int index = file_tmp.lastIndexOf(regex);
                if (index != -1) {
                    file_tmp = file_tmp.substring(0, index);
                }
                list.getEntryPageInfo(id_list[count]).setFileList(file_tmp.split(regex));
            }
            cursor.close();
        }
        db.close();
    }

    /**
     * Replaces the page rows and the version row in one transaction, so a failure leaves the
     * previous contents. Rows missing any field other than e_pru are skipped, and the version row
     * is written even when no page row was.
     */
    private void updateEntryPageDB(EntryPageList list, String ver) {
        Log.d(TAG, "[Called] updateEntryPageDB(EntryPageList=" + list + ", ver=" + ver + ")");
        String[] IDList = list.getEntryPageList();
        int entryPageList_len = list.count();
        SQLiteDatabase db = getEntryPageDB();
        db.beginTransaction();
        try {
            db.delete("entryPageInfo_table", null, null);
            db.delete("version_table", null, null);

            SQLiteStatement stmt =
                    db.compileStatement("insert into entryPageInfo_table"
                            + "(e_pi,e_pv,e_pt,e_pu,e_default,e_visible,e_pru) "
                            + "values (?, ?, ?, ?, ? ,?, ?);");
            for (int count = 0; count < entryPageList_len; count++) {
                EntryPageInfo updateinfo = list.getEntryPageInfo(IDList[count]);
                String id_str = updateinfo.getId();
                String version_str = updateinfo.getVersion();
                String title_str = updateinfo.getTitle();
                String url_str = updateinfo.getUrl();
                String defaultFlg_str = updateinfo.getDefaultFlg();
                String visible_str = updateinfo.getVisible();
                String rdUrl_str = updateinfo.getRDUrl();
                if (id_str != null &&
                        version_str != null &&
                        title_str != null &&
                        url_str != null &&
                        defaultFlg_str != null &&
                        visible_str != null) {
                    Log.d(TAG, "updateEntryPageDB " + count + ":" + "id=" + id_str + ":" +
                            "version=" + version_str + ":" + "title=" + title_str + ":" +
                            "url=" + url_str + ":" + "defaultFlg=" + defaultFlg_str + ":" +
                            "visible=" + visible_str + ":" + "rdUrl=" + rdUrl_str);
                    stmt.bindString(1, id_str);
                    stmt.bindString(2, version_str);
                    stmt.bindString(3, title_str);
                    stmt.bindString(4, url_str);
                    stmt.bindString(5, defaultFlg_str);
                    stmt.bindString(6, visible_str);
                    stmt.bindString(7, rdUrl_str);
                    stmt.execute();
                }
            }
            // version_table holds a single row, which searchVersionDB reads back as the list
            // version.
            stmt = db.compileStatement("insert into version_table(version) values (?);");
            stmt.bindString(1, ver);
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Empties both tables but keeps the file, so existDBFile still reports it as present.
     */
    private void clearEntryPageDB() {
        Log.d(TAG, "[Called] clearEntryPageDB()");
        SQLiteDatabase db = getEntryPageDB();
        db.delete("entryPageInfo_table", null, null);
        db.delete("version_table", null, null);
        db.close();
    }

    /**
     * Replaces every row in one transaction: one row per file of each page, holding the page ID,
     * the file name, the origin-based URL and the local path built as in setEntryPageContents.
     */
    private void updateEntryPageContentsDB(EntryPageList list) {
        Log.d(TAG, "[Called] updateEntryPageContentsDB(list=" + list + ")");
        String[] IDList = list.getEntryPageList();
        int entryPageList_len = list.count();
        SQLiteDatabase db = getEntryPageContentsDB();
        db.beginTransaction();
        try {
            db.delete("entryPageContentsInfo_table", null, null);
            SQLiteStatement stmt =
                    db.compileStatement("insert into entryPageContentsInfo_table"
                            + "(e_pi,ab_path,cash_path,local_path) values (?, ?, ?, ?);");
            for (int count = 0; count < entryPageList_len; count++) {
                EntryPageInfo updateinfo = list.getEntryPageInfo(IDList[count]);
                String localCashPath = getLocalCashPath(updateinfo);
                String localPath = new File(kaisaku.getFilesDir().getPath(), updateinfo.getId()).getPath() + "/";
                String[] fileList = updateinfo.getFileList();
                if (fileList != null) {
                    for (int listCount = 0; listCount < fileList.length; listCount++) {
                        String id_str = updateinfo.getId();
                        String fileList_str = fileList[listCount];
                        String localCashPath_str = localCashPath + fileList[listCount];
                        String localPath_str = localPath + fileList[listCount];
                        if (id_str != null &&
                                fileList_str != null &&
                                localCashPath_str != null &&
                                localPath_str != null) {
                            Log.d(TAG, "updateEntryPageContentsDB " + count + ":" + "id=" + id_str + ":" +
                                    "fileList=" + fileList_str + ":" + "localCashPath=" + localCashPath_str + ":" +
                                    "localPath=" + localPath_str);
                            stmt.bindString(1, id_str);
                            stmt.bindString(2, fileList_str);
                            stmt.bindString(3, localCashPath_str);
                            stmt.bindString(4, localPath_str);
                            stmt.execute();
                            Log.d(TAG, "[msg] fileList[listCount]:" + fileList[listCount]);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private void clearEntryPageContentsDB() {
        Log.d(TAG, "[Called] clearEntryPageContentsDB()");
        SQLiteDatabase db = getEntryPageContentsDB();
        db.delete("entryPageContentsInfo_table", null, null);
        db.close();
    }

    private String getLocalCashPath(EntryPageInfo info) {
        Log.d(TAG, "[Called] getLocalCashPath(info=" + info + ")");
        String path = "";
        URL url;
        try {
            url = new URL(info.getUrl());
            if (url.getPort() != -1) {
                path = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/";
            } else {
                path = url.getProtocol() + "://" + url.getHost() + "/";
            }
            Log.d(TAG, "[msg] path=" + path);
        } catch (MalformedURLException e) {
            Log.e(TAG, "A0047", e.toString());
        }
        return path;
    }

	/**
	 * Schema upgrade: adds the e_pru column when it is missing. Any exception gives false rather
	 * than being thrown.
	 */
	public boolean updateDB() {
		boolean result = true;
		try {
			updateEntryPageColumns();
		} catch(Exception e) {
			result = false;
		}
		return result;
	}

	private void updateEntryPageColumns() {
		Log.d(TAG, "[Called] updateEntryPageColumns()");
		SQLiteDatabase db = getEntryPageDB();
		db.beginTransaction();
		try {
			String entryPageInfoTableName = "entryPageInfo_table";
			List<String> columns = getColumns(db, entryPageInfoTableName);
			String ePruColumn = "e_pru";
			// The column is added only if it is absent, so calling this again has no effect.
			if(!columns.contains(ePruColumn)) {
				SQLiteStatement stmt =db.compileStatement(
						"alter table " + entryPageInfoTableName+ "  add column " + ePruColumn + ";");
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * Takes the column names from a one-row query's cursor; an empty table still reports its
	 * columns.
	 */
	private static List<String> getColumns(SQLiteDatabase db, String tableName) {
		Log.d(TAG, "[Called] getColumns()");
	    List<String> result;
	    Cursor cursor = db.rawQuery("SELECT * FROM "+ tableName + " LIMIT 1", null);
	    result = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
	    cursor.close();
	    return result;
	}

    /**
     * Same opening pattern as getEntryPageDB, for the access rule table.
     */
    private SQLiteDatabase getAccessInfoDB() {
        Log.d(TAG, "[Called] getAccessInfoDB()");
        // アクセス設定
        DatabaseHelper helper = new DatabaseHelper(
                kaisaku, "AccessInfo.db", "AccessInfo_table", new String[]{
                "domain", "port", "url",
        }, 1);
        return helper.getWritableDatabase(this.terminalID);
    }

    /**
     * Rebuilds currentAccessinfo from AccessInfo.db. Each row adds one domain and port and one
     * URL, so the two lists stay paired as updateAccessInfoDB wrote them.
     */
    private void getAccessInfoLocalData() {
        Log.d(TAG, "[Called] getAccessInfoLocalData()");
        SQLiteDatabase db = getAccessInfoDB();
        Cursor cursor = db.query("AccessInfo_table", new String[]{"domain", "port", "url"}, null, null, null, null, null);
        // Opened again because searchVersionDB closes its argument and db is still needed for the
        // cursor.
        String accessInfoList_ver = searchVersionDB(getAccessInfoDB());
        currentAccessinfo = new AccessInfo(accessInfoList_ver);
        currentAIVersion = accessInfoList_ver;
        int queryNum = cursor.getCount();
        cursor.moveToFirst();
        for (int count = 0; count < queryNum; count++) {
            String domain = cursor.getString(0);
            String port = cursor.getString(1);
            String url = cursor.getString(2);
            Log.d(TAG, "[msg] domain:" + domain + " port:" + port + " url:" + url);

            currentAccessinfo.addAllowedDomain(domain, port);
            currentAccessinfo.addAllowedURL(url);

            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    }

    /**
     * Writes row i from domains[i] and urls[i] in one transaction with the version row, so the URL
     * array must be at least as long as the domain array. Rows with any null field are skipped.
     */
    private void updateAccessInfoDB(AccessInfo list) {
        Log.d(TAG, "[Called] updateAccessInfoDB(list=" + list + ")");
        AccessInfo.AllowedDomain[] domains = list.getAllowedDomain();
        String urls[] = list.getAllowedURL();
        SQLiteDatabase db = getAccessInfoDB();
        db.beginTransaction();
        try {
            db.delete("AccessInfo_table", null, null);
            db.delete("version_table", null, null);

            SQLiteStatement stmt =
                    db.compileStatement("insert into AccessInfo_table(domain,port,url) values (?, ?, ?);");
            for (int count = 0; count < domains.length; count++) {
                String domain_str = domains[count].domain;
                String port_str = domains[count].port;
                String url_str = urls[count];
                if (domain_str != null &&
                        port_str != null &&
                        url_str != null) {
                    Log.d(TAG, "updateAccessInfoDB " + count + ":" + "domain=" + domain_str + ":" +
                            "port=" + port_str + ":" + "url=" + url_str);
                    stmt.bindString(1, domain_str);
                    stmt.bindString(2, port_str);
                    stmt.bindString(3, url_str);
                    stmt.execute();
                }
            }
            stmt = db.compileStatement("insert into version_table(version) values (?);");
            stmt.bindString(1, list.getVersion());
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private void clearAccessInfoDB() {
        Log.d(TAG, "[Called] clearAccessInfoDB()");
        SQLiteDatabase db = getAccessInfoDB();
        db.delete("AccessInfo_table", null, null);
        db.delete("version_table", null, null);
        db.close();
    }

    /**
     * Same opening pattern as getEntryPageDB, for the external-page rule table.
     */
    private SQLiteDatabase getExtPageInfoDB() {
        Log.d(TAG, "[Called] getExtPageInfoDB()");
        // 外部ページ接続設定
        DatabaseHelper helper = new DatabaseHelper(
                kaisaku, "ExtPageInfo.db", "ExtPageInfo_table", new String[]{
                "domain", "port", "url",
        }, 1);
        return helper.getWritableDatabase(this.terminalID);
    }

    /**
     * Same rebuild as getAccessInfoLocalData, for external-page rules: a second instance for the
     * version, and rows paired by domain and URL.
     */
    private void getExtPageInfoLocalData() {
        Log.d(TAG, "[Called] getExtPageInfoLocalData()");
        SQLiteDatabase db = getExtPageInfoDB();
        Cursor cursor = db.query("ExtPageInfo_table", new String[]{"domain", "port", "url"}, null, null, null, null, null);
        String extPageList_ver = searchVersionDB(getExtPageInfoDB());
        currentExtPageInfo = new ExtPageInfo(extPageList_ver);
        currentExtPageVersion = extPageList_ver;
        int queryNum = cursor.getCount();
        cursor.moveToFirst();
        for (int count = 0; count < queryNum; count++) {
            String domain = cursor.getString(0);
            String port = cursor.getString(1);
            String url = cursor.getString(2);
            Log.d(TAG, "[msg] domain:" + domain + " port:" + port + " url:" + url);

            currentExtPageInfo.addAllowedDomain(domain, port);
            currentExtPageInfo.addAllowedURL(url);

            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    }

    /**
     * Same write scheme as updateAccessInfoDB: row i pairs domains[i] with urls[i], null rows are
     * skipped, and the version row is written in the same transaction.
     */
    private void updateExtPageInfoDB(ExtPageInfo list) {
        Log.d(TAG, "[Called] updateExtPageInfoDB(list=" + list + ")");
        ExtPageInfo.AllowedExtPageDomain[] domains = list.getAllowedDomain();
        String urls[] = list.getAllowedURL();
        SQLiteDatabase db = getExtPageInfoDB();
        db.beginTransaction();
        try {
            db.delete("ExtPageInfo_table", null, null);
            db.delete("version_table", null, null);

            SQLiteStatement stmt =
                    db.compileStatement("insert into ExtPageInfo_table(domain,port,url) values (?, ?, ?);");
            for (int count = 0; count < domains.length; count++) {
                String domain_str = domains[count].domain;
                String port_str = domains[count].port;
                String url_str = urls[count];
                if (domain_str != null &&
                        port_str != null &&
                        url_str != null) {
                    Log.d(TAG, "updateExtPageInfoDB " + count + ":" + "domain=" + domain_str + ":" +
                            "port=" + port_str + ":" + "url=" + url_str);
                    stmt.bindString(1, domain_str);
                    stmt.bindString(2, port_str);
                    stmt.bindString(3, url_str);
                    stmt.execute();
                }
            }
            stmt = db.compileStatement("insert into version_table(version) values (?);");
            stmt.bindString(1, list.getVersion());
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private void clearExtPageInfoDB() {
        Log.d(TAG, "[Called] clearExtPageInfoDB()");
        SQLiteDatabase db = getExtPageInfoDB();
        db.delete("ExtPageInfo_table", null, null);
        db.delete("version_table", null, null);
        db.close();
    }

    /**
     * Same opening pattern, for a one-column table of send-setting URLs.
     */
    private SQLiteDatabase getSendSettingInfoDB() {
        Log.d(TAG, "[Called] getSendSettingInfoDB()");
        DatabaseHelper helper = new DatabaseHelper(
                kaisaku, "SendSettingInfo.db", "SendSettingInfo_table", new String[]{
                "url",
        }, 1);
        return helper.getWritableDatabase(this.terminalID);
    }

    /**
     * Adds each stored URL to the given object; the raw setting string is added separately by
     * loadLocalFile.
     */
    private void getSendSettingInfoLocalData(SendSettingInfo settinginfo) {
        Log.d(TAG, "[Called] getSendSettingInfoLocalData()");
        SQLiteDatabase db = getSendSettingInfoDB();
        Cursor cursor = db.query("SendSettingInfo_table", new String[]{"url"}, null, null, null, null, null);
        int queryNum = cursor.getCount();
        cursor.moveToFirst();
        for (int count = 0; count < queryNum; count++) {
            String url = cursor.getString(0);
            Log.d(TAG, "[msg] url:" + url);
            settinginfo.addUrl(url);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    }

    /**
     * Replaces all URL rows in one transaction and skips null entries. This database has no
     * version row.
     */
    private void updateSendSettingInfoDB(SendSettingInfo list) {
        Log.d(TAG, "[Called] updateSendSettingInfoDB(list=" + list + ")");
        ArrayList<String> urls = list.getUrlList();
        // A null list returns before the database is opened, so earlier rows stay in place.
        if (urls == null) {
            return;
        }
        SQLiteDatabase db = getSendSettingInfoDB();
        db.beginTransaction();
        try {
            db.delete("SendSettingInfo_table", null, null);

            SQLiteStatement stmt =
                    db.compileStatement("insert into SendSettingInfo_table(url) values (?);");
            for (int count = 0; count < urls.size(); count++) {
                String url_str = urls.get(count);
                if (url_str != null) {
                    Log.d(TAG, "updateSendSettingInfoDB " + count + ":" + "url=" + url_str);
                    stmt.bindString(1, url_str);
                    stmt.execute();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private void clearSendSettingInfoDB() {
        Log.d(TAG, "[Called] clearSendSettingInfoDB()");
        SQLiteDatabase db = getSendSettingInfoDB();
        db.delete("SendSettingInfo_table", null, null);
        db.close();
    }

    /**
     * Empties the tables of all five databases but keeps the files.
     */
    public void clearAllDB() {
        clearEntryPageDB();
        clearEntryPageContentsDB();
        clearAccessInfoDB();
        clearSendSettingInfoDB();
        clearExtPageInfoDB();
    }

    /**
     * Copies each existing settings database to the same path with "_Backup" appended, for example
     * entryPage.db to entryPage.db_Backup. A failed copy is only logged, and that backup is still
     * listed for restore.
     */
    private void backupAppSettingDB() {
        this.dbFileList = new ArrayList<File>();
        this.dbBackupFileList = new ArrayList<File>();
        this.dbFileList.add(kaisaku.getDatabasePath("entryPage.db"));
        this.dbFileList.add(kaisaku.getDatabasePath("entryPageContents.db"));
        this.dbFileList.add(kaisaku.getDatabasePath("AccessInfo.db"));
        this.dbFileList.add(kaisaku.getDatabasePath("SendSettingInfo.db"));
        this.dbFileList.add(kaisaku.getDatabasePath("ExtPageInfo.db"));

        for (File dbFile : this.dbFileList) {
            if (dbFile.exists()) {
                File tmpFile = new File(dbFile.getPath() + BACKUP_FILE_STR);
                this.dbBackupFileList.add(tmpFile);
                if (!copyFile(dbFile, tmpFile)) {
                    Log.e(TAG, "A0065", "backupAppSettingDB error");
                }
            }
        }
    }

    /**
     * Deletes all five databases, including any created during the refresh, then copies each
     * backup to the path with the suffix cut off. A database that did not exist at backup time
     * stays deleted.
     */
    private void restoreAppSettingDB() {
        if (this.dbFileList != null && this.dbBackupFileList != null) {
            for (File dbFile : this.dbFileList) {
                dbFile.delete();
            }
            for (File tmpFile : this.dbBackupFileList) {
                // Cuts at the last "_Backup", so only the suffix added at backup time is removed,
                // even if the same text appears earlier in the path.
                File dbFile = new File(tmpFile.getPath().substring(0, tmpFile.getPath().lastIndexOf(BACKUP_FILE_STR)));
                if (!copyFile(tmpFile, dbFile)) {
                    Log.e(TAG, "A0066", "restoreAppSettingDB error");
                }
            }
        }
    }

    private void deleteBackupAppSettingDB() {
        if (this.dbBackupFileList != null) {
            for (File tmpFile : this.dbBackupFileList) {
                tmpFile.delete();
            }
            this.dbBackupFileList = null;
        }
    }

    /**
     * Same scheme for every file in shared_prefs; the listing taken here is what
     * restoreAppSettingSP deletes.
     */
    private void backupAppSettingSP() {
        File sharedPrefsDir = new File(currentActivity.getFilesDir().getParentFile(), "shared_prefs");
        sharedPrefsList = sharedPrefsDir.listFiles();
        sharedPrefsBackupList = new ArrayList<File>();
        for (File sharedPref : sharedPrefsList) {
            if (sharedPref.exists()) {
                File tmpFile = new File(sharedPref.getPath() + BACKUP_FILE_STR);
                this.sharedPrefsBackupList.add(tmpFile);
                if (!copyFile(sharedPref, tmpFile)) {
                    Log.e(TAG, "A0067", "backupAppSettingSP error");
                }
            }
        }
    }

    /**
     * Deletes the snapshot's preference files and copies each backup back under its original name,
     * using the same suffix cutting as the database restore.
     */
    private void restoreAppSettingSP() {
        if (this.sharedPrefsList != null && this.sharedPrefsBackupList != null) {
            for (File sharedPref : sharedPrefsList) {
                sharedPref.delete();
            }
            for (File tmpFile : this.sharedPrefsBackupList) {
                File dbFile = new File(tmpFile.getPath().substring(0, tmpFile.getPath().lastIndexOf(BACKUP_FILE_STR)));
                if (!copyFile(tmpFile, dbFile)) {
                    Log.e(TAG, "A0068", "restoreAppSettingSP error");
                }
            }
        }
    }

    private void deleteBackupAppSettingSP() {
        if (this.sharedPrefsBackupList != null) {
            for (File tmpFile : this.sharedPrefsBackupList) {
                tmpFile.delete();
            }
            this.sharedPrefsBackupList = null;
        }
    }

    /**
     * Checks entryPage.db by opening it. If opening throws, it shows the main progress view and,
     * when the stored app_code is below 215, sets sql_cipher_migrate. Returns false only if that
     * preference step throws; a missing file returns true.
     */
    public boolean updateAllDB() {
        boolean result = true;
        if (existDBFile("entryPage.db")) {
            try {
                getEntryPageDB();
            } catch (Exception e) {
                setMainProgressVisibility(View.VISIBLE);
                try {
                    String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
                    EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
                    if (sp.getInt("app_code", 0) < 215) {
                        EMEditer editor = sp.edit();
                        editor.putBoolean("sql_cipher_migrate", true);
                        editor.commit();
                    }
                } catch (Exception e1) {
                    result = false;
                }
                setMainProgressVisibility(View.INVISIBLE);
            }
        }
        return result;
    }

    /**
     * Posts the change to the UI thread through the handler.
     */
    private void setMainProgressVisibility(final int visibility) {
        Runnable r = new Runnable() {
            public void run() {
                Runnable run = new Runnable() {
                    public void run() {
                        View progress = kaisaku.findViewById(R.id.mainprogressview);
                        // The background is made fully transparent before the view is shown.
                        progress.setBackgroundColor(Color.argb(0, 0, 0, 0));
                        progress.setVisibility(visibility);
                    }
                };
                handler.post(run);
            }
        };
        new Thread(r).start();
    }

    /**
     * Copies the whole file through NIO channels with one transferTo call. Returns false on
     * IOException; errors while closing are ignored.
     */
    private boolean copyFile(final File srcPath, final File destPath) {
        boolean result = false;
        FileChannel srcChannel = null;
        FileChannel destChannel = null;
        try {
            srcChannel = new FileInputStream(srcPath).getChannel();
            destChannel = new FileOutputStream(destPath).getChannel();
            srcChannel.transferTo(0, srcChannel.size(), destChannel);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) {
                }
            }
            if (destChannel != null) {
                try {
                    destChannel.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds lock info from preferences only when a lock version was stored. Missing values fall
     * back to SCREEN_LOCK_COUNT and SCREEN_LOCK_TIME, and the screen-lock choice defaults to true.
     */
    private void getLockInfoLocalData(EMSharedPreference sp) {
        Log.d(TAG, "[Called] getLockInfoLocalData(sp=" + sp + ")");
        try {
            String version = sp.getString("e_sv", null);
            if (version != null) {
                int count = sp.getInt("e_sc", SCREEN_LOCK_COUNT);
                int time = sp.getInt("e_st", SCREEN_LOCK_TIME);
                // e_na falls back to the lock-count default and e_sa to the lock-time default, so
                // with neither stored the session time is 300.
                int na = sp.getInt("e_na", SCREEN_LOCK_COUNT);
                int sa = sp.getInt("e_sa", SCREEN_LOCK_TIME);

                Log.d(TAG, "[msg] version:" + version + " count:" + count + " time:" + time + " na:" + na + " sa:" + sa);
                currentLockinfo = new LockInfo(version, count, time, na, sa);
                currentSIVersion = version;
                isScreenLock = sp.getBoolean("isScreenLock", true);
            }
        } catch (Exception e) {
            Log.e(TAG, "A0048", "[msg] getLockInfoLocalData() : " + e.toString());
        }
    }

    /**
     * For each old ID that is not in the new list, moves its folder into OfflineContentsBackup
     * instead of deleting it, so restoreOfflineContents can put it back. Example: old [a, b] and
     * new [b] move filesDir/a to filesDir/OfflineContentsBackup/a. A null new list moves every old
     * folder.
     */
    private void deleteOldContents(String[] current_id_list, String[] update_id_list) throws Exception {
        Log.d(TAG, "[Called] deleteOldContents(current_id_list=" + current_id_list + ")");
        Log.d(TAG, "[Called] deleteOldContents(update_id_list=" + update_id_list + ")");
        if (current_id_list != null) {
            int update_id_count;
            if (update_id_list == null) {
                update_id_count = 0;
            } else {
                update_id_count = update_id_list.length;
            }

            try {
                for (int i = 0; i < current_id_list.length; i++) {
                    boolean isDelete = true;

                    for (int j = 0; j < update_id_count; j++) {
                        if (current_id_list[i].equals(update_id_list[j])) {
                            isDelete = false;
                            break;
                        }
                    }

                    if (isDelete) {
                        File entryPageDir = new File(kaisaku.getFilesDir(), current_id_list[i]);
                        if (entryPageDir.exists()) {
                            File backupDir = new File(kaisaku.getFilesDir(), "OfflineContentsBackup");
                            if (!backupDir.exists()) {
                                backupDir.mkdir();
                            }
                            // The result of the move is not checked; a folder that could not be
                            // moved stays where it was.
                            entryPageDir.renameTo(new File(backupDir, current_id_list[i]));
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "A0051", "[msg] deleteOldContents() : " + e.toString());
                throw e;
            }
        }
    }

    /**
     * Deletes the files in the directory, recursing into subdirectories that have entries, and
     * then deletes the directory itself.
     */
    private void deleteDirectory(File path) {
        Log.d(TAG, "deleteDirectory() path:" + path);
        File[] list = path.listFiles();
        for (int count = 0; count < list.length; count++) {
            if (list[count].isDirectory()) {
                File list_tmp[] = list[count].listFiles();
                if (list_tmp.length != 0) {
                    deleteDirectory(list[count]);
                }
            } else {
                list[count].delete();
            }
        }
        path.delete();
    }

    /**
     * Resets the identity values, domains and most cached settings to null and clears the static
     * currentActivity; the external-page info, option settings and the menu version keep their
     * values.
     */
    private void init() {
        this.ci = null;
        this.ui = null;
        this.relaydomain = null;
        this.managerdomain = null;
        this.terminalID = null;
        this.certificate = false;
        this.currentEPList = null;
        this.currentAccessinfo = null;
        this.currentLockinfo = null;
        this.currentAppliInfo = null;
        this.currentEPLVersion = null;
        this.currentAIVersion = null;
        this.currentSIVersion = null;
        this.currentAPPVersion = null;
        this.isScreenLock = false;
        this.updateMessage = null;
        currentActivity = null;
    }

    /**
     * The version defaults to "unknown", so it is not null here and an OptionSetting is built with
     * zeros for absent values; after any successful read currentMVVersion is non-null.
     */
    public void getOptionSettingLocalData(EMSharedPreference sp) {
        Log.d(TAG, "[Called] getOptionSettingLocalData()");
        try {
            String version = sp.getString("e_mv", "unknown");
            if (version != null) {
                int pl = sp.getInt("e_pl", 0);
                int ms = sp.getInt("e_ms", 0);
                int kt = sp.getInt("e_kt", 0);
                int hm = sp.getInt("e_hm", 0);
                Log.d(TAG, "[msg]OptionSettingLocalData(version=" + version + "pl=" + pl + "ms=" + ms + "kt=" + kt + "hm=" + hm + ")");

                this.currentOptionSettingInfo = new OptionSetting(version, pl, ms, kt, hm);

                this.currentMVVersion = version;
            }
        } catch (Exception e) {
            Log.e(TAG, "A0050", e.toString());
        }
    }

    /**
     * The version defaults to "unknown", so currentAppliInfo is created even when nothing was
     * stored, which passes loadInfomation's null check.
     */
    public void getApplicallWhitelistLocalData(EMSharedPreference sp) {
        Log.d(TAG, "[Called] getApplicallWhitelistLocalData()");
        try {
            String version = sp.getString("e_apov", "unknown");
            if (version != null) {
                String allowedAppStr = sp.getString("allowed_apps", "");

                Log.d(TAG, "[msg]getApplicallWhitelistLocalData(version=" + version + " allowedAppStr=" + allowedAppStr + ")");

                this.currentAppliInfo = new AppliInfo(version);

                this.currentAPPVersion = version;

                // An empty string means no apps are allowed; splitting it would give one empty
                // entry, so it is skipped.
                if (!allowedAppStr.equals("")) {
                    String[] allowedApps = allowedAppStr.split(",");
                    for (int i = 0; i < allowedApps.length; i++) {
                        Log.d(TAG, "[msg] allowedApps:" + allowedApps[i]);
                        this.currentAppliInfo.addAllowedApp(allowedApps[i]);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "A0057", e.toString());
        }
    }

    /**
     * Applies the stored media-encryption value, or 0 when it was never stored, so it takes effect
     * before any refresh.
     */
    public void getMediaEncrypt(EMSharedPreference sp) {
        Log.d(TAG, "[Called] getMediaEncrypt()");
        try {
            int me = sp.getInt("isMediaEncrypt", 0);
            MediaManagerUtil.setMediaEncrypt(me);
        } catch (Exception e) {
            Log.e(TAG, "A0077", e.toString());
        }
    }

    /**
     * Writes the same time to checkUserInfoDate and updateUserSettingTime, formatted as yyyy-MM-dd
     * HH:mm:ss.SSS with US digits; a completed update counts as a check as well.
     */
    private void setUpdateUserSettingTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("JST"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        String time = format.format(calendar.getTime());
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            if (sp != null) {
                EMEditer editor = sp.edit();
                if (editor != null) {
                    editor.putString("checkUserInfoDate", time);
                    editor.putString("updateUserSettingTime", time);
                    editor.commit();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "A0069", e.toString());
        }
    }

    /**
     * Returns "" when no update has been recorded or the store cannot be read.
     */
    public String getUpdateUserSettingTime() {
        String updateTime = "";
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            if (sp != null) {
                updateTime = sp.getString("updateUserSettingTime", "");
            }
        } catch (Exception e) {
            Log.e(TAG, "A0070", e.toString());
        }
        return updateTime;
    }

    /**
     * Stamps only checkUserInfoDate, with the same format as setUpdateUserSettingTime;
     * checkUserSetting calls it when nothing is out of date.
     */
    private void setCheckUserInfoDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("JST"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        String time = format.format(calendar.getTime());
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            if (sp != null) {
                EMEditer editor = sp.edit();
                if (editor != null) {
                    editor.putString("checkUserInfoDate", time);
                    editor.commit();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "A0069", e.toString());
        }
    }

    /**
     * Returns "" when no check has been recorded or the store cannot be read.
     */
    public String getCheckUserInfoDate() {
        String updateTime = "";
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            if (sp != null) {
                updateTime = sp.getString("checkUserInfoDate", "");
            }
        } catch (Exception e) {
            Log.e(TAG, "A0070", e.toString());
        }
        return updateTime;
    }

    /**
     * Deletes each entry page's folder and contents.tmp from the files directory, loading the page
     * list from entryPage.db first when nothing is in memory. Any exception is logged and ends the
     * loop.
     */
    public void clearLocalContents() {
        try {
            if (currentEPList == null) {
                getEntryPageLocalData();
            }
                for (String pageID : currentEPList.getEntryPageList()) {
                    FileUtil.deleteFileDirectory( new File(currentActivity.getFilesDir(), pageID));
                }
                FileUtil.deleteFileDirectory( new File(currentActivity.getFilesDir(), "contents.tmp"));
        } catch (Exception e) {
            Log.e(TAG, "A0076", e.toString());
        }
    }

    /**
     * Delegates the check to a new AccountLock instance.
     */
    public boolean initializecheck() {
        Log.d(TAG, "[Called] initializecheck()");

        AccountLock accountLock = new AccountLock();
        return accountLock.isInitializing();
    }

    /**
     * Raises the screen-lock flag and then sends the initialize request. Returns true only when
     * the request returns 0; any exception becomes 99. The flag is not lowered again here.
     */
    public boolean doInitialize() {
        Log.d(TAG, "[Called] doInitialize()");

        AccountLock accountLock = new AccountLock();
        int resultCode = 0; // 0が正常終了

        EMScreensaverTimerControler.setScreenLock(true);

        try {
            resultCode = accountLock.requestInitialize();
        } catch (Exception e) {
            Log.e(TAG,"A0077",e.toString());
            resultCode = 99;
        }
        return resultCode == 0;
    }
}
