/*
 * Supplies SQLCipher hooks that run when a database is keyed. Before the key, it sets the default
 * key-derivation iteration count to 4000. After the key, it runs cipher_migrate if a boolean flag
 * in the named shared preferences is true. Failures in either hook are logged and swallowed, so
 * the open proceeds.
 */
package jp.privatra.kb.client_mitsuichemicals.database;

import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class KaisakuSQLiteDatabaseHook implements SQLiteDatabaseHook {
    final static String TAG = "KaisakuSQLiteDatabaseHook";

    @Override
    public void preKey(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("PRAGMA cipher_default_kdf_iter = 4000;");
        } catch (Exception e) {
            Log.e(TAG, "KSDH0002", "[msg] " + e.toString());
        }

    }

    @Override
    public void postKey(SQLiteDatabase sqLiteDatabase) {
        try {
            // The flag is read on every open, so it takes effect only if it is set before the
            // database is opened.
            String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
            // Upgrade databases written by an older SQLCipher format when the flag is set.
            if (SharedPreferencesManager.getSharedPreferences(sp_name).getBoolean("sql_cipher_migrate", false)) {
                sqLiteDatabase.rawExecSQL("PRAGMA cipher_migrate;");
            }
        } catch (Exception e) {
            Log.e(TAG, "KSDH0001", "[msg] " + e.toString());
        }

    }

}
