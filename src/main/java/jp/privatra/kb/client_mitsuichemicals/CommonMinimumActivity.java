/*
 * Lighter base activity that only keeps the shared foreground flag current: true after resume and
 * false after pause. It writes to the same preference file and key as the fuller base activity, so
 * the push service sees one value. Write failures are logged under their own codes and never
 * interrupt the lifecycle call.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Activity;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 画面共通処理を行う。<br>
 * アプリのフォアグラウンド状態をSharedPreferenceに保存する。<br>
 */
public class CommonMinimumActivity extends Activity {

    private static final String TAG = "CommonMinimumActivity";
    private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

    @Override
    protected void onResume() {
        super.onResume();

        try {
            EMSharedPreference sp =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME);
            EMSharedPreference.EMEditer edit = sp.edit();
            edit.putBoolean("appliForeGround", true);
            // Any activity extending this class marks the app as foreground here, just as
            // CommonActivity does.
            edit.commit();
        } catch (Exception e) {
            // 例外そのものは厳密に処理をしない
            Log.e(TAG, "CMA0001", e.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            EMSharedPreference sp =
                    SharedPreferencesManager.getSharedPreferences(SP_NAME);
            EMSharedPreference.EMEditer edit = sp.edit();
            edit.putBoolean("appliForeGround", false);
            // If this write fails, the stored flag keeps its previous value.
            edit.commit();
        } catch (Exception e) {
            // 例外そのものは厳密に処理をしない
            Log.e(TAG, "CMA0002", e.toString());
        }
    }
}
