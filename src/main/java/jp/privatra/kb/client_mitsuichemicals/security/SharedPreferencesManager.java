/*
 * Holds the key strings and file names for the app's preference files and hands out
 * EMSharedPreference wrappers over Android SharedPreferences. Every method shares two static
 * fields: a Context set by initialize(), which opens the files, and a subscriber ID set by
 * setSubScriberID(), which is passed to each EMSharedPreference created. Calls that take no
 * Activity read the stored Context, so initialize() must run before getSharedPreferences(String),
 * clearData(), clearUserData(), getBoolean() or putBoolean(). getBoolean() and putBoolean() work
 * only on the file named by SHAREDPREFERENCE_NAME, and they log failures instead of throwing them.
 */
package jp.privatra.kb.client_mitsuichemicals.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 設定値管理クラス SharedPreferencesManager
 * ＜概要＞ 設定値の取り扱いを管理するクラスです。 SharedPreferencesの暗号化、更新も行います。
 *
 */
public class SharedPreferencesManager{
    // ログタグ
    private static final String TAG = "SharedPreferencesManager";

    // 開酢ブラウザーの設定値管理キー
    // 設定ファイル名
    public static final String SHAREDPREFERENCE_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
    // 証明書設定値保存用
    public static final String SHAREDPREFERENCE_NAME_USERINFO = "SHAREDPREFERENCE_NAME_USERINFO";
    /**
     * Each SP_KEY_ constant is a key inside a preference file, not a file name. Changing a value
     * changes which stored entry every reader and writer of that constant addresses, so anything
     * saved under the old string is no longer reached through the constant.
     */
    public static final String SP_KEY_APOV = "e_apov";
    // VersionInfo(iif)
    public static final String SP_KEY_IIF = "iif";
    // 一時取得会社コード(checkUserInfoJob(ti))
    public static final String SP_KEY_TI = "ti";
    //     会社コード(checkUserInfoJob(ci))
    public static final String SP_KEY_CI = "ci";
    //     AES鍵
    public static final String SP_KEY_UP_AES_KEY = "upAESKey";
    //   ユーザーID(checkUserInfoJob(ui))
    public static final String SP_KEY_UI = "ui";
    // NA(ユーザー名)
    public static final String SP_KEY_NA = "e_na";
    // EP(メールアドレス)
    public static final String SP_KEY_EP = "ep";
    // SV(署名)
    public static final String SP_KEY_SV = "e_sv";
    // 証明書使用可否
    public static final String SP_KEY_CLIENT_CERTIFICATE_ENABLE = "clientCertificateEnable";
    // ST(署名鍵)
    public static final String SP_KEY_ST = "e_st";
    // クライアント証明書パスワード
    public static final String SP_KEY_CLIENT_CER_PASSWD = "clientCerPasswd";
    // LDAP使用可否
    public static final String SP_KEY_LDAP_ENABLE = "ldapEnable";
    // ウィンドウを閉じる際の確認の有効フラグ
    public static final String SP_KEY_WINDOW_CLOSE_CONFIRM_ENABLED = "windowCloseConfirm_enabled";
    // SA(バックアップパスワード)
    public static final String SP_KEY_SA = "e_sa";
    // ソフトキーボード
    // 背景色
    public static final String SP_KEY_EDIT_TEXT_BGCOLOR = "editText_bgcolor";
    // 文字色
    public static final String SP_KEY_EDIT_TEXT_COLOR = "editText_color";
    // サイズ(dp)
    public static final String SP_KEY_EDIT_TEXT_SIZE = "editText_size";
    // イメージ編集
    // 編集範囲の直近状態
    public static final String SP_KEY_IMAGEEDIT_IS_WRITE = "imageedit_is_write";
    // 編集ツールの直近状態
    public static final String SP_KEY_IMAGEEDIT_TOOL = "imageedit_tool";
    // カラーパレットの直近状態
    public static final String SP_KEY_IMAGEEDIT_COLOR = "imageedit_color";
    // カラーパレットの直近状態の新キー
    public static final String SP_KEY_IMAGEEDIT_COLOR_V3 = "imageedit_color_v3";
    // 書き込み線の太さの直近状態
    public static final String SP_KEY_IMAGEEDIT_LINE_SIZE = "imageedit_line_wedth";
    // 書き込み線の太さの直近状態の新キー
    public static final String SP_KEY_IMAGEEDIT_LINE_SIZE_V3 = "imageedit_line_wedth_v3";
    // 許可されたアプリ
    public static final String SP_KEY_ALLOWED_APPS = "allowed_apps";
    // Push
    // FCMから取得した通知先ID
    public static final String SP_KEY_PUSH_ID = "pushID";
    // ContentDomainから送信されたPUSHコード
    public static final String SP_KEY_PUSH_SEND_DATA = "pushSendData";
    // 設定値からの変換済みのPush機能コード
    public static final String SP_KEY_PUSH_FUNCTION_CODE = "pushFunctionCode";
    // 通知先IDをcontentDomainに送信した回数
    public static final String SP_KEY_PUSH_ID_REQUEST_COUNT = "pushIDRequestCount";
    // contentDomainから通知先idが帰ってきた(200が帰ってきた)ことを判別する
    public static final String SP_KEY_PUSH_ID_REQUEST_END = "pushIDRequestEnd";
    // 通知先IDをcontentDomainに送信した日時
    public static final String SP_KEY_PUSH_ID_SEND_TIME = "pushIDSendTime";
    // 新しい通知先ID
    public static final String SP_KEY_NEW_PUSH_ID = "pushNewID";
    // IMAGE編集 ツール画像
    public static final String SP_KEY_IMAGEEDIT_TOOL_DRAWABLE = "imageedit_tool_drawable";
    // アプリのPush機能設定可否
    public static final String SP_KEY_PUSH_ENABLE = "pushEnable";
    // 画像編集範囲設定保存領域
    public static final String SP_KEY_RECT_LINE_COLOR = "rectLineColor";
    /**
     * The rect line colour, line size and background colour are three separate entries, so each
     * one is read and written independently of the others.
     */
    public static final String SP_KEY_RECT_LINE_SIZE = "rectLineSize";
    public static final String SP_KEY_RECT_BGCOLOR = "rectBgColor";
    // ユーザー操作任意ロック関連
    // ロック何時間後の実行かを表すキー
    public static final String SP_KEY_LOCK = "lock";
    // パスワード
    public static final String SP_KEY_LOCK_PASSWORD = "lockpassword";
    // 任意ロックを使うかのフラグ
    public static final String SP_KEY_ISSCREENLOCK = "isScreenLock";
    // バージョンアップ関連
    public static final String SP_KEY_APPLICATION_VERSIONUP = "e_appvup";
    // バージョン
    public static final String SP_KEY_APP_VER = "app_ver";
    // バージョンコード
    public static final String SP_KEY_APP_CODE = "app_code";
    public static final String SP_KEY_LINE_ENDPOINT = "lineEndpoint";
    // 初期設定時の入力項目チェックの成功フラグ
    public static final String SP_KEY_INITIALIZE = "initizlize";
    // クライアント証明書有効期限警告表示判定
    public static final String SP_KEY_CLIENT_CER_EXPIERED_DIALOG_VIEW_FLAG = "clientCerExpiredDialogViewFlag";
    public static final String SP_KEY_CLIENT_CER_EXPIERED_DIALOG_SHOW_DAY = "clientCerExpiredDialogShowDay";

    // ＋αファイルインポート・エクスポート関連
    // サーバーから取得した最新の一時会社コードを保持
    public static final String SP_KEY_DEFAULT_ID = "default_Id";
    // 設定値取得後すぐに前段の画面へ戻るためのフラグ
    public static final String SP_KEY_AUTHENTICATION_END = "authentication_end";
    // 認証ダイアログを利用するかどうかのフラグ
    public static final String SP_KEY_USE_AUTHENTICATION_DIALOG = "e_afl";
    // 設定値送信を実施するフラグ
    public static final String SP_KEY_SEND_SETTING_INFO = "send_setting_info";
    // 設定値更新時刻
    public static final String SP_KEY_UPDATE_USER_SETTING_TIME = "updateUserSettingTime";
    // ユーザーが入力したAES鍵
    public static final String SP_KEY_UP_AES_KEY_USER_INPUT = "upAESKeyUserInput";
    // マルチウィンドウを利用するかどうかのフラグ
    public static final String SP_KEY_USE_MULTI_WINDOW = "e_mlt";

    // その他条件
    // バックキー押下禁止側
    public static final String SP_KEY_BACKKEY = "e_backkey";
    // アプリ基盤起点でフォアグラウンドであるかのフラグを保存するキー
    public static final String SP_KEY_APPLI_FORE_GROUND = "appliForeGround";
    // コピー文字列保持用のキー
    public static final String SP_KEY_COPY_STRING = "key_copy_string";
    public static final String SP_KEY_EXT_PAGE_SETTINGS = "ext_page_settings";

    public static final String SP_KEY_STAMP = "stamp";

    // クライアント証明書設定
    // 判定時の年月日を比較用に保存する
    public static final String SP_KEY_CHECK_USER_INFO_DATE = "checkUserInfoDate";
    // 音声翻訳
    public static final String SP_KEY_VOICE_TRANSLATION = "voice_translation";
    // ページ情報取得のタイムアウト
    public static final String SP_KEY_PAGEINFO_TIMEOUT = "pageInfoTimeout";
    public static final String SP_KEY_APP_RENEW = "app_renew";
    public static final String SP_KEY_APP_DATA_RENEW = "app_data_renew";

    // sql cipher移行に関するSharedpreferences
    // 移行済の場合、過去のiv keyを保存する場所のキー
    public static final String SP_KEY_MEDIADATA_CRYPTOIV = "mediadata_cryptoiv";
    /**
     * The IV and key each have their own key string, and SP_KEY_SQL_CIPHER_MIGRATE below has a
     * third; writing one of them leaves the other two unchanged.
     */
    public static final String SP_KEY_MEDIADATA_CRYPTOKEY = "mediadata_cryptokey";
    // SQLcipherへの移行が済んでいるかを表すキー
    public static final String SP_KEY_SQL_CIPHER_MIGRATE = "sql_cipher_migrate";
    // 初期化が失敗した場合
    // 初期化フラグ 初期化失敗時はfalseを設定 初期化成功時にはtrueに変更される。
    public static final String SP_KEY_INITIALIZATION_FAILED = "init_failed";
    // 初期化失敗時のカウント ＋αファイルわ受け取れなかった際は0とする
    public static final String SP_KEY_INITIALIZATION_FAILED_COUNT = "init_failed_count";
    // lockpassword期限切れ時のカウントを与える
    public static final String SP_KEY_SCREENLOCK_FAILED_COUNT = "screenlock_failed_count";
    // ネットワーク失敗時のカウント
    public static final String SP_KEY_NETWORK_FAILED_COUNT = "network_failed_count";
    // V0110以前のサーバーを利用しているかのフラグ
    public static final String SP_KEY_UNDER_V0110_SERVER = "under_v0110_server";
    // 媒体の暗号化判定フラグ
    public static final String SP_KEY_IS_MEDIA_ENCRYPT = "isMediaEncrypt";
    // プリンタ設定 表示判定フラグ
    public static final String SP_KEY_IS_VISIBLE_PRINT_MENU = "isVisiblePrintMenu";
    // プリンタ設定 BROTHER印刷可否判定フラグ
    public static final String SP_KEY_IS_PRINTABLE_BROTHER = "isPrintableBrother";
    // プリンタ設定 AIRPRINT印刷可否判定フラグ
    public static final String SP_KEY_IS_PRINTABLE_AIRPRINT = "isPrintableAirprint";
    // セキュアプリント可否判定フラグ
    public static final String SP_KEY_IS_SECURE_PRINT = "isSecurePrint";
    // IMAGE MEDIA
    public static final String SP_KEY_DOMAIN_MANAGER = "manager";
    // MEDIA RELAY
    public static final String SP_KEY_DOMAIN_RELAY = "relay";
    // RELAY CONTROLLER
    public static final String SP_KEY_DOMAIN_RELAY_CONTROLLER = "controller";

    // EMSharedPreferenceの生成に必要なApplicationContext
    private static Context activity = null;

    // 設定値の暗号化に用いるsubscriberId
    private static String KAISAKUBROWSER_SUBSCRIBER_ID = null;

    /**
     * EMSharedPreferenceの取得処理
     * @param spName 取得対象のSharedPreferencesのアイテム名
     * @return EMSharedPreferences 対象のSharedPferencesの値
     *
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     */
    public static EMSharedPreference getSharedPreferences(String spName)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        // IN: spName 取得するIDの名前
        // OUT:EMSharedPreference
        Log.d(TAG, "[Called] getSharedPreferences(spName=" + spName + ")");

        // SharedPreference取得
        SharedPreferences sp = activity.getSharedPreferences(spName, Context.MODE_PRIVATE);

        //取得したSharedPreferencesをEMSharedPreferenceに渡す
        Log.d(TAG, "[msg] KAISAKUBROWSER_SUBSCRIBER_ID set=" + (KAISAKUBROWSER_SUBSCRIBER_ID != null));
        // The file is wrapped with whatever subscriber ID is stored at this moment, which is null
        // if setSubScriberID() has not run; the log line above records only whether the ID is set,
        // never its value. Here activity is the static Context from initialize(), so calling this
        // first dereferences null and throws NullPointerException.
        return EMSharedPreference.getInstance(sp, KAISAKUBROWSER_SUBSCRIBER_ID);
    }

    /**
     * EMSharedPreferenceの取得処理
     * @param activity foreGroundActivity
     * @param spName 取得対象のSharedPreferencesのアイテム名
     *
     * @return EMSharedPreferences 対象のSharedPferencesの値
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     */
    public static EMSharedPreference getSharedPreferences(Activity activity, String spName)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        // IN: spName 取得するIDの名前
        // OUT:EMSharedPreference
        Log.d(TAG, "[Called] getSharedPreferences(spName=" + spName + ")");

        // SharedPreference取得
        SharedPreferences sp = activity.getSharedPreferences(spName, Context.MODE_PRIVATE);
        //取得したSharedPreferencesをEMSharedPreferenceに渡す
        Log.d(TAG, "[msg] KAISAKUBROWSER_SUBSCRIBER_ID set=" + (KAISAKUBROWSER_SUBSCRIBER_ID != null));
        // Unlike the one-argument overload, this opens the file through the given Activity instead
        // of the stored Context, so it works before initialize(). The parameter shadows the static
        // field of the same name, which is not changed.
        return EMSharedPreference.getInstance(sp, KAISAKUBROWSER_SUBSCRIBER_ID);
    }

    /**
     * ＜概要＞ 設定値を破棄するためのメソッド
     *
     */
    public static void clearData() {
        // IN: void
        // OUT:void
        Log.d(TAG, "[Called] clearData()");
        // SharedPreferencesの取得
        SharedPreferences sp =
                activity.getSharedPreferences(SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
        // 設定ファイルエディタオープン
        SharedPreferences.Editor editor = sp.edit();
        // キーに紐づく値の破棄
        editor.clear();
        // commit() writes synchronously and returns whether the clear reached storage. Only the
        // file named by SHAREDPREFERENCE_NAME is emptied, which removes every key in it, including
        // the screen-lock password saved by ScreenLockPasswordActivity.
        editor.commit();
    }

    /**
     * Empties only the SHAREDPREFERENCE_NAME_USERINFO file. Like clearData(), it edits the raw
     * SharedPreferences without EMSharedPreference, so it needs the Context from initialize() but
     * not the subscriber ID.
     */
    public static void clearUserData() {
        // IN: void
        // OUT:void
        Log.d(TAG, "[Called] clearUserData()");
        // SharedPreferencesの取得
        SharedPreferences sp =
                activity.getSharedPreferences(SHAREDPREFERENCE_NAME_USERINFO, Context.MODE_PRIVATE);
        // 設定ファイルエディタオープン
        SharedPreferences.Editor editor = sp.edit();
        // キーに紐づく値の破棄
        editor.clear();
        // clearData() and clearUserData() each clear a single file, so resetting both files takes
        // both calls.
        editor.commit();
    }

    /**
     * 対象は開酢ブラウザのSharedPreferences保存値
     * SharedPreferences内で利用する暗号鍵を保存する処理
     *
     * @param key 暗号鍵
     */
    public static void setSubScriberID(String key) {
        // IN: key
        // OUT:void
        Log.d(TAG, "[Called] setSubScriberID()");
        // SubscriberIDの保存
        KAISAKUBROWSER_SUBSCRIBER_ID = key;
    }

    /**
     * SharedPreferencesManagerの初期化
     *
     * @param activity
     */
    public static void initialize(Context activity) {
        // IN: applicationContext
        // OUT:void
        Log.d(TAG, "[Called] initialize(activity=" + activity + ")");
        // Replaces the shared Context used by every method that takes no Activity; a later call
        // overrides an earlier one. The Context is stored exactly as passed, so the caller decides
        // which Context is kept.
        SharedPreferencesManager.activity = activity;
    }

    /**
     * KAISAKUBROWSER_SUBSCRIBER_ID が取得できているかを返します
     *
     * @return カイサクブラウザの端末IDが取得できたかの判断 true 存在する false 存在しない
     */

    public static boolean existTerminalId() {
        // IN: void
        // OUT:boolean
        Log.d(TAG, "[Called] existTerminalId()");
        // This is only a null check: any non-null value set through setSubScriberID() counts as
        // present, and passing null there makes this false again.
        if (KAISAKUBROWSER_SUBSCRIBER_ID != null) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param key
     * @param defaultValue
     * 開酢ブラウザSharedPreferencesのBoolean値取得処理
     * @return boolean
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        // IN: key、デフォルト値
        // OUT:boolean
        boolean flg = false;
        // flg starts as false, not defaultValue, so defaultValue reaches sp.getBoolean only after
        // the file has opened. For example, getBoolean(SP_KEY_PUSH_ENABLE, true) before
        // initialize() throws inside getSharedPreferences, is logged as SPM0001 and returns false.
        try {
            EMSharedPreference sp = null;

            // 対象のSharedPreferencesの取得
            sp = getSharedPreferences(SHAREDPREFERENCE_NAME);
            // The check guards against getInstance returning null; in that case flg stays false
            // whatever default was passed.
            if (sp != null) {
                // 対象のSharedPreferencesが存在した場合のみ値を取得する。
                flg = sp.getBoolean(key, defaultValue);
            }
        } catch (Exception e) {
            // 発生したException情報をログ出力
            Log.e(TAG, "SPM0001", e.toString());
        }
        return flg;
    }

    /**
     * 開酢ブラウザSharedPreferencesのBoolean値更新処理
     *
     * @param key
     * @param setValue
     */
    public static void putBoolean(String key, boolean setValue) {
        // IN: key、セットしたい値
        // OUT:void
        try {
            // Every failure, from opening the file through commit(), is caught and logged as
            // SPM0002. The caller gets no return value or exception to show that the value was not
            // saved.
            EMSharedPreference sp = null;

            // 対象のSharedPreferencesの取得
            sp = getSharedPreferences(SHAREDPREFERENCE_NAME);
            if (sp != null) {
                // 対象のSharedPreferencesが存在した場合のみ値を更新する。
                EMSharedPreference.EMEditer editer = sp.edit();
                // When edit() returns null, nothing is written and nothing is logged.
                if (editer != null) {
                    // 対象のSharedPreferencesの更新処理
                    editer.putBoolean(key, setValue);
                    // Each call commits a single key straight away. ScreenLockPasswordActivity
                    // uses its own EMEditer to store a String, a case this helper does not handle.
                    editer.commit();
                }
            }
        } catch (Exception e) {
            // 発生したException情報をログ出力
            Log.e(TAG, "SPM0002", e.toString());
        }
    }
}
