/*
 * Gives a web page a copy buffer kept in the app's encrypted shared preferences under one key, so
 * copied text lasts between calls. copy stores a value, paste reads it back and clear removes it;
 * errors from the preference store are logged and never thrown back to the page.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device;

import android.webkit.JavascriptInterface;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class CopyPaste {

    /**
     * ログ表示用タグ文字列
     */
    private static final String TAG = "CopyPaste";

    @JavascriptInterface
    public int copy(String value) {
        Log.d(TAG, "[Called] copy");
        // Returns 1 on success and -1 when opening or writing the preference store throws.
        int ret = 1;
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            EMSharedPreference.EMEditer ed = sp.edit();
            ed.putString("key_copy_string", value);
            ed.commit();
        } catch (Exception e) {
            ret = -1;
            Log.e(TAG, "CAP0001", "SharedPreferencesManager error: " + e.toString());
        }

        return ret;
    }

    @JavascriptInterface
    public String paste() {
        Log.d(TAG, "[Called] paste");
        // An empty string stands both for nothing copied and for a read failure, so the page
        // cannot tell the two apart.
        String ret = "";
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            ret = sp.getString("key_copy_string", "");
        } catch (Exception e) {
            Log.e(TAG, "CAP0002", "SharedPreferencesManager error: " + e.toString());
        }
        return ret;
    }

    @JavascriptInterface
    public void clear() {
        Log.d(TAG, "[Called] clear");
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            // Removes the key through sp.remove directly, with no editor and no commit as copy
            // uses.
            sp.remove("key_copy_string");
        } catch (Exception e) {
            Log.e(TAG, "CAP0003", "SharedPreferencesManager error: " + e.toString());
        }
    }
}
