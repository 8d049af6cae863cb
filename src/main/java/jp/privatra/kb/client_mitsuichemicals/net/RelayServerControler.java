/*
 * Drives two flows against a relay server through one shared instance: connection renewal and
 * password change. updateConnectRoute holds UpdateLock, stops the session agent, marks renewal in
 * progress and then polls that flag every 100 ms. A credential dialog or a direct call starts a
 * worker thread, which disconnects, connects through ConnectRelayServerClient, turns server status
 * codes into an UPDATE_STATUS_* value in update_result and clears the flag. onDialogButtonClicked
 * receives every dialog button press by dialog ID and moves either flow to its next step.
 * setCurrentActivity must run before anything that reads resources, package info or connectivity,
 * and initiraize supplies the ci, ui and ti values sent by later requests.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentDialog;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.common.PatternMatch;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESCipherUserPassword;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.security.AccountLock;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.ArrayUtil;
import jp.privatra.kb.client_mitsuichemicals.util.HeaderUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * [class]<br>
 * 中継サーバー制御クラス<br>
 * 中継サーバーと通信を行う.<br>
 * 認証処理,バージョンチェック等,<br>
 * 中継サーバーとの処理はすべて本クラスを通して行う.<br>
 */
public class RelayServerControler {

    /**
     *  クラス名
     */
    private static final String TAG = "RelayServerControler";

    /**
     *  設定保存先のSharedPreference名
     */
    private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

    /**
     * Base domain for every ConnectRelayServerClient built here. While it is null,
     * updateConnectRoute skips the server work. After a failed combined domain-and-password change
     * it is reloaded from the user-info preferences under the key "controller".
     */
    private String controllerDomain = null;

    /**
     *  会社識別子
     */
    private String ci = null;

    /**
     *  ユーザ識別子
     */
    private String ui = null;

    /**
     *  端末識別子
     */
    private String ti = null;

    /**
     *  ルーティング更新中フラグ
     */
    private boolean isRoutingRenew = false;

    /**
     *  認証ダイアログ使用フラグ
     */
    private boolean useAuthDialog = true;

    /**
     *  更新結果
     */
    public int update_result = UPDATE_STATUS_TRUE;

    /*
     * 排他制御用オブジェクト
     */
    public static final Object UpdateLock = new Object();

    /**
     * The one shared instance, created lazily by getRelayServerControler. Every flag below and
     * update_result therefore live for the whole process and are shared by all callers.
     */
    private static RelayServerControler controler = null;

    /**
     * Supplies string resources, package info, the connectivity service and the screen finished by
     * DIALOG_ID_APPFINISH. It stays null until setCurrentActivity is called.
     */
    private static Activity currentActivity = null;

    /**
     * 利用登録ダイアログ
     */
    private EMDialog renewDialog = null;

    /**
     * パスワード変更ダイアログ
     */
    private EMDialog passwordChangeDialog = null;

    /**
     * 変更内容（接続先,パスワード）フラグ<br>
     */
    private boolean isChangeCRAndPassword = false;

    /**
     * メニューからの更新処理か
     */
    private boolean isCalledMenu = false;

    /*
     ******************************************************************************
     * 定数
     ******************************************************************************
     */
    /**
     *  更新状態コード : 成功
     */
    public static final int UPDATE_STATUS_TRUE = 0;
    /**
     *  更新状態コード : 更新処理中
     */
    public static final int UPDATE_STATUS_LOCK = 1;
    /**
     *  更新状態コード : 失敗
     */
    public static final int UPDATE_STATUS_FALSE = 2;
    /**
     *  更新状態コード : 利用登録キャンセル
     */
    public static final int UPDATE_STATUS_USER_CANSEL = 3;
    /**
     *  更新状態コード : 利用登録未入力（更新失敗判定）
     */
    public static final int UPDATE_STATUS_NO_INPUT = 4;
    /**
     *  更新状態コード : システムエラー
     */
    public static final int UPDATE_STATUS_SYSTEMERROR = 5;
    /**
     *  更新状態コード : アカウントロック
     */
    public static final int UPDATE_STATUS_ACCOUNT_LOCK = 6;
    /**
     *  更新状態コード : 通信端末認証エラー
     */
    public static final int UPDATE_STATUS_TIERROR = 7;
    /**
     *  更新状態コード : 有効期限切れ
     */
    public static final int UPDATE_STATUS_EXPIRATION_DATE_ERROR = 8;

    /**
     *  更新状態コード : サーバーに接続できません。
     */
    public static final int UPDATE_STATUS_CER_NOTHING_CONNECTION = 9;

    /*
     ******************************************************************************
     * ダイアログID
     ******************************************************************************
     */
    public static final int DIALOG_ID_ROUTING_RENEW = 1;
    /**
     * These IDs are passed to EMAgentDialog and come back to onDialogButtonClicked, where they
     * choose the next step. IDs 2 and 3, and the ID 0 used by some error and completion dialogs,
     * have no case there and fall to the default branch, so those dialogs end their flow.
     */
    public static final int DIALOG_ID_ROUTING_RENEW_ERROR = 2;
    public static final int DIALOG_ID_INPUT_ERROR = 3;
    public static final int DIALOG_ID_APPFINISH = 4;
    public static final int DIALOG_ID_DISCONNECT_UPDATE = 5;
    public static final int DIALOG_ID_RENEW_DIALOG_NOINPUT = 6;
    public static final int DIALOG_ID_ROUTING_RENEW_COMPLETE = 7;
    public static final int DIALOG_ID_EXPIRATION_DATE_ERROR = 8;
    public static final int DIALOG_ID_CHANGE_PASSWORD = 9;
    public static final int DIALOG_ID_CHANGE_PASSWORD_ERROR = 10;
    public static final int DIALOG_ID_CHANGE_PASSWORD_RETRY = 11;
    public static final int DIALOG_ID_CR_DOMAIN_CHANGE_COMPLETE = 12;
    public static final int DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR = 13;


    /**
     * Private, so the only instance is the one handed out by getRelayServerControler.
     */
    private RelayServerControler() {
    }

    /**
     * 初期化<br>
     * Activityから本メソッド使用の前に呼び出し必須.<br>
     *
     * @param current_activity カレントアクティビティー
     */
    public static void setCurrentActivity(Activity current_activity){
        // Static, so the Activity changes for the shared instance and for every later call at
        // once.
        currentActivity = current_activity;
    }

    /**
     * 初期化<br>
     * Activityから本メソッド使用の前に呼び出し必須.<br>
     * @param ui
     * @param ti
     * @param useAuthDialog
     */
    public void initiraize(String controllerDomain,String ci, String ui, String ti, boolean useAuthDialog){
        Log.d(TAG, "[Called] initiraize(controllerDomain=" + controllerDomain +", ci=" + ci + ", ui=" + ui + ", ti=" + ti + ", useAuthDialog=" + useAuthDialog + ")");

        // Stored for the next connect and lockAccount calls. ui is later overwritten by
        // setUpdateParameter whenever a connect gets as far as storing the returned domains.
        this.controllerDomain = controllerDomain;
        this.ci = ci;
        this.ui = ui;
        this.ti =ti;
        // Controls two things. It chooses whether updateConnectRoute asks for credentials in a
        // dialog or connects at once with a null password, and whether the worker shows a progress
        // dialog. It is also sent to the server on each connect.
        this.useAuthDialog = useAuthDialog;

    }

    /**
     * [method]<br>
     * インスタンス取得<br>
     * 本クラスのインスタンスを取得する.（シングルトン）<br>
     *
     * @return
     */
    public static RelayServerControler getRelayServerControler(){
        Log.d(TAG, "[Called] getRelayServerControler()");

        // The check-then-create runs without a lock. The first caller creates the instance and
        // later calls return the same object.
        if (controler == null) {
            controler = new RelayServerControler();
        }
        return controler;
    }

    /**
     * Changes only the domain used by clients built from now on. The identifiers and flags stay as
     * they are.
     */
    public void setControllerDomain(String controllerDomain){
        this.controllerDomain = controllerDomain;
    }

    public String getControllerDomain(){
        return this.controllerDomain;
    }

    /**
     * [method]<br>
     * ルーティング更新<br>
     *
     */
    public int updateConnectRoute(){
        // 既に更新処理中の場合はUPDATE_STATUS_LOCKを返す
        int result = UPDATE_STATUS_LOCK;
        Log.d(TAG, "[Called] updateConnectRoute()");

        // Reset before any work, so a path that clears the renewal flag without storing a result
        // reads as FAILED. The reset happens even when the lock status is about to be returned.
        update_result = UPDATE_STATUS_FALSE;
        EMAgentDialog agentDialog = new EMAgentDialog();

        // Only one renewal runs at a time. If the flag is already set, the agent is neither
        // stopped nor restarted and UPDATE_STATUS_LOCK is returned at once.
        if (!isRoutingRenew()){

            // With no domain, the server work is skipped, the agent is still restarted, and FAILED
            // is returned.
            if(controllerDomain != null){// 基本設定済み
                // UpdateLock is held for the whole polling wait. disconnect(boolean) on another
                // thread therefore blocks until the renewal ends.
                synchronized (UpdateLock) {
                    // エージェントを停止
                    SessionControler.getSessionControler().stop();
                    // Must be set before the dialog or worker starts, because the loop below waits
                    // on it. A worker or a dialog button clears it, which also lets the agent run
                    // again.
                    setRoutingRenewStatus(true);
                    if(useAuthDialog){
                        String id = currentActivity.getString(R.string.initialize_label_userid);
                        String pass = currentActivity.getString(R.string.initialize_label_userpassword);
                        // Built with DIALOG_ID_ROUTING_RENEW. Its buttons reach
                        // onDialogButtonClicked, which either starts the worker with the typed
                        // credentials or records a user cancel.
                        renewDialog = agentDialog.getDialog(DIALOG_ID_ROUTING_RENEW, currentActivity.getString(R.string.connection_dialog_title), id +"と" + pass +"が必要です。", 4);
                        // Pre-fills the user field with the stored ui, leaving only the password
                        // to type.
                        renewDialog.setUserId(ui);
                        renewDialog.postShowDialog();
                    }
                    else {
                        // No dialog means a null password. The worker then sends no hash and an
                        // empty encrypted password.
                        startupdateConnectRoute(ui, null);
                    }

                    // Blocks the calling thread in 100 ms steps until the flag is cleared. That
                    // happens in the worker, in dismissConnectDiarog, or in a dialog case such as
                    // cancel, no-input or completion.
                    while (isRoutingRenew()) {
                        // Wait until receive connection update result
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Log.e(TAG, "RSC0001", "[msg] Thread.sleep:" + e.toString());
                        }
                    }
                }
            }
            // エージェント再開
            SessionControler.getSessionControler().reset();
            // The returned value is whatever the worker or a dialog case stored. For example,
            // server status 7 ends here as UPDATE_STATUS_TIERROR and a cancel button as
            // UPDATE_STATUS_USER_CANSEL.
            result = update_result;
        }

        return result;
    }

    /**
     * 接続更新ダイアログを閉じる
     */
    public void dismissConnectDiarog() {
        Log.d(TAG, "[Called] dismissConnectDiarog()");
        // Recording a user cancel and clearing the flag before dismissing releases the wait in
        // updateConnectRoute. If no renewal dialog was ever built, nothing changes.
        if (renewDialog != null) {
            update_result = UPDATE_STATUS_USER_CANSEL;
            setRoutingRenewStatus(false);
            renewDialog.dismiss();
        } else {
            Log.i(TAG, "renewDialog is null");
        }
    }

    /**
     * ログイン画面の「接続先切替」及び「パスワード変更」により、セッション切断・登録に使用します。
     * @param ui
     * @param up
     */
    private void startupdateConnectRoute(final String ui, final String up){
        // Plain renewal: the server is told no password change is wanted, and on success the
        // update information is checked and shown.
        startupdateConnectRoute(ui, up, false);
    }

    /**
     * ログイン画面の「接続先切替」及び「パスワード変更」により、セッション切断・登録・パスワード変更に使用します。
     * @param ui
     * @param up
     * @param isChangePassword
     */
    private void startupdateConnectRoute(final String ui, final String up, final boolean isChangePassword){
        // Runs on a new thread so the dialog callback or updateConnectRoute that started it
        // returns at once. Whatever the connect attempt yields, the run ends by clearing the
        // renewal flag that the waiting loops poll.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                AuthenticationInfo info = null;
                // Copied once at start, so a later isCalledMenu(boolean) call does not change
                // which dialogs this run shows.
                boolean isCM = isCalledMenu;

                EMAgentDialog agentDialog = new EMAgentDialog();

                // The same condition decides whether the progress dialog is closed at the end.
                // Without it, a plain renewal shows neither progress nor result dialogs.
                if (useAuthDialog || isCM) {
                    // Init Progress dialog
                    agentDialog.showProgressDialog("", "接続を更新しています。");
                }

                // Any existing session is ended first. A failure is only logged and the connect is
                // still tried.
                try {
                    // セッション切断
                    disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "RSC0002", "[msg] " + e.toString());
                }

                try {
                    // A non-null password is sent in two forms, a HeaderUtil hash and an
                    // EMHAESCipherUserPassword encryption. A null password sends null and an empty
                    // string.
                    String upHash = up;
                    String upAes = "";
                    if(upHash != null)
                    {
                        upHash = HeaderUtil.makeHashString(up);
                        EMHAESCipherUserPassword cipher = new EMHAESCipherUserPassword();
                        upAes = cipher.encryptData(up);
                    }
                    // connect throws on any failure. The success result and the failure-count
                    // reset below therefore run only when the request and the domain storing both
                    // succeeded.
                    info = connect(ci, ui, upHash, ti, isChangePassword, upAes);
                    update_result = UPDATE_STATUS_TRUE;
                    // Resets network_failed_count to zero, so the count toward an account lock
                    // starts over after each success.
                    clearAccountLock();
                }
                catch (AuthenticationException e) {
                    Log.e(TAG, "RSC0003", e.toString());
                    // Status mapping: 5 gives a system error, 6 an account lock with its message,
                    // 7 UPDATE_STATUS_TIERROR and 13 expiry. Status 20 and any unlisted status
                    // first count a failure through checkAccountLock.
                    if (e.getStaus() == 5) {

                        update_result = UPDATE_STATUS_SYSTEMERROR;
                    } else if (e.getStaus() == 6) {

                        update_result = UPDATE_STATUS_ACCOUNT_LOCK;
                        // The lock message runs on its own thread, so this worker goes on to clear
                        // the flag without waiting for the message.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                AccountLock accountLock = new AccountLock();
                                accountLock.showAccountLockMessage();
                            }
                        };
                        (new Thread(r)).start();
                    } else if (e.getStaus() == 7) {

                        update_result = UPDATE_STATUS_TIERROR;
                    } else if(e.getStaus() == 13) {
                        update_result = UPDATE_STATUS_EXPIRATION_DATE_ERROR;
                    }else if(e.getStaus() == 20) {
                        // checkAccountLock stores FAILED or ACCOUNT_LOCK, and that value is
                        // overwritten here. Status 20 therefore always reports
                        // UPDATE_STATUS_CER_NOTHING_CONNECTION while still adding to the failure
                        // count.
                        checkAccountLock();
                        update_result = UPDATE_STATUS_CER_NOTHING_CONNECTION;
                    } else {
                        // For unlisted statuses the result from checkAccountLock stands. It is
                        // FAILED while the count stays below the allowed number and ACCOUNT_LOCK
                        // once that number is reached.
                        checkAccountLock();
                    }
                } catch (IOException e) {
                    // I/O failures report a system error and, unlike status 20 and unlisted
                    // statuses, do not add to the failure count.
                    Log.e(TAG, "RSC0014", "[msg] " + e.toString());
                    update_result = UPDATE_STATUS_SYSTEMERROR;
                }
                catch (Exception e) {
                    // Any other exception reports FAILED without touching the failure count.
                    Log.e(TAG, "RSC0004", "[msg] " + e.toString());
                    update_result = UPDATE_STATUS_FALSE;
                }

                // Update information is shown only after a successful plain renewal. In the
                // password flow, changePassword reads update_result after the flag clears and
                // shows its own dialogs.
                if (update_result == UPDATE_STATUS_TRUE && !isChangePassword) {
                    // Cleared before the update check, so the caller of updateConnectRoute can
                    // resume while the information is still being fetched.
                    setRoutingRenewStatus(false);
                    // Without a dialog, showUpdateInfoDialog still stores the update flags and
                    // sets the new-icon visibility, but shows no dialog because it gets no
                    // EMAgentDialog.
                    if (!useAuthDialog && !isCM)
                        showUpdateInfoDialog(info, null);
                    else
                        showUpdateInfoDialog(info, agentDialog);
                } else {
                    setRoutingRenewStatus(false);
                }

                if (useAuthDialog || isCM)
                    // close progress dialog.
                    agentDialog.deleteProgressDialog();
            }
        };
        (new Thread(r)).start();
    }

    /**
     * 繋ぎ込み処理時の各パラメータの設定
     * @param managerdomain
     * @param relaydomain
     * @param ui
     * @throws EMException
     */
    public void setUpdateParameter(String managerdomain, String relaydomain, String ui) throws EMException {
        Log.d(TAG, "[Called] setUpdateParameter(" + "managerdomain="+ managerdomain + ", relaydomain=" + relaydomain + ", ui=" + ui + ")");

        // Set before the Authentication call, so ui changes even when that call then fails.
        this.ui = ui;

        // Stores the domains the server returned. A false result becomes an EMException that
        // propagates out of connect, so no authentication info is returned.
        boolean result = Authentication.getAuthentication().setRenewConnectParameter(managerdomain, relaydomain, ui);
        if (!result) {
            throw new EMException("system error: setRenewConnectParameter error.");
        }
    }

    /**
     * 保持しているセッションID削除
     */
    public void deleteSessionID() {
        Log.d(TAG, "[Called] deleteSessionID()");
        // Forgets the session ID locally. Unlike disconnect(), it sends no disconnect request and
        // leaves the crid alone.
        EMAgentSettings.setSessionId(null);
    }

    /**
     * リレードメインの取得
     * @return
     */
    public String getRelayDomain() {
        Log.d(TAG, "[Called] getRelayDomain()");
        return EMAgentSettings.getRelayDomain();
    }

    /**
     * ルーティング更新のステータスをセットします.
     * @param isRoutingRenew
     */
    private void setRoutingRenewStatus(boolean isRoutingRenew) {
        Log.d(TAG, "[Called] setRoutingRenewStatus(isRoutingRenew=" + isRoutingRenew + ")");

        // The renewal flag and the agent stop setting are always set together here. The agent
        // stays stopped while renewal is marked in progress.
        this.isRoutingRenew = isRoutingRenew;
        EMAgentSettings.setStopAgent(isRoutingRenew);
    }

    /**
     * ルーティング更新のステータスを取得します.
     * 更新が開始されている場合はtrue.
     * @return 更新中ならtrue
     */
    private boolean isRoutingRenew() {

        return isRoutingRenew;
    }

    /**
     * 企業識別子、ユーザID、パスワード、端末識別子、利用登録結果処理フラグを中継サーバーに送信し、
     * 管理サーバードメイン等を取得します.
     *
     * @param ci
     * @param ui
     * @param up
     * @param ti
     * @param isChangePassword: パスワード変更機能で利用
     * @param upAes
     * @return AuthenticationInfo
     */
    private AuthenticationInfo connect(String ci, String ui, String up, String ti, boolean isChangePassword, String upAes) throws IOException, InterruptedException, EMException {
        Log.d(TAG, "[Called] connect(" + "ci=" + ci + ", ui=" + ui + ", ti=" + ti + ")");

        // リレーサーバーと通信を行う
        ConnectRelayServerClient controllerclient = new ConnectRelayServerClient(controllerDomain);

        // バージョン情報の取得用
        String appVer = "";
        // The version name is looked up by a fixed package name. Any failure sends an empty
        // version instead of ending the connect.
        try {
            appVer = currentActivity.getPackageManager().getPackageInfo("jp.privatra.kb.client_mitsuichemicals", PackageManager.GET_META_DATA).versionName;
        } catch (Exception e) {
            Log.e(TAG, "RSC0015", e.toString());
        }
        // Sends both password forms, the useAuthDialog and isChangePassword flags and the version.
        // Failures surface as exceptions that the worker maps to update results.
        controllerclient.requestConnection(ci, ui, up, ti, useAuthDialog, isChangePassword, upAes, appVer);

        // The domains are read from the client only after the request succeeds and are stored
        // before the authentication info is returned.
        String managerdomain = controllerclient.getManagerDomain();
        String relaydomain = controllerclient.getRelayDomain();
        setUpdateParameter(managerdomain, relaydomain, ui);

        return controllerclient.getAuthenticationInfo();
    }

    /**
     * 設定情報更新有無確認ダイアログ表示
     *
     * @param info
     */
    private void showUpdateInfoDialog(AuthenticationInfo info,  EMAgentDialog agentDialog) {
        Log.d(TAG, "[Called] showUpdateInfoDialog(" + "info=" + info + ")");

        // Builds one message from changed user settings and an application update notice, stores
        // the app_data_renew and app_renew flags in the SP_NAME preferences and sets the new-icon
        // visibility. Dialogs appear only when agentDialog is non-null. Any exception is logged
        // and ends the method.
        try {
            if(agentDialog != null) {
                agentDialog.changeMessageProgressDialog("登録ページ一覧を取得しています。");
            }
            String updateInfo_str = "";
            String userInfo_str = "";
            // ユーザーデータ更新check
            String sp_name = SP_NAME;
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
            EMSharedPreference.EMEditer editor = sp.edit();

            if (info != null) {
                // Per-user setting changes are checked only when the server returned
                // authentication info.
                ArrayList<String> updateInfo = Authentication.getAuthentication().checkUserSetting(info, false);

                if (updateInfo != null && updateInfo.size() > 0) {
                    // Every entry gets a trailing newline. For example, entries A and B give A,
                    // newline, B, newline.
                    for (int cnt = 0; cnt < updateInfo.size(); cnt++) {
                        userInfo_str += updateInfo.get(cnt);
                        if (cnt < updateInfo.size()) {
                            userInfo_str += "\n";
                        }
                    }
                }
            }

            // app_data_renew is only ever set to true here and is never reset by this method.
            if (userInfo_str != null && userInfo_str.length() > 0) {
                updateInfo_str += userInfo_str;
                editor.putBoolean("app_data_renew", true);
            }

            // The application update check runs only when e_appvup is "1", which is also the
            // default when the key is absent. Otherwise app_renew is forced to false.
            if (sp.getString("e_appvup", "1").equals("1")) {
                if(agentDialog != null) {
                    agentDialog.changeMessageProgressDialog("アプリ更新を確認しています。");
                }

                // アプリ更新情報の更新有無確認
                String appliUpdate_str = Authentication.getAuthentication().checkUpdateApplication();
                if (appliUpdate_str != null && appliUpdate_str.length() > 0) {
                    // The application notice goes before the user-setting lines in the combined
                    // message.
                    updateInfo_str = appliUpdate_str + updateInfo_str;
                    editor.putBoolean("app_renew", true);
                } else {
                    editor.putBoolean("app_renew", false);
                }
            } else {
                editor.putBoolean("app_renew", false);
            }
            // Both flags are written in one commit after all checks.
            editor.commit();

            // Any non-empty message shows the new icon and the update dialog. That dialog's button
            // leads through onDialogButtonClicked to the completion dialog.
            if (updateInfo_str != null && updateInfo_str.length() > 0) {
                String message = "\nメニューから更新してください。";
                message = updateInfo_str + message;
                WebViewActivity.setNewIconVisibility(View.VISIBLE);
                if(agentDialog != null) {
                    agentDialog.showDialog(DIALOG_ID_DISCONNECT_UPDATE, "新しいバージョンがあります", message, 1);
                }
            } else {
                WebViewActivity.setNewIconVisibility(View.INVISIBLE);
                if(agentDialog != null) {
                    agentDialog.showDialog(DIALOG_ID_ROUTING_RENEW_COMPLETE, "更新完了", "接続を更新しました。", 1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "RSC0005", "[msg] Thread.sleep:" + e.toString());
        }
    }

    /**
     * セッションが存在する場合にセッションを切り、接続ユーザークリア
     */
    public boolean disconnect() {
        Log.d(TAG, "[Called] disconnect()");

        // Returns true when there is no session ID. Otherwise it returns the server's answer, or
        // false on an exception.
        boolean result = true;
        String sId = EMAgentSettings.getSessionId();
        if (sId != null) {
            try {
                ConnectRelayServerClient controllerclient = new ConnectRelayServerClient(controllerDomain);
                result = controllerclient.disconnectConnection(sId);
                EMAgentSettings.setSessionId(null);
            } catch (Exception e) {
                Log.e(TAG, "RSC0006", e.toString());
                result = false;
            }

            // The crid is cleared only on a true result. The session ID, by contrast, is cleared
            // as soon as the request returns without throwing.
            if (result) {
                ArrayUtil.setCrid(null);
            }
        }
        return result;
    }

    /**
     * セッションが存在する場合にセッションを切り、接続ユーザークリア
     */
    public boolean disconnect(boolean isDiarog) {

        // 排他処理をする．
        synchronized (UpdateLock) {

            // Runs under UpdateLock, so it waits while updateConnectRoute is in its polling loop.
            EMAgentDialog agentDialog = new EMAgentDialog();
            if (isDiarog) {
                agentDialog.showProgressDialog("通信中", "接続を切断しています。");
                // Before disconnecting, waits in 100 ms steps for as long as the progress dialog
                // reports itself showing.
                while (agentDialog.isProgressDialogShowing) {
                    // Wait
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Log.e(TAG, "RSC0007", "[msg] Thread.sleep:" + e.toString());
                    }
                }
            }

            // The plain disconnect does the server call. This wrapper only adds the lock and the
            // optional progress dialog.
            boolean result = disconnect();

            if (isDiarog)
                agentDialog.deleteProgressDialog();

            return result;
        }
    }

    /**
     * [method]<br>
     * ダイアログボタン押下処理
     * ボタンIDによりダイアログのボタン押下後の処理を切り替えをする.<br>
     *
     * @param dialog 表示ダイアログ
     * @param which ボタンIDが格納
     * @param dialogid ダイアログID
     */
    public void onDialogButtonClicked(DialogInterface dialog,
                                      int which, int dialogid) {

        // Receives every button press, with the dialog's ID and a DialogInterface button constant
        // in which. Several cases clear the renewal flag, which releases the polling loops in
        // updateConnectRoute and changePassword.
        Log.d(TAG, "[Called] onDialogButtonClicked(" + "dialog="
                + dialog + ", " + "which=" + which + ", "
                + "dialogid=" + dialogid +")");

        switch (dialogid) {
            case DIALOG_ID_ROUTING_RENEW:
                Log.d(TAG, "[Called] DIALOG_ID_ROUTING_RENEW");

                // Any button other than positive counts as a user cancel.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String ui = renewDialog.getUserId();
                    String up = renewDialog.getUserPassword();

                    // With either field empty, a no-input dialog appears and the renewal flag
                    // stays set. Pressing that dialog's button then records UPDATE_STATUS_NO_INPUT
                    // and ends the wait.
                    if(ui == null || up == null || ui.length() <= 0 || up.length() <= 0) {
                        // 未入力の場合は該当接続更新ダイアログでダイアログに未入力メッセージを出す。

                        String id = currentActivity.getString(R.string.initialize_label_userid);
                        String pass = currentActivity.getString(R.string.initialize_label_userpassword);
                        String message;

                        // Names the password when a user ID was typed and the user ID otherwise.
                        // Both fields empty therefore reports only the user ID.
                        if(ui != null && ui.length() > 0) {
                            message = pass + "が未入力です";
                        } else {
                            message = id + "が未入力です";
                        }

                        EMAgentDialog agentDialog = new EMAgentDialog();
                        agentDialog.showDialog(DIALOG_ID_RENEW_DIALOG_NOINPUT, "エラー", message,
                                2);
                        break;
                    }

                    // Starts the worker thread; the flag stays set until that worker finishes.
                    startupdateConnectRoute(ui, up);

                    break;
                } else {
                    // Ends the renewal as cancelled, which releases the wait in updateConnectRoute
                    // with UPDATE_STATUS_USER_CANSEL.
                    update_result = UPDATE_STATUS_USER_CANSEL;
                    setRoutingRenewStatus(false);
                }
                break;
            case DIALOG_ID_APPFINISH:

                Intent intent = currentActivity.getIntent();
                // Hands result 9999 and the Activity's own intent back to its caller before
                // finishing it.
                currentActivity.setResult(9999, intent);
                currentActivity.finish();
                break;
            case DIALOG_ID_DISCONNECT_UPDATE:
                // After the update notice is acknowledged, the completion dialog follows, and its
                // button clears the renewal flag.
                EMAgentDialog agentDialog = new EMAgentDialog();
                agentDialog.showDialog(DIALOG_ID_ROUTING_RENEW_COMPLETE, "更新完了", "接続を更新しました。", 1);
                break;
            case DIALOG_ID_RENEW_DIALOG_NOINPUT:
                update_result = UPDATE_STATUS_NO_INPUT;
                setRoutingRenewStatus(false);
                break;
            case DIALOG_ID_ROUTING_RENEW_COMPLETE:
            case DIALOG_ID_CR_DOMAIN_CHANGE_COMPLETE:
                // Closing either completion dialog clears the renewal flag and the agent stop
                // setting.
                setRoutingRenewStatus(false);
                break;
            case DIALOG_ID_EXPIRATION_DATE_ERROR:
                // The expiry notice leads to the password form. The error and retry cases below
                // reopen the same form.
                showChangePassword();
                break;
            case DIALOG_ID_CHANGE_PASSWORD:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // Checked before any request, so an offline device gets a retry dialog that
                    // reopens the form.
                    boolean isConnect = checkNetWorkConnected();
                    if(!isConnect) {
                        EMAgentDialog agentdialog = new EMAgentDialog();
                        EMDialog emdialog = agentdialog.getDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。", 1);

                        emdialog.postShowDialog();
                        break;
                    }
                    // changePasswordに移行
                    changePassword();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Cancelling during a combined change restores controllerDomain from the
                    // user-info preferences. If the read fails, the current domain is kept.
                    if (isChangeCRAndPassword) {
                        isChangeCRAndPassword = false;

                        try {
                            // 切り替えfailedの場合は、元の接続先にする。
                            controllerDomain = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO").getString("controller", null);
                        } catch (Exception e) {
                            Log.e(TAG, "RSC0016", e.toString());
                        }
                    }
                }
                break;
            case DIALOG_ID_CHANGE_PASSWORD_ERROR:
                showChangePassword();
                break;
            case DIALOG_ID_CHANGE_PASSWORD_RETRY:
                showChangePassword();
                break;
            case DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR:
                EMAgentDialog ed = new EMAgentDialog();
                // After the combined change, the domain-switch completion dialog is shown; its
                // button clears the renewal flag.
                ed.showDialog(RelayServerControler.DIALOG_ID_CR_DOMAIN_CHANGE_COMPLETE, "接続先切替完了", "接続先の切替に成功しました。\n接続先切替画面で、「現在接続中のサーバドメイン」が切り替わったことを確認してください。", 1);
                break;
            default:
                break;
        }
    }

    /**
     * アカウントロック クリア
     */
    public void clearAccountLock() {
        Log.d(TAG, "[Called] clearAccountLock()");
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            EMSharedPreference.EMEditer editor = sp.edit();

            // Clear account lock, that means set count==0
            if (editor != null) {
                // Zero restarts the count that checkAccountLock compares against e_na. Preference
                // failures are logged and swallowed.
                editor.putInt("network_failed_count", 0);
                editor.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "RSC0008", "[msg] clearAccountLock() error : " + e.toString());
        }
    }

    /**
     * アカウントロック チェック
     */
    public void checkAccountLock() {
        Log.d(TAG, "[Called] checkAccountLock()");
        // FAILED is set first, so callers see it whenever no lock follows, including when reading
        // preferences throws.
        update_result = UPDATE_STATUS_FALSE;
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);

            int failed_count = sp.getInt("network_failed_count", 0);

            int allowed_times = sp.getInt("e_na", 0);
            Log.d(TAG, "failedCount==" + failed_count);
            ++failed_count;

            // The stored count plus one is compared with e_na, which defaults to 0. For example, a
            // count of 2 and e_na of 3 gives 3, which is not below 3, so a lock is requested. With
            // e_na absent, every call requests a lock.
            if (failed_count < allowed_times) {
                // 失敗回数をインクリメントして保存
                EMSharedPreference.EMEditer editor = sp.edit();
                Log.d(TAG, "e.putInt(" + failed_count + ")");
                editor.putInt("network_failed_count", failed_count);
                editor.commit();
            } else {
                update_result = UPDATE_STATUS_ACCOUNT_LOCK;
                accountLock();
            }
        } catch (Exception e) {
            Log.e(TAG, "RSC0009", "[msg] checkAccountLock() error : " + e.toString());
        }
    }

    private void accountLock() {
        // The lock request runs on a new thread, so checkAccountLock returns with ACCOUNT_LOCK
        // before the request finishes.
        Log.d(TAG, "[Called] accountLock()");
        // アカウントロックを要求する
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AccountLock accountLock = new AccountLock();
                accountLock.requestAccountLock();
            }
        };
        (new Thread(r)).start();
    }

    /**
     * [method]<br>
     * アプリケーション強制更新
     *
     * @param appVer アプリバージョン
     * @return 更新チェック結果
     */
    public String updateApplication(String appVer) throws IOException {
        Log.d(TAG, "[Called] updateApplication()");

        // A new client is built for the current domain on each call, and IOException passes to the
        // caller.
        ConnectRelayServerClient controllerclient = new ConnectRelayServerClient(controllerDomain);
        return controllerclient.updateApplication(appVer);
    }

    /**
     * アカウントをロックする
     *
     * @return boolean
     * @throws IOException
     * @throws InterruptedException
     */
    public boolean lockAccount() throws IOException, InterruptedException {
        // Uses the stored ci, ui and ti, and blocks the calling thread until the server answers.
        ConnectRelayServerClient controllerclient = new ConnectRelayServerClient(controllerDomain);
        return controllerclient.lockAccount(ci, ui, ti);
    }

    /**
     * パスワード変更画面を表示する。
     * @param isError 有効期限切れ発生の場合（true）は、その旨のダイアログを表示後に
     *                パスワード変更画面を表示する、それ以外の場合はそのまま、パスワード変更
     *                画面を表示する。
     */
    public void showChangePassword(final boolean isError) {
        Log.d(TAG, "[Called] changePassword(isError=" + isError + ")");

        // Always moves to a new thread. With isError, the expiry dialog is shown and its button
        // opens the form later; otherwise the form opens at once.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                EMAgentDialog dialog = new EMAgentDialog();
                if(isError) {
                    dialog.showDialog(DIALOG_ID_EXPIRATION_DATE_ERROR, "有効期限切れ", "パスワードの有効期限が切れています。", 2);
                } else {
                    showChangePassword();
                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * パスワード変更画面を表示する。
     */
    private void showChangePassword() {
        Log.d(TAG, "[Called] showChangePassword()");

        // Each call builds a new form and replaces the one changePassword reads its fields from.
        passwordChangeDialog = new EMAgentDialog().getDialog(
                                    DIALOG_ID_CHANGE_PASSWORD,
                                    "パスワード変更",
                                    "",
                                    7
                               );
        passwordChangeDialog.setUserId(ui);
        passwordChangeDialog.postShowDialog();
    }

    /**
     * パスワード変更処理を行う。
     */
    private void changePassword() {
        Log.d(TAG, "[Called] changePassword()");
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // All four fields come from the current form. Validation stops at the first
                // failing check and shows an error dialog whose button reopens the form.
                String ui = passwordChangeDialog.getUserId();
                String bp = passwordChangeDialog.getUserPassword();
                String ap1 = passwordChangeDialog.getNewUserPassword1();
                String ap2 = passwordChangeDialog.getNewUserPassword2();

                // 文字列入力チェック
                if(ui == null || ui.length() == 0 ||
                   bp == null || bp.length() == 0 ||
                   ap1 == null || ap1.length() == 0 ||
                   ap2 == null || ap2.length() == 0) {
                    EMAgentDialog dialog = new EMAgentDialog();
                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_ERROR, "入力エラー", "未入力の項目があります。", 2);
                    return;
                }

                // 文字列文字数チェック
                if(ap1.length() < 4 || ap2.length() < 4) {
                    // Reached when either new password is shorter than 4 characters. For example,
                    // "abc" stops here while "abcd" goes on to the match and pattern checks.
                    EMAgentDialog dialog = new EMAgentDialog();
                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_ERROR, "入力エラー", "パスワードは4文字以上で入力してください。", 2);
                    return;
                }

                // 再入力パスワードの一致チェック
                if(!ap1.equals(ap2)) {
                    EMAgentDialog dialog = new EMAgentDialog();
                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_ERROR, "入力エラー", "新しいユーザパスワードと新しいユーザパスワード（確認）が一致しません。", 2);
                    return;
                }

                // 文字種チェック
                if(!PatternMatch.checkPasswordPattern(ap1)) {
                    // Only ap1 is checked, since the previous step already proved ap2 equal to it.
                    EMAgentDialog dialog = new EMAgentDialog();
                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_ERROR, "入力エラー", "新しいユーザパスワードに入力不可の文字があります。", 2);
                    return;
                }

                // セッション切断・ルーティングの更新
                setRoutingRenewStatus(true);
                // The flag is set just before this call because startupdateConnectRoute does not
                // set it itself. Otherwise the wait below could see it clear before the worker
                // ran. The renewal with the current password (bp) must succeed before the change
                // is requested.
                startupdateConnectRoute(ui, bp, true);

                // 処理完了までwait
                while(isRoutingRenew()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Log.e(TAG, "RSC0010", "[msg] Thread.sleep:" + e.toString());
                    }
                }

                // 更新結果確認
                if(isConnectCheckStatus()) {
                    // ハッシュ化
                    bp = HeaderUtil.makeHashString(bp);

                    // セッション解放前の処理
                    EMAgentDialog dialog = new EMAgentDialog();
                    // bp was hashed just above, only after the renewal, because the worker needed
                    // the plain value to hash and encrypt it itself.
                    try {
                        // パスワード変更
                        int resultCode = Authentication.getAuthentication().changePassword(ui, bp, ap1);
                        // 0 shows a completion dialog and keeps the session. Every other code ends
                        // the session, and 1 also shows a failure dialog.
                        switch(resultCode) {
                            case 0:
                                // In the combined flow, dialogs use
                                // DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR so the domain-switch
                                // completion follows. Otherwise ID 0 falls to the default case and
                                // ends the flow.
                                if (isChangeCRAndPassword) {
                                    isChangeCRAndPassword = false;
                                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR, "完了", "パスワード変更が完了しました。", 2);
                                } else {
                                    isChangeCRAndPassword = false;
                                    dialog.showDialog(0, "完了", "パスワード変更が完了しました。", 2);
                                }
                                break;
                            case 1:
                                if (isChangeCRAndPassword) {
                                    isChangeCRAndPassword = false;
                                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR, "失敗", "パスワード変更に失敗しました。", 2);
                                    disconnect(false);
                                } else {
                                    isChangeCRAndPassword = false;
                                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "失敗", "パスワード変更に失敗しました。", 2);
                                    disconnect(false);
                                }
                                break;
                            default:
                                // Unlisted codes show no dialog. In the combined flow, the
                                // domain-switch completion is triggered directly through
                                // onDialogButtonClicked.
                                if (isChangeCRAndPassword) {
                                    isChangeCRAndPassword = false;
                                    onDialogButtonClicked(null, 0, DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR);
                                }
                                // エラーでもセッション解放
                                disconnect(false);
                                break;
                        }
                    } catch (AuthenticationException e) {
                        Log.e(TAG, "RSC0011", "[msg] catch " + e.toString());
                        // Status 6 shows the lock message on a new thread, while 5 and 14 show a
                        // server error or the exception's own message. Other statuses count a
                        // failure and show a failure dialog only if no lock followed. The session
                        // is ended in every case.
                        if (e.getStaus() == 6) {
                            isChangeCRAndPassword = false;
                            Runnable r1 = new Runnable() {
                                @Override
                                public void run() {
                                    AccountLock accountLock = new AccountLock();
                                    accountLock.showAccountLockMessage();
                                }
                            };
                            (new Thread(r1)).start();
                        } else if(e.getStaus() == 5) {
                            if (isChangeCRAndPassword) {
                                isChangeCRAndPassword = false;
                                dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR, "サーバエラー", "サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。", 2);
                            } else {
                                isChangeCRAndPassword = false;
                                dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "サーバエラー", "サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。", 2);
                            }
                        } else if(e.getStaus() == 14) {
                            if (isChangeCRAndPassword) {
                                isChangeCRAndPassword = false;
                                dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR, "ポリシー違反", e.getMessage(), 2);
                            } else {
                                isChangeCRAndPassword = false;
                                dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "ポリシー違反", e.getMessage(), 2);
                            }
                        } else {
                            checkAccountLock();
                            if(update_result == UPDATE_STATUS_FALSE) {
                                if (isChangeCRAndPassword) {
                                    isChangeCRAndPassword = false;
                                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR, "失敗", "パスワード変更に失敗しました。", 2);
                                } else {
                                    isChangeCRAndPassword = false;
                                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "失敗", "パスワード変更に失敗しました。", 2);
                                }
                            }
                        }
                        // エラーでもセッション解放
                        disconnect(false);
                    } catch (IOException e) {
                        Log.e(TAG, "RSC0012", e.toString());
                        if (isChangeCRAndPassword) {
                            isChangeCRAndPassword = false;
                            dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR, "エラー", "サーバでエラーが発生しました。管理者に問い合わせてください。", 2);
                        } else {
                            isChangeCRAndPassword = false;
                            dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "エラー", "サーバでエラーが発生しました。管理者に問い合わせてください。", 2);
                        }
                        // エラーでもセッション解放
                        disconnect(false);
                    } catch (Exception e) {
                        Log.e(TAG, "RSC0013", e.toString());
                        if (isChangeCRAndPassword) {
                            isChangeCRAndPassword = false;
                            dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_OK_CHANGE_CR, "エラー", e.toString(), 2);
                        } else {
                            isChangeCRAndPassword = false;
                            dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "エラー", e.toString(), 2);
                        }
                        // エラーでもセッション解放
                        disconnect(false);
                    }
                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * 更新結果の状態をチェックする.<br>
     * @return boolean
     */
    private boolean isConnectCheckStatus() {
        // Turns update_result into a boolean and shows the matching error dialog. Combined-flow
        // errors use ID 0, which ends the flow; otherwise DIALOG_ID_CHANGE_PASSWORD_RETRY reopens
        // the form. ACCOUNT_LOCK shows no dialog here.
        Log.d(TAG, "[Called] isConnectCheckStatus()"+ " update_result=" + update_result);

        boolean result = false;
        EMAgentDialog dialog = new EMAgentDialog();
        switch (update_result) {
            case UPDATE_STATUS_TRUE:

                // 各種最終更新時刻をセットします
                EMAgentSettings.setLastUpdateTime();
                // Only success stamps the update times and lets the password change go ahead.
                result = true;
                break;
            case UPDATE_STATUS_FALSE:
                if (isChangeCRAndPassword) {
                    dialog.showDialog(0, "エラー", "接続更新に失敗しました。", 2);
                } else {
                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "エラー", "接続更新に失敗しました。", 2);
                }
                break;
            case UPDATE_STATUS_SYSTEMERROR:
                if (isChangeCRAndPassword) {
                    dialog.showDialog(0, "サーバエラー", "サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。", 2);
                } else {
                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "サーバエラー", "サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。", 2);
                }
                break;
            case UPDATE_STATUS_ACCOUNT_LOCK:
                // Do nothing
                break;
            case UPDATE_STATUS_TIERROR:
                if (isChangeCRAndPassword) {
                    dialog.showDialog(0, "認証エラー", "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
                } else {
                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "認証エラー", "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
                }
                break;
            case UPDATE_STATUS_EXPIRATION_DATE_ERROR:
                if (isChangeCRAndPassword) {
                    dialog.showDialog(0, "有効期限切れ", "パスワードの有効期限が切れています。", 2);
                } else {
                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "有効期限切れ", "パスワードの有効期限が切れています。", 2);
                }
                break;
            case UPDATE_STATUS_CER_NOTHING_CONNECTION:
                if (isChangeCRAndPassword) {
                    dialog.showDialog(0, "エラー", "接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。", 2);
                } else {
                    dialog.showDialog(DIALOG_ID_CHANGE_PASSWORD_RETRY, "エラー", "接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。",2);
                }
                break;
            default:
                Log.e(TAG, "Unexpected value!!!!  result is " + result);
                break;
        }

        // A failed combined change clears its flag and restores the stored domain, except on
        // account lock, where the attempted domain is kept.
        if(isChangeCRAndPassword) {
            if(update_result != UPDATE_STATUS_TRUE) {
                isChangeCRAndPassword = false;

                if(update_result != UPDATE_STATUS_ACCOUNT_LOCK) {
                    try {
                        // 切り替えfailedの場合は、元の接続先にする。
                        controllerDomain = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO").getString("controller", null);
                    } catch (Exception e) {
                        Log.e(TAG, "RSC0017", e.toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * ネットワーク接続状態の確認
     *
     * @return true : 接続中, false : 未接続
     */
    public boolean checkNetWorkConnected() {
        Log.d(TAG, "[Called] checkNetWorkConnected()");

        boolean result = false;

        // Needs currentActivity set. With no active network the result stays false.
        ConnectivityManager cm = (ConnectivityManager)currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo != null) {
            result = nInfo.isConnected();
        }

        return result;
    }

    /**
     * メニューからの更新処理か
     * @param value
     */
    public void isCalledMenu(boolean value) {
        // Each worker run reads this once at its start. It decides whether a plain renewal shows
        // progress and update dialogs.
        isCalledMenu = value;
    }

    /**
     * 変更内容（接続先,パスワード）フラグ<br>
     * @param value
     */
    public void isChangeCRAndPassword(boolean value) {
        // Set by the caller before a combined domain and password change. It is cleared when the
        // server step succeeds or fails, or when the form is cancelled.
        isChangeCRAndPassword = value;
    }
}
