/*
 * Base activity that, on each start, records itself as the top activity and points the app-wide
 * helpers at itself: authentication, preferences, account lock, media storage, Web SQL database,
 * relay error screen, agent dialog and reconnect. checkTopActivity lets other code repeat the same
 * wiring for another activity when the recorded one differs. onResume and onPause store a
 * foreground flag that the push service reads to choose between dialog and notification.
 * isProcessKill treats a missing terminal ID as a sign the process was restarted and returns the
 * user to the browser screen.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import jp.privatra.kb.client_mitsuichemicals.addon.db.KaisakuWebSqlDatabase;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.agent.ConnectTo;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentDialog;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import jp.privatra.kb.client_mitsuichemicals.security.AccountLock;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 画面共通処理を行う。<br>
 * アプリ起動時にSharedPreference、認証機能、ファイル保存の機能を初期化する。
 */
public class CommonActivity extends Activity {

    private static final String TAG = "CommonActivity";
    private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
    /**
     * Last activity whose onStart ran; checkTopActivity compares against it by reference.
     */
    static private Activity topActivity = null;

    @Override
    protected void onStart() {
        Log.d(TAG, "[Called] onStart()");
        super.onStart();
        // Set before the helpers are initialised, so checkTopActivity then treats this activity as
        // already wired.
        topActivity = this;

        // 初回の認証コードを利用して、ログイン画面からのログインの認証を行う。
        Authentication.setActivity(this);

        // SharedPreferencesを実装したインスタンス。初期化
        SharedPreferencesManager.initialize(this);

        // アカウントロック機能 初期化
        AccountLock.initialize(this, new Handler());

        // ファイルの保存の実装を行う、ファイル管理のインスタンス
        MediaManager.getInstance(this);

        // Web SQL データベースの初期化
        KaisakuWebSqlDatabase.getInstance(this, null);

        // システムエラー画面起動用のアクティビティの設定
        RelayServerControler.setCurrentActivity(this);

        // エージェントダイアログ初期化
        EMAgentDialog.initialize(this, new Handler());

        // スクリーン録画防止機能対応
        if (Build.VERSION.SDK_INT >= 14) {
            // FLAG_SECURE blocks screenshots and screen recording of this window.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // 通信停止からの呼び出し機能のアクティビティ
        ConnectTo.setActivity(this);
    }

    /**
     * プロセスが生きていないことを確認する
     */
    public boolean isProcessKill() {
        Log.d(TAG, "[Called] isProcessKill()");
        final boolean result;
        // SharedPreferencesにTerminalIdが存在ない場合
        if (!SharedPreferencesManager.existTerminalId()) {
            Log.d(TAG, "[msg] no exist TerminalId");
            // KaisakuBrowserActivity画面を起動
            Intent intent = new Intent(this, KaisakuBrowserActivity.class);
            startActivityForResult(intent, 0);
            // finish() removes this screen from the back stack, so the user cannot return to it
            // from the browser screen launched above.
            finish();
            // プロセス強制終了を表す
            result = true;
        } else {
            // プロセスは強制終了されていない
            result = false;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            EMSharedPreference sp =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME);
            EMSharedPreference.EMEditer edit = sp.edit();
            // True while a subclass is resumed; FCMService reads this same key with a default of
            // false.
            edit.putBoolean("appliForeGround", true);
            edit.commit();
        } catch (Exception e) {
            // 例外そのものは厳密に処理をしない
            Log.e(TAG, "CMAC0001", e.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            EMSharedPreference sp =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME);
            EMSharedPreference.EMEditer edit = sp.edit();
            // Cleared on pause, so a push arriving while the app is in the background gets a
            // notification and no dialog.
            edit.putBoolean("appliForeGround", false);
            edit.commit();
        } catch (Exception e) {
            // 例外そのものは厳密に処理をしない
            Log.e(TAG, "CMAC0002", e.toString());
        }
    }

    static public void checkTopActivity(Activity activity, Handler handler) {
        // When the given activity is already the recorded one, nothing is re-initialised. Unlike
        // onStart, this path does not set FLAG_SECURE and uses the caller's handler instead of a
        // new one.
        if (topActivity != activity) {
            Log.d(TAG, "[DEVELOPER] checkTopActivity()");
            // 初回の認証コードを利用して、ログイン画面からのログインの認証を行う。
            Authentication.setActivity(activity);

            // SharedPreferencesを実装したインスタンス。初期化
            SharedPreferencesManager.initialize(activity);

            // アカウントロック機能 初期化
            AccountLock.initialize(activity, handler);

            // ファイルの保存の実装を行う、ファイル管理のインスタンス
            MediaManager.getInstance(activity);

            // Web SQL データベースの初期化
            KaisakuWebSqlDatabase.getInstance(activity, null);

            // システムエラー画面起動用のアクティビティの設定
            RelayServerControler.setCurrentActivity(activity);

            // エージェントダイアログ初期化
            EMAgentDialog.initialize(activity, handler);

            // 通信停止からの呼び出し機能のアクティビティ
            ConnectTo.setActivity(activity);
        }
    }
}
