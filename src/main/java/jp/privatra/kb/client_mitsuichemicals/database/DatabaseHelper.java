/*
 * Opens a SQLCipher database through SQLiteOpenHelper. On first creation it builds one table whose
 * columns are all of type text, plus a version_table with a single version column. The hook passed
 * to the super constructor runs around keying each time the database is opened.
 */
package jp.privatra.kb.client_mitsuichemicals.database;

import android.content.Context;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    private String tableName;
    private String[] dataColums;

    public DatabaseHelper(Context context, String dbName, String tableName, String[] dataColums, int version ) {
        super(context, dbName, null, version, new KaisakuSQLiteDatabaseHook());
        this.tableName = tableName;
        this.dataColums = dataColums;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "[Called] onCreate()" );
        // Both tables are created only when a table name and at least one column are given. For
        // columns {"a","b"} the statement is "create table if not exists T(a text,b text);", with
        // a comma added only between columns.
        if (tableName != null && dataColums.length > 0) {
            String sql_str = "create table if not exists " + tableName + "(";
            int count = 0;
            for (String column : dataColums) {
                sql_str += column + " text";
                if (count+1 < dataColums.length) {
                    sql_str += ",";
                }
                count++;
            }
            sql_str += ");";
            Log.d(TAG,"[msg] sql_str:" +sql_str );
            db.execSQL(sql_str);

            sql_str = "create table if not exists version_table(version text);";
            db.execSQL(sql_str);
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "[Called] onUpgrade()" );
    }

}
