/*
 * Stores push notifications in one table of a SQLCipher database, and reads, looks up and deletes
 * them. The column list built in the constructor drives everything: it supplies the column names
 * passed to the helper, the insert column list, its '?' placeholders and the query projection.
 * Bind and read indexes follow the same order. Each public method opens its own connection through
 * getPushNotificationDataDB and closes it before returning. Insert first checks for a row with the
 * same sent and Google sent time, then assigns a new UUID as the push ID; lookups and deletes
 * match on that UUID.
 */
package jp.privatra.kb.client_mitsuichemicals.push.notificationlist;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.TerminalID;
import jp.privatra.kb.client_mitsuichemicals.database.DatabaseHelper;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/********************************************************************************
 * PushNotificationDataManagerクラス
 * <p>
 * Pushメッセージリスト管理クラス
 ********************************************************************************/
public class PushNotificationDataManager {

    /**
     * ログタグ
     */
    static final String TAG = "PushNotificationDataManager";

    // Pushメッセージ保持用ＤＢファイル名
    private static final String DB_NAME = "pushNotificationData.db";

    // Pushメッセージ保持テーブルテーブル
    private static final String TABLE_NAME = "pushNotificationData_table";

    // スレッドセーフコントロール用ロッククラス
    private static Object PUSH_DATA_LOCK = new Object();

    // カラム名リスト
    private List<String> clumnNamesList = null;

    /********************************************************************************
     *
     * @param なし
     * @return なし
     * Pushメッセージ保持ＤＢ初期化
     *
     ********************************************************************************/
    public PushNotificationDataManager() {
        // Order matters: insert binds parameters 1 to 10 and the readers take cursor indexes 0 to
        // 8 in exactly this order. A new column must therefore be added here and at the same
        // position in each of those places.
        clumnNamesList = new ArrayList<>();
        clumnNamesList.add("pushid");            // Pushデータ送信時に付与されたプッシュID
        clumnNamesList.add("data");              // Pushデータ送信時に付与されたテキストデータ
        clumnNamesList.add("sent");              // Pushデータ送信時に付与された日付情報
        clumnNamesList.add("pid");               // Pushデータ送信時に付与されたページID
        clumnNamesList.add("win");               // Pushデータ送信時に付与された出力ウィンドウ名
        clumnNamesList.add("list");              // Pushデータ送信時に付与されたプレースホルダーへの一覧表示有無フラグ
        clumnNamesList.add("functioncode");      // Pushデータ送信時に付与された機能コード
        clumnNamesList.add("message");           // Pushデータ送信時に付与されたPushメッセージ
        clumnNamesList.add("url");               // Pushデータ送信時に付与された遷移先URL
        clumnNamesList.add("google_sent_time");  // 端末送信日時
    }

    /********************************************************************************
     *
     * @param なし
     * @return SQLiteDatabase　データベース
     * Pushメッセージ保持DB接続処理
     *
     ********************************************************************************/
    private SQLiteDatabase getPushNotificationDataDB() {
        // Each call builds a new helper from the shared column list, the table name and version 1.
        // It returns a new writable connection, which the caller must close.
        Log.d(TAG, "[Called] getPushNotificationDataDB()");
        SQLiteDatabase db = null;
        // テーブルのカラム名配列を作成
        String[] clumnNames = clumnNamesList.toArray(new String[clumnNamesList.size()]);
        // データベース取得
        DatabaseHelper helper = new DatabaseHelper(KaisakuBrowserActivity.activity,
                DB_NAME, TABLE_NAME, clumnNames, 1);
        // The terminal ID is passed as the password argument of SQLCipher's getWritableDatabase.
        db = helper.getWritableDatabase(TerminalID.getTID());
        return db;
    }

    /********************************************************************************
     *
     * @param なし
     * @return String カラム名文字列
     * カラム名構築処理
     *
     ********************************************************************************/
    private String getClumnNamesStr() {
        Log.d(TAG, "[Called] getClumnNamesStr()");
        String clumnNames = "";
        StringBuilder sb = new StringBuilder();
        // Joins the names with commas and no spaces, for example
        // pushid,data,sent,...,google_sent_time. A comma is added before every name except the
        // first, detected by checking whether the builder is still empty.
        for (String clumnName : clumnNamesList) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(clumnName);
        }
        clumnNames = sb.toString();
        return clumnNames;
    }

    /********************************************************************************
     *
     * @param なし
     * @return SQL文字列
     * SQLパラメータ文字列作成処理
     *
     ********************************************************************************/
    private String getSqlParameterStr() {
        Log.d(TAG, "[Called] getSqlParameterStr()");
        String sqlparameter = "";
        StringBuilder sb = new StringBuilder();
        // Emits one '?' per column regardless of its name, so ten columns give ten comma-separated
        // placeholders that line up with the column list.
        for (String clumnName : clumnNamesList) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sqlparameter = sb.toString();
        return sqlparameter;
    }

    /********************************************************************************
     *
     * @param message  Pushメッセージ
     * @return なし
     * Pushメッセージ追加処理
     *
     ********************************************************************************/
    public void insertPushNotificationData(PushNotificationData message) {
        // The duplicate check and the insert run under the same static lock. Two inserts of the
        // same notification on different threads therefore cannot both find no row and both write
        // it. No other method takes this lock.
        synchronized (PUSH_DATA_LOCK) {
            Log.d(TAG, "[Called] insertPushNotificationData()");

            // 未登録の場合
            if (!existsPushNotificationData(message)) {
                // ＤＢの接続取得
                SQLiteDatabase db = null;
                // This connection opens only after the duplicate check has closed its own. A
                // notification already stored with the same sent and Google sent time is skipped
                // without notice.
                db = getPushNotificationDataDB();
                try {
                    //トランザクション開始
                    db.beginTransaction();
                    // SQLite bind parameters are numbered from 1, and each call below advances
                    // this counter by one, so the bind order must match the column list order.
                    int index = 1;      // パラメータ用設定
                    // Built from the shared column list, for example insert into
                    // pushNotificationData_table(pushid,data,...) values (?,?,...);
                    String statementStr = "insert into " + TABLE_NAME + "(" + getClumnNamesStr() + ") values (" + getSqlParameterStr() + ");";
                    SQLiteStatement statement = db.compileStatement(statementStr);
                    // The stored push ID is a fresh random UUID, whatever ID the message carried,
                    // so later lookups and deletes must use the ID read back from the table.
                    insertBindString(statement, index++, UUID.randomUUID().toString());      // pushid（UUIDを使用する）
                    insertBindString(statement, index++, message.getPushNotificationTextData());      // data
                    insertBindString(statement, index++, message.getPushNotificationDatetime());      // sent
                    insertBindString(statement, index++, message.getPushNotificationPageID());      // pid
                    insertBindString(statement, index++, message.getPushNotificationWindow());      // win
                    insertBindString(statement, index++, message.getPushNotificationListView());      // list
                    insertBindString(statement, index++, message.getPushNotificationFunctionCode());      // functioncode
                    insertBindString(statement, index++, message.getPushNotificationMessage());      // message
                    insertBindString(statement, index++, message.getPushNotificationPageURL());      // url
                    insertBindString(statement, index++, message.getPushNotificationGoogleSentTime());      // google_sent_time
                    // If anything above throws, the transaction is not marked successful, so
                    // endTransaction in finally rolls it back. The error is only logged; the
                    // caller is not told.
                    statement.execute();

                    //設定全部を反映
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // デバッグ
                    Log.e(TAG, "PNDM0001", e.toString());
                } finally {
                    //終了処理
                    db.endTransaction();
                    // endTransaction runs before close so that the transaction is committed or
                    // rolled back on this same connection.
                    db.close();
                }
            }
        }
    }

    /********************************************************************************
     *
     * @param statement　コンパイル済みSQL
     * @param index  　　 パラメータ番号
     * @param param      パラメータ値
     * @return なし
     * SQLパラメータ設定（文字列型）
     *
     ********************************************************************************/
    private void insertBindString(SQLiteStatement statement, int index, String param){
        // 設定対象場合にパラメータを設定する
        if (param != null) {
            // A null value is left unbound, and SQLite treats an unbound parameter as NULL, so
            // that column is stored as NULL.
            statement.bindString(index++, param);
        }
    }
    /********************************************************************************
     *
     * @param なし
     * @return List<PushNotificationData>  Pushメッセージリスト（無い場合は空のリスト）
     * Pushメッセージ一覧取得処理
     *
     ********************************************************************************/
    public List<PushNotificationData> getPushNotificationDataAll() {
        Log.d(TAG, "[Called] getPushNotificationDataAll()");
        // Starts empty and is returned even if the query fails, so callers get an empty or partly
        // filled list rather than null.
        List<PushNotificationData> list = new ArrayList<>();
        // ＤＢの接続取得
        SQLiteDatabase db = null;
        db = getPushNotificationDataDB();
        try {
            // 降順で取得する
            String orderby = "sent DESC";
            String[] clumns = clumnNamesList.toArray(new String[clumnNamesList.size()]);
            // Fetches every row with all columns in column-list order, sorted by sent descending.
            // With no rows getCount is 0 and the loop body never runs.
            Cursor c = db.query(TABLE_NAME, clumns, null,  null, null, null, orderby);
            c.moveToFirst();
            // Cursorの内容をPushNotificationDataに変換
            for (int i = 0; i < c.getCount(); i++) {
                // Cursor indexes follow the projection order from 0, with pushid at 0 and url at
                // 8. Index 9, google_sent_time, is never read, so that field stays null on loaded
                // objects.
                int index = 0;
                PushNotificationData message = new PushNotificationData();
                message.setPushNotificationPushID(c.getString(index++));           // pushid
                message.setPushNotificationTextData(c.getString(index++));        // data
                message.setPushNotificationDatetime(c.getString(index++));        // sent
                message.setPushNotificationPageID(c.getString(index++));          // pid
                message.setPushNotificationWindow(c.getString(index++));          // win
                message.setPushNotificationListView(c.getString(index++));        // list
                message.setPushNotificationFunctionCode(c.getString(index++));   // functioncode
                message.setPushNotificationMessage(c.getString(index++));     // message
                message.setPushNotificationPageURL(c.getString(index++));         // url
                list.add(message);
                // getCount bounds the loop, so the return value of moveToNext is not needed to
                // detect the end.
                c.moveToNext();
            }
            // Cursorを閉じる
            c.close();
        } catch (Exception e) {
            // Errors are logged with a fixed code and swallowed; entries added before the failure
            // stay in the returned list.
            Log.e(TAG, "PNDM0002", e.toString());
        }
        // DBを閉じる
        db.close();
        return list;
    }

    /********************************************************************************
     *
     * @param messageList  Pushメッセージリスト
     * @return なし
     * Pushメッセージ削除処理
     *
     ********************************************************************************/
    public void deletePushNotificationData(List<PushNotificationData> messageList) {
        // Unlike the readers, this method rethrows any failure after the finally block has rolled
        // back. Either every listed row is deleted or none is.
        Log.d(TAG, "[Called] deletePushNotificationData()");
        // ＤＢの接続取得
        SQLiteDatabase db = null;
        db = getPushNotificationDataDB();
        try {
            //トランザクション開始
            db.beginTransaction();
            for (PushNotificationData message : messageList) {
                int index = 1;      // パラメータ用設定
                // The statement text is the same on every pass; only the bound push ID differs. An
                // ID that matches no row deletes nothing and raises no error.
                String statementStr = "DELETE FROM " + TABLE_NAME + " WHERE pushid=?;";
                SQLiteStatement statement = db.compileStatement(statementStr);
                // Matches on the UUID assigned at insert, so the messages must carry push IDs read
                // back from this table.
                statement.bindString(index++, message.getPushNotificationPushID());      // pushid
                statement.execute();
            }
            //設定全部を反映
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // デバッグ
            Log.e(TAG, "PNDM0003", e.toString());
            // The exception reaches the caller only after finally has ended the transaction
            // without success, which rolls back deletes already run in this loop.
            throw e;
        } finally {
            //終了処理
            db.endTransaction();
            db.close();
        }
    }

    /********************************************************************************
     *
     * @param message  Push通知データ
     * @return Push通知データ
     * Pushメッセージ1件取得処理
     *
     ********************************************************************************/
    public PushNotificationData getPushNotificationData(PushNotificationData message) {
        // Returns null when no row has the given push ID or the query fails. Otherwise it returns
        // a new object filled from the first row, with page name and Google sent time left null.
        Log.d(TAG, "[Called] getPushNotificationData()");
        PushNotificationData returnMessage = null;
        // ＤＢの接続取得
        SQLiteDatabase db = null;
        db = getPushNotificationDataDB();
        try {
            // 降順で取得する
            String orderby = "sent DESC";
            String[] clumns = clumnNamesList.toArray(new String[clumnNamesList.size()]);
            // Only the push ID of the argument is used; its other fields are ignored.
            String selection = "pushid=?;";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = message.getPushNotificationPushID();
            Cursor c = db.query(TABLE_NAME, clumns, selection,  selectionArgs, null, null, orderby);
            c.moveToFirst();
            // Cursorの内容をPushNotificationDataに変換
            if(c.getCount() > 0){
                int index = 0;
                returnMessage = new PushNotificationData();
                returnMessage.setPushNotificationPushID(c.getString(index++));           // pushid
                returnMessage.setPushNotificationTextData(c.getString(index++));        // data
                returnMessage.setPushNotificationDatetime(c.getString(index++));        // sent
                returnMessage.setPushNotificationPageID(c.getString(index++));          // pid
                returnMessage.setPushNotificationWindow(c.getString(index++));          // win
                returnMessage.setPushNotificationListView(c.getString(index++));        // list
                returnMessage.setPushNotificationFunctionCode(c.getString(index++));   // functioncode
                returnMessage.setPushNotificationMessage(c.getString(index++));     // message
                returnMessage.setPushNotificationPageURL(c.getString(index++));         // url
            }
            // Cursorを閉じる
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "PNDM0004", e.toString());
        }
        // DBを閉じる
        db.close();
        return returnMessage;
    }

    /********************************************************************************
     *
     * @param message Push通知データ
     * @return false：データなし、true：データあり
     * Pushメッセージ1件在証処理
     *
     ********************************************************************************/
    public boolean existsPushNotificationData(PushNotificationData message) {
        // Two notifications count as the same when both sent and google_sent_time match. Other
        // fields, including the message text, are not compared.
        Log.d(TAG, "[Called] existsPushNotificationData()");
        // ＤＢの接続取得
        SQLiteDatabase db = null;
        boolean isExists = false;
        db = getPushNotificationDataDB();
        try {
            String[] clumns = clumnNamesList.toArray(new String[clumnNamesList.size()]);
            String selection = "sent=? AND google_sent_time=?;";
            String[] selectionArgs = new String[2];
            selectionArgs[0] = message.getPushNotificationDatetime();
            selectionArgs[1] = message.getPushNotificationGoogleSentTime();
            Cursor c = db.query(TABLE_NAME, clumns, selection,  selectionArgs, null, null, null);
            c.moveToFirst();
            // 該当データがある場合
            if(c.getCount() > 0){
                isExists = true;
            }
            // Cursorを閉じる
            c.close();
        } catch (Exception e) {
            // A failed query is logged and reported as not found, so insert then proceeds and
            // writes the row.
            Log.e(TAG, "PNDM0005", e.toString());
        }
        // DBを閉じる
        db.close();
        return isExists;
    }

}
