/*
 * Exposes a per-host, SQLCipher-encrypted SQLite store to JavaScript running in a WebView. Each
 * public bridge method either runs its private worker inline and returns the worker's JSON, or
 * starts a thread, returns an immediate OK JSON and later passes the real result to a named
 * JavaScript callback through WebViewActivity.callJavascript. Every worker first reads the
 * WebView's current URL on the UI thread, turns it into a domain key, and looks up that key's open
 * database in the static db_tbl map. openOrCreateDB must therefore succeed for the current page
 * before close, delete, table or SQL calls can find a database. Every outcome is reported as a
 * three-element JSON array built by SQLResult.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.db;

import android.app.Activity;
import android.database.Cursor;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.database.KaisakuSQLiteDatabaseHook;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;

import org.json.JSONArray;

/**
 * カイザクWebViewからのリクエストを受け付けて、表示中のドメインごとのDBに対してSQLを実行する。
 */
public class KaisakuWebSqlDatabase {

    private static final String TAG = "KaisakuWebSqlDatabase";
    /**
     * Names of the JavaScript functions that receive each operation's result when it runs
     * asynchronously; callJavascript is given one of these plus the result JSON.
     */
    private static final String KB_CB_OPENDB = "openDBKBCallBack";
    private static final String KB_CB_CLOSEDB = "closeDBKBCallBack";
    private static final String KB_CB_DELETEDB = "deleteDBKBCallBack";
    private static final String KB_CB_CREATETABLE = "createTableKBCallBack";
    private static final String KB_CB_DELETETABLE = "deleteTableKBCallBack";
    private static final String KB_CB_EXECSQL = "execSQLKBCallBack";
    /**
     * Singleton slot; it is replaced by a fresh object on every getInstance(activity, webkit) call
     * whose activity is non-null.
     */
    static KaisakuWebSqlDatabase instance = null;

    /**
     * Shared by all instances: maps a domain key to the database opened for it. openOrCreateDB
     * adds entries and closeDB and deleteDB remove them, so an entry's presence decides whether
     * the other workers see an open database.
     */
    private static final Hashtable<String, SQLiteDatabase> db_tbl = new Hashtable<String, SQLiteDatabase>();
    /**
     * Static and overwritten by each constructor call. It is used for runOnUiThread and is cast to
     * WebViewActivity in every async thread, so the async paths need a WebViewActivity here.
     */
    private static Activity activity = null;

    /**
     * Handle from the most recent lookup or open. Each worker reassigns it, so it reflects the
     * last call made, not any particular domain.
     */
    private SQLiteDatabase db = null;
    /**
     * Domain key from the most recent call: the fixed local name for file URLs, otherwise the URL
     * host. openOrCreateDB compares the new value with the previous one to detect a change of
     * host.
     */
    private String domain = null;
    private WebView webkit = null;
    /**
     * Written on the UI thread by each worker's Runnable and read by the worker after its wait
     * returns.
     */
    private String currentUrl = null;
    /**
     * App files directory, set in getInstance; database files live at
     * FILES_DIR_PATH/HBS_DB/<domain key>.
     */
    private static String FILES_DIR_PATH;


    /**
     * Private; instances come only from getInstance, which also sets FILES_DIR_PATH before
     * constructing.
     */
    private KaisakuWebSqlDatabase(Activity activity, WebView webkit) {
        KaisakuWebSqlDatabase.activity = activity;
        this.webkit = webkit;
    }

    /**
     * Returns null until getInstance(activity, webkit) has been called with a non-null activity.
     */
    public static KaisakuWebSqlDatabase getInstance() {
        return instance;
    }

    /**
     * A null activity leaves everything unchanged and returns the current instance, possibly null.
     * A non-null activity builds a new instance, dropping the old one's db and domain fields,
     * while db_tbl keeps its open databases.
     */
    public static KaisakuWebSqlDatabase getInstance(Activity activity, WebView webkit) {
        if (activity != null) {
            FILES_DIR_PATH = activity.getFilesDir().toString();
            instance = new KaisakuWebSqlDatabase(activity, webkit);
        }

        return instance;
    }


    /**
     * Webストレージを開きます。
     * 実際の処理openOrCreateDBを実行します。
     * 同期実行の場合は処理結果JSONを返します。
     * 非同期実行の場合はopenDBKBCallBackを実行して処理結果JSONを渡します。
     *
     * @param isasync 同期/非同期
     * @return sync:処理結果JSON、async:処理開始
     */
    @JavascriptInterface
    public String openOrCreateDB(boolean isasync) {
        String result = null;

        // Async path: the worker runs on a new thread, and the caller gets only a "started"
        // result, not the open outcome.
        if (isasync) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        String result = openOrCreateDB();
                        WebViewActivity cvui = (WebViewActivity) activity;
                        // Delivers the worker's JSON to the page's openDBKBCallBack.
                        cvui.callJavascript(KB_CB_OPENDB, result);
                    } catch (Exception e) {
                        // A failure while delivering the callback is only logged, so the page then
                        // receives no callback at all.
                        Log.e(TAG, "KWSD0001", e.toString());
                    }
                }
            };
            thread.start();
            // Immediate reply for the async path: code 0 with an empty message, whatever the
            // worker later reports.
            result = (new SQLResult(SQLResult.RESULT_CODE_OK, SQLResult.RESULT_NONE, null)).toJSON();
        } else {
            result = openOrCreateDB();
        }
        return result;
    }

    /**
     * WebStorageを開きます。
     *
     * @return 処理結果JSON
     */
    private String openOrCreateDB() {
        Log.d(TAG, "Call openOrCreateDB()");
        // Default result; it is what comes back when a Throwable that is not an Exception is
        // caught below.
        SQLResult result = new SQLResult(SQLResult.RESULT_CODE_ERROR, "result is null", null);

        try {
            // Domain key from the previous call, kept so a move to another host can be detected
            // after domain is recomputed.
            final String tmpdomain = this.domain;
            // WebView.getUrl must be called on the UI thread, so the read is posted there. Inside
            // run, this is the Runnable itself, the same object as r, so its notify wakes the
            // worker waiting on r.
            Runnable r = new Runnable() {
                public void run() {
                    currentUrl = webkit.getUrl();
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            // The worker takes r's monitor before posting, so the UI thread's synchronized block
            // cannot run notify until wait has released the monitor; without this ordering the
            // notify could come first and the wait would never end.
            synchronized (r) {
                activity.runOnUiThread(r);
                r.wait();
            }
            if (currentUrl.startsWith("file:/")) {
                domain = "kaisaku-mobile-plus_localhost";
            } else {
                URL url = new URL(currentUrl);
                domain = url.getHost();
            }

            // On a change of host, the handle held for the previous host is closed and cleared, so
            // the block below opens the new host's file.
            if (this.domain != null && !this.domain.equals(tmpdomain)) {
                if (this.db != null && this.db.isOpen()) {
                    this.db.close();
                    this.db = null;
                }
            }

            // Reuses the handle when it is still open for the same host; otherwise opens or
            // creates the file and registers it.
            if (this.db == null || !this.db.isOpen()) {
                // Creates the HBS_DB directory on first use. A failed mkdir is raised as a plain
                // SQLiteException, which SQLResult reports as code 1.
                File filefolder = new File(activity.getFilesDir() + "/HBS_DB/");
                if (!filefolder.exists()) {
                    filefolder.deleteOnExit();
                    if (!filefolder.mkdir()) {
                        throw new SQLiteException();
                    }
                }

                // filepath is only logged; the file actually opened is built on the next lines
                // from the same parts.
                String filepath = FILES_DIR_PATH + "/HBS_DB/" + domain;
                Log.d(TAG, "filepath=" + filepath);
                File file = new File(FILES_DIR_PATH, "/HBS_DB/" + domain);
                // The encryption key is the terminal ID from Authentication, so an existing file
                // opens only while the same ID is returned.
                String password = Authentication.getAuthentication().getTerminalID();
                db = SQLiteDatabase.openOrCreateDatabase(file, password, null, new KaisakuSQLiteDatabaseHook());
                Log.d(TAG, "db=" + db);
                if (db == null) {
                    throw new SQLiteException();
                }
                // Registering under the domain key is what lets closeDB, deleteDB, createTable,
                // dropTable and execSQL find this database.
                db_tbl.put(domain, db);
            }
            result = new SQLResult(SQLResult.RESULT_CODE_OK, null, null);
        } catch (MalformedURLException e) {
            Log.e(TAG, "KWSD0002", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (SQLiteException e) {
            Log.e(TAG, "KWSD0003", e.toString());
            // SQLResult maps the exception subclass to a SQLite result code and message.
            result = new SQLResult(e);
        } catch (Exception e) {
            Log.e(TAG, "KWSD0004", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (Throwable e) {
            // 想定外のエラーは初期値の結果を返す
        } finally {
            // Runs on every path, including the Throwable case, so the returned JSON is always
            // logged.
            Log.d(TAG, "reutrn " + result.toJSON());
        }

        return result.toJSON();
    }

    /**
     * WebStorageを閉じます。
     * 実際の処理closeDBを実行します。
     * 同期実行の場合は処理結果JSONを返します。
     * 非同期実行の場合はcloseDBKBCallBackを実行して処理結果JSONを渡します。
     *
     * @param isasync 同期/非同期
     * @return sync:処理結果JSON、async:処理開始
     */
    @JavascriptInterface
    public String closeDB(final boolean isasync) {
        String result = null;

        // Same sync/async split as openOrCreateDB, with the result delivered to closeDBKBCallBack.
        if (isasync) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        String result = closeDB();
                        WebViewActivity cvui = (WebViewActivity) activity;
                        cvui.callJavascript(KB_CB_CLOSEDB, result);
                    } catch (Exception e) {
                        Log.e(TAG, "KWSD0005", e.toString());
                    }
                }
            };
            thread.start();
            // Immediate async reply: code 0 with an empty message, meaning only that the close has
            // started.
            result = (new SQLResult(SQLResult.RESULT_CODE_OK, SQLResult.RESULT_NONE, null)).toJSON();
        } else {
            result = closeDB();
        }
        return result;
    }

    /**
     * WebStorageを閉じます。
     *
     * @return 処理結果JSON
     */
    private String closeDB() {
        Log.d(TAG, "Call closeDB()");
        // Default result; it is what comes back when a Throwable that is not an Exception is
        // caught below.
        SQLResult result = new SQLResult(SQLResult.RESULT_CODE_ERROR, "result is null", null);
        try {
            // Same UI-thread URL read and wait/notify handshake as in openOrCreateDB.
            Runnable r = new Runnable() {
                public void run() {
                    currentUrl = webkit.getUrl();
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            synchronized (r) {
                activity.runOnUiThread(r);
                r.wait();
            }
            if (currentUrl.startsWith("file:/")) {
                domain = "kaisaku-mobile-plus_localhost";
            } else {
                URL url = new URL(currentUrl);
                domain = url.getHost();
            }

            // Looks the database up by the current page's domain key in db_tbl rather than using
            // the db field.
            db = db_tbl.get(domain);
            Log.d(TAG, "db = " + db);
            // If the domain was never opened or was already closed, this reports code 1, "SQL
            // error or missing database".
            if (db == null) {
                throw new SQLiteException();
            }
            db.close();
            // Removing the entry means any later call for this domain needs openOrCreateDB again.
            db_tbl.remove(domain);
            result = new SQLResult(SQLResult.RESULT_CODE_OK, SQLResult.RESULT_NONE, null);
        } catch (MalformedURLException e) {
            Log.e(TAG, "KWSD0006", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (SQLiteException e) {
            Log.e(TAG, "KWSD0007", e.toString());
            result = new SQLResult(e);
        } catch (Exception e) {
            Log.e(TAG, "KWSD0008", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (Throwable e) {
            // 想定外のエラーは初期値の結果を返す
        }
        return result.toJSON();
    }

    /**
     * WebStorageを削除します。
     * 実際の処理deleteDBを実行します。
     * 同期実行の場合は処理結果JSONを返します。
     * 非同期実行の場合はdeleteDBKBCallBackを実行して処理結果JSONを渡します。
     *
     * @param isasync 同期/非同期
     * @return sync:処理結果JSON、async:処理開始
     */
    @JavascriptInterface
    public String deleteDB(final boolean isasync) {
        String result = null;

        // Same sync/async split, with the result delivered to deleteDBKBCallBack.
        if (isasync) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        String result = deleteDB();
                        WebViewActivity cvui = (WebViewActivity) activity;
                        cvui.callJavascript(KB_CB_DELETEDB, result);
                    } catch (Exception e) {
                        Log.e(TAG, "KWSD0009", e.toString());
                    }
                }
            };
            thread.start();
            // Immediate async reply: code 0 with an empty message, meaning only that the delete
            // has started.
            result = (new SQLResult(SQLResult.RESULT_CODE_OK, SQLResult.RESULT_NONE, null)).toJSON();
        } else {
            result = deleteDB();
        }
        return result;
    }

    /**
     * WebStorageを削除します。
     *
     * @return 処理結果JSON
     */
    private String deleteDB() {
        Log.d(TAG, "Call deleteDB()");
        // Default result; it is what comes back when a Throwable that is not an Exception is
        // caught below.
        SQLResult result = new SQLResult(SQLResult.RESULT_CODE_ERROR, "result is null", null);
        try {
            // Same UI-thread URL read and wait/notify handshake as in openOrCreateDB.
            Runnable r = new Runnable() {
                public void run() {
                    currentUrl = webkit.getUrl();
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            synchronized (r) {
                activity.runOnUiThread(r);
                r.wait();
            }
            if (currentUrl.startsWith("file:/")) {
                domain = "kaisaku-mobile-plus_localhost";
            } else {
                URL url = new URL(currentUrl);
                domain = url.getHost();
            }

            db = db_tbl.get(domain);
            Log.d(TAG, "db = " + db);
            // Forgets the registered handle, both the field and the db_tbl entry, without calling
            // close on it.
            if (db != null) {
                db = null;
                db_tbl.remove(domain);
            }
            File file = new File(FILES_DIR_PATH, "/HBS_DB/" + domain);
            // File.delete returns false when the file is missing or cannot be removed; that is
            // raised as SQLiteException and reported as code 1.
            if (!file.delete()) {
                throw new SQLiteException();
            }
            result = new SQLResult(SQLResult.RESULT_CODE_OK, null, null);
        } catch (MalformedURLException e) {
            Log.e(TAG, "KWSD0010", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (SQLiteException e) {
            Log.e(TAG, "KWSD0011", e.toString());
            result = new SQLResult(e);
        } catch (Exception e) {
            Log.e(TAG, "KWSD0012", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (Throwable e) {
            // 想定外のエラーは初期値の結果を返す
        }
        return result.toJSON();
    }

    /**
     * テーブルを作成します。
     * 実際の処理createTableを実行します。
     * 同期実行の場合は処理結果JSONを返します。
     * 非同期実行の場合はcreateTableKBCallBackを実行して処理結果JSONを渡します。
     *
     * @param table_name テーブル名
     * @param items      列名/型名/その他。
     * @param isasync    同期/非同期
     * @return sync:処理結果JSON、async:処理開始
     */
    @JavascriptInterface
    public String createTable(final String table_name, final String[] items, final boolean isasync) {
        String result = null;

        // Same sync/async split, with the result delivered to createTableKBCallBack.
        if (isasync) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        String result = createTable(table_name, items);
                        WebViewActivity cvui = (WebViewActivity) activity;
                        cvui.callJavascript(KB_CB_CREATETABLE, result);
                    } catch (Exception e) {
                        Log.e(TAG, "KWSD0013", e.toString());
                    }
                }
            };
            thread.start();
            // Immediate async reply: code 0 with an empty message, meaning only that table
            // creation has started.
            result = (new SQLResult(SQLResult.RESULT_CODE_OK, SQLResult.RESULT_NONE, null)).toJSON();
        } else {
            result = createTable(table_name, items);
        }
        return result;
    }

    /**
     * テーブルを新規作成します。
     *
     * @param table_name テーブル名
     * @param items      列名/型名/その他。
     * @return 処理結果JSON
     */
    private String createTable(String table_name, String[] items) {
        Log.d(TAG, "Call createTable() name=" + table_name + " items=" + Arrays.toString(items));
        // Default result; it is what comes back when a Throwable that is not an Exception is
        // caught below.
        SQLResult result = new SQLResult(SQLResult.RESULT_CODE_ERROR, "result is null", null);
        try {
            // Same UI-thread URL read and wait/notify handshake as in openOrCreateDB.
            Runnable r = new Runnable() {
                public void run() {
                    currentUrl = webkit.getUrl();
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            synchronized (r) {
                activity.runOnUiThread(r);
                r.wait();
            }
            if (currentUrl.startsWith("file:/")) {
                domain = "kaisaku-mobile-plus_localhost";
            } else {
                URL url = new URL(currentUrl);
                domain = url.getHost();
            }

            db = db_tbl.get(domain);
            Log.d(TAG, "db = " + db);
            // The database check comes before the argument check, so a missing database is
            // reported even when the arguments are also bad.
            if (db == null) {
                throw new SQLiteException();
            }
            // A null items array throws NullPointerException here, which the Exception handler
            // reports as code 1 with the exception text.
            Log.d(TAG, "items.length = " + items.length);
            // A null name or an empty column list raises SQLiteMisuseException, which SQLResult
            // reports as code 21.
            if (table_name == null || items.length < 1) {
                throw new SQLiteMisuseException();
            }
            // Joins the pieces verbatim with commas and no quoting. For example, name "users" with
            // items ["id INTEGER PRIMARY KEY", "name TEXT"] gives "CREATE TABLE users (id INTEGER
            // PRIMARY KEY,name TEXT)".
            StringBuffer bufstatement = new StringBuffer();
            bufstatement.append("CREATE TABLE");
            bufstatement.append(' ');
            bufstatement.append(table_name);
            bufstatement.append(' ');
            bufstatement.append('(');// カラム名/型/制約
            bufstatement.append(items[0]);
            for (int ii = 1; ii < items.length; ii++) {
                bufstatement.append(',');
                bufstatement.append(items[ii]);
            }
            bufstatement.append(')');

            Log.d(TAG, "statement=" + bufstatement.toString());
            db.execSQL(bufstatement.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_OK, null, null);
        } catch (MalformedURLException e) {
            Log.e(TAG, "KWSD0014", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (SQLiteException e) {
            Log.e(TAG, "KWSD0015", e.toString());
            result = new SQLResult(e);
        } catch (Exception e) {
            Log.e(TAG, "KWSD0016", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (Throwable e) {
            // 想定外のエラーは初期値の結果を返す
        }
        return result.toJSON();
    }

    /**
     * テーブルを削除します。
     * 実際の処理dropTableを実行します。
     * 同期実行の場合は処理結果JSONを返します。
     * 非同期実行の場合はdeleteTableKBCallBackを実行して処理結果JSONを渡します。
     *
     * @param table_name テーブル名
     * @param isasync    同期/非同期
     * @return sync:処理結果JSON、async:処理開始
     */
    @JavascriptInterface
    public String dropTable(final String table_name, final boolean isasync) {
        String result = null;

        // Same sync/async split, with the result delivered to deleteTableKBCallBack.
        if (isasync) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        String result = dropTable(table_name);
                        WebViewActivity cvui = (WebViewActivity) activity;
                        cvui.callJavascript(KB_CB_DELETETABLE, result);
                    } catch (Exception e) {
                        Log.e(TAG, "KWSD0017", e.toString());
                    }
                }
            };
            thread.start();
            // Immediate async reply: code 0 with an empty message, meaning only that the drop has
            // started.
            result = (new SQLResult(SQLResult.RESULT_CODE_OK, SQLResult.RESULT_NONE, null)).toJSON();
        } else {
            result = dropTable(table_name);
        }
        return result;
    }

    /**
     * テーブルを削除します。
     *
     * @param table_name テーブル名
     * @return 処理結果JSON
     */
    private String dropTable(String table_name) {
        Log.d(TAG, "Call dropTable()");
        // Default result; it is what comes back when a Throwable that is not an Exception is
        // caught below.
        SQLResult result = new SQLResult(SQLResult.RESULT_CODE_ERROR, "result is null", null);
        try {
            // Same UI-thread URL read and wait/notify handshake as in openOrCreateDB.
            Runnable r = new Runnable() {
                public void run() {
                    currentUrl = webkit.getUrl();
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            synchronized (r) {
                activity.runOnUiThread(r);
                r.wait();
            }
            if (currentUrl.startsWith("file:/")) {
                domain = "kaisaku-mobile-plus_localhost";
            } else {
                URL url = new URL(currentUrl);
                domain = url.getHost();
            }

            db = db_tbl.get(domain);
            if (db == null) {
                throw new SQLiteException();
            }
            Log.d(TAG, "table_name=" + table_name);
            // A null name raises SQLiteMisuseException, which SQLResult reports as code 21.
            if (table_name == null) {
                throw new SQLiteMisuseException();
            }
            // The name is appended verbatim; for example, "users" gives "DROP TABLE users". A
            // missing table makes execSQL throw, and the SQLiteException handler reports it.
            StringBuffer bufstatement = new StringBuffer();
            bufstatement.append("DROP TABLE");
            bufstatement.append(' ');
            bufstatement.append(table_name);

            Log.d(TAG, "statement=" + bufstatement.toString());
            db.execSQL(bufstatement.toString());
            // Unlike createTable, success here carries the message "Successful result".
            result = new SQLResult(SQLResult.RESULT_CODE_OK, "Successful result", null);
        } catch (MalformedURLException e) {
            Log.e(TAG, "KWSD0018", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (SQLiteException e) {
            Log.e(TAG, "KWSD0019", e.toString());
            result = new SQLResult(e);
        } catch (Exception e) {
            Log.e(TAG, "KWSD0020", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), null);
        } catch (Throwable e) {
            // 想定外のエラーは初期値の結果を返す
        }
        return result.toJSON();
    }

    /**
     * SQL文を実行します。
     * 実際の処理execSQLを実行します。
     * 同期実行の場合は処理結果JSONを返します。
     * 非同期実行の場合はexecSQLKBCallBackを実行して処理結果JSONを渡します。
     *
     * @param statement SQL文
     * @param isasync   同期/非同期
     * @return sync:処理結果JSON、async:処理開始
     */
    @JavascriptInterface
    public String execSQL(final String statement, final boolean isasync) {
        String result = null;

        // Only the async path checks the lock. The check runs on the calling thread before the
        // worker thread starts, and its answer is captured in isDbLocked.
        if (isasync) {
            final boolean isDbLocked = isDbLocked();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        String ds = String.valueOf(this.hashCode());
                        String result = null;
                        if (!isDbLocked) {
                            result = execSQL(statement);
                        } else {
                            // When the database was reported locked, the statement is not run and
                            // the callback receives code 6 with the locked message and an empty
                            // query result.
                            result = (new SQLResult(SQLResult.RESULT_CODE_LOCKED, SQLResult.RESULT_MSG_LOCKED, SQLResult.RESULT_NONE)).toJSON();
                        }
                        WebViewActivity cvui = (WebViewActivity) activity;
                        // Delivers either the SQL result or the locked result to
                        // execSQLKBCallBack.
                        cvui.callJavascript(KB_CB_EXECSQL, result);
                    } catch (Exception e) {
                        Log.e(TAG, "KWSD0021", e.toString());
                    }
                }
            };
            thread.start();
            // Immediate async reply: code 0 with an empty message, meaning only that execution has
            // started.
            result = (new SQLResult(SQLResult.RESULT_CODE_OK, SQLResult.RESULT_NONE, null)).toJSON();
        } else {
            result = execSQL(statement);
        }
        return result;
    }

    /**
     * SQL文を実行します。
     *
     * @param statement SQL文
     * @return 処理結果JSON
     */
    private String execSQL(String statement) {
        Log.d(TAG, "Call execSQL(" + statement + ")");
        // Default result; it is what comes back when a Throwable that is not an Exception is
        // caught below.
        SQLResult result = new SQLResult(SQLResult.RESULT_CODE_ERROR, "result is null", null);
        try {
            // Same UI-thread URL read and wait/notify handshake as in openOrCreateDB.
            Runnable r = new Runnable() {
                public void run() {
                    currentUrl = webkit.getUrl();
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            synchronized (r) {
                activity.runOnUiThread(r);
                r.wait();
            }
            Log.d(TAG, "webkit.getUrl()=" + currentUrl);
            // Logging only. A URL that does not parse already throws MalformedURLException here,
            // before the domain is computed.
            if (currentUrl != null) {
                URL url = new URL(currentUrl);
                if (url != null) {
                    Log.d(TAG, "domain:" + url.getHost());
                }
            }
            if (currentUrl.startsWith("file:/")) {
                domain = "kaisaku-mobile-plus_localhost";
            } else {
                URL url = new URL(currentUrl);
                domain = url.getHost();
            }

            db = db_tbl.get(domain);
            Log.d(TAG, "db = " + db);
            if (db == null) {
                throw new SQLiteException();
            }

            // A null statement raises SQLiteMisuseException, which SQLResult reports as code 21.
            if (statement == null) {
                throw new SQLiteMisuseException();
            }

            JSONArray jsonrows = null;
            JSONArray jsoncolumns = null;

            Log.d(TAG, "実行するSQL文:" + statement);
            // Query detection is a case-insensitive prefix test on "select " with a trailing
            // space. "SELECT * FROM t" is run as a query, while text with leading whitespace, a
            // newline after select, or a WITH clause goes to the execSQL branch.
            if (statement.toLowerCase().startsWith("select ")) {
                Cursor cursor = db.rawQuery(statement, null);
                Log.d(TAG, "cursor=" + cursor + " " + cursor.getColumnCount());
                jsonrows = new JSONArray();
                // Every cell is read as a string and a NULL cell becomes "". For example, rows (1,
                // "a") and (2, NULL) give [["1","a"],["2",""]], and no rows give [].
                while (cursor.moveToNext()) {
                    jsoncolumns = new JSONArray();
                    for (int ii = 0; ii < cursor.getColumnCount(); ii++) {
                        String data = cursor.getString(ii);
                        if (data == null) {
                            data = "";
                        }
                        jsoncolumns.put(data);
                    }
                    jsonrows.put(jsoncolumns);
                }
                cursor.close();
                Log.d(TAG, "rows.toString()=" + jsonrows.toString());
                // The rows are stored as JSON text, so the outer result holds them as a string:
                // [0,"Successful result","[[\"1\",\"a\"]]"].
                result = new SQLResult(SQLResult.RESULT_CODE_OK, "Successful result", jsonrows.toString());
            } else {
                // Non-query statements return no data; the reply always carries a single row
                // holding one empty cell, [[""]].
                db.execSQL(statement);
                jsonrows = new JSONArray();
                jsoncolumns = new JSONArray();
                jsoncolumns.put("");
                jsonrows.put(jsoncolumns);
                Log.d(TAG, "rows.toString()=" + jsonrows.toString());

                result = new SQLResult(SQLResult.RESULT_CODE_OK, "Successful result", jsonrows.toString());
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, "KWSD0022", e.toString());
            // Here, and in the generic handler below, the error result carries "" as its query
            // result rather than null.
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), "");
        } catch (SQLiteException e) {
            Log.e(TAG, "KWSD0023", e.toString());
            result = new SQLResult(e);
        } catch (Exception e) {
            Log.e(TAG, "KWSD0024", e.toString());
            result = new SQLResult(SQLResult.RESULT_CODE_ERROR, e.toString(), "");
        } catch (Throwable e) {
            // 想定外のエラーはその時点の結果を返す
        }
        return result.toJSON();
    }

    /**
     * 全てのDBファイルを削除します。
     */
    public void clearAllDB() {
        // If getInstance has not set FILES_DIR_PATH yet, this becomes "null/HBS_DB/", which
        // normally does not exist, so nothing is deleted.
        String dbdirpath = FILES_DIR_PATH + "/HBS_DB/";
        File dbdir = new File(dbdirpath);
        if (dbdir != null && dbdir.exists() && dbdir.isDirectory()) {
            File[] dbfiles = dbdir.listFiles();
            if (dbfiles != null && dbfiles.length > 0) {
                for (int ii = 0; ii < dbfiles.length; ii++) {
                    dbfiles[ii].delete();
                }
            }
        }
    }

    /**
     * Reports whether the current page's database is locked by the calling thread; any failure,
     * including a missing database, yields false.
     */
    private boolean isDbLocked() {
        boolean ret = false;
        try {
            // Same UI-thread URL read and wait/notify handshake as in openOrCreateDB.
            Runnable r = new Runnable() {
                public void run() {
                    currentUrl = webkit.getUrl();
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            synchronized (r) {
                activity.runOnUiThread(r);
                r.wait();
            }
            String domain = null;
            if (currentUrl.startsWith("file:/")) {
                domain = "kaisaku-mobile-plus_localhost";
            } else {
                URL url = new URL(currentUrl);
                domain = url.getHost();
            }

            // The lookup key has dots replaced by underscores; for example, host "example.com" is
            // looked up as "example_com".
            domain = domain.replace(".", "_");
            SQLiteDatabase db = db_tbl.get(domain);
            // A null db throws NullPointerException, which the catch below turns into false.
            ret = db.isDbLockedByCurrentThread();
        } catch (Exception e) {
            Log.e(TAG, "KWSD0024", e.toString());
        }
        return ret;
    }

    /**
     * SQL実行の結果
     */
    class SQLResult {
        static final int RESULT_CODE_OK = 0;   // Successful result
        static final int RESULT_CODE_ERROR = 1;   // SQL error or missing database
        static final int RESULT_CODE_INTERNAL = 2;   // Internal logic error in SQLite
        static final int RESULT_CODE_PERM = 3;   // Access permission denied
        static final int RESULT_CODE_ABORT = 4;   // Callback routine requested an abort
        static final int RESULT_CODE_BUSY = 5;   // The database file is locked
        static final int RESULT_CODE_LOCKED = 6;   // A table in the database is locked
        static final int RESULT_CODE_NOMEM = 7;   // A malloc() failed
        static final int RESULT_CODE_READONLY = 8;   // Attempt to write a readonly database
        static final int RESULT_CODE_INTERRUPT = 9;   // Operation terminated by sqlite3_interrupt()
        static final int RESULT_CODE_IOERR = 10;   // Some kind of disk I/O error occurred
        static final int RESULT_CODE_CORRUPT = 11;   // The database disk image is malformed
        static final int RESULT_CODE_NOTFOUND = 12;   // Unknown opcode in sqlite3_file_control()
        static final int RESULT_CODE_FULL = 13;   // Insertion failed because database is full
        static final int RESULT_CODE_CANTOPEN = 14;   // Unable to open the database file
        static final int RESULT_CODE_PROTOCOL = 15;   // Database lock protocol error
        static final int RESULT_CODE_EMPTY = 16;   // Database is empty
        static final int RESULT_CODE_SCHEMA = 17;   // The database schema changed
        static final int RESULT_CODE_TOOBIG = 18;   // String or BLOB exceeds size limit
        static final int RESULT_CODE_CONSTRAINT = 19;   // Abort due to constraint violation
        static final int RESULT_CODE_MISMATCH = 20;   // Data type mismatch
        static final int RESULT_CODE_MISUSE = 21;   // Library used incorrectly
        static final int RESULT_CODE_NOLFS = 22;   // Uses OS features not supported on host
        static final int RESULT_CODE_AUTH = 23;   // Authorization denied
        static final int RESULT_CODE_FORMAT = 24;   // Auxiliary database format error
        static final int RESULT_CODE_RANGE = 25;   // 2nd parameter to sqlite3_bind out of range
        static final int RESULT_CODE_NOTADB = 26;   // File opened that is not a database file
        static final int RESULT_CODE_ROW = 100;  // sqlite3_step() has another row ready
        static final int RESULT_CODE_DONE = 101;  // sqlite3_step() has finished executing

        static final String RESULT_NONE = "";
        static final String RESULT_MSG_OK = "Successful result";   // Successful result
        static final String RESULT_MSG_ERROR = "SQL error or missing database";   // SQL error or missing database
        static final String RESULT_MSG_INTERNAL = "Internal logic error in SQLite";   // Internal logic error in SQLite
        static final String RESULT_MSG_PERM = "Access permission denied";   // Access permission denied
        static final String RESULT_MSG_ABORT = "Callback routine requested an abort";   // Callback routine requested an abort
        static final String RESULT_MSG_BUSY = "The database file is locked";   // The database file is locked
        static final String RESULT_MSG_LOCKED = "A table in the database is locked";   // A table in the database is locked
        static final String RESULT_MSG_NOMEM = "A malloc() failed";   // A malloc() failed
        static final String RESULT_MSG_READONLY = "Attempt to write a readonly database";   // Attempt to write a readonly database
        static final String RESULT_MSG_INTERRUPT = "Operation terminated by sqlite3_interrupt()";   // Operation terminated by sqlite3_interrupt()
        static final String RESULT_MSG_IOERR = "Some kind of disk I/O error occurred";   // Some kind of disk I/O error occurred
        static final String RESULT_MSG_CORRUPT = "The database disk image is malformed";   // The database disk image is malformed
        static final String RESULT_MSG_NOTFOUND = "Unknown opcode in sqlite3_file_control()";   // Unknown opcode in sqlite3_file_control()
        static final String RESULT_MSG_FULL = "Insertion failed because database is full";   // Insertion failed because database is full
        static final String RESULT_MSG_CANTOPEN = "Unable to open the database file";   // Unable to open the database file
        static final String RESULT_MSG_PROTOCOL = "Database lock protocol error";   // Database lock protocol error
        static final String RESULT_MSG_EMPTY = "Database is empty";   // Database is empty
        static final String RESULT_MSG_SCHEMA = "The database schema changed";   // The database schema changed
        static final String RESULT_MSG_TOOBIG = "String or BLOB exceeds size limit";   // String or BLOB exceeds size limit
        static final String RESULT_MSG_CONSTRAINT = "Abort due to constraint violation";   // Abort due to constraint violation
        static final String RESULT_MSG_MISMATCH = "Data type mismatch";   // Data type mismatch
        static final String RESULT_MSG_MISUSE = "Library used incorrectly";   // Library used incorrectly
        static final String RESULT_MSG_NOLFS = "Uses OS features not supported on host";   // Uses OS features not supported on host
        static final String RESULT_MSG_AUTH = "Authorization denied";   // Authorization denied
        static final String RESULT_MSG_FORMAT = "Auxiliary database format error";   // Auxiliary database format error
        static final String RESULT_MSG_RANGE = "2nd parameter to sqlite3_bind out of range";   // 2nd parameter to sqlite3_bind out of range
        static final String RESULT_MSG_NOTADB = "File opened that is not a database file";   // File opened that is not a database file
        static final String RESULT_MSG_ROW = "sqlite3_step() has another row ready";   // sqlite3_step() has another row ready
        static final String RESULT_MSG_DONE = "sqlite3_step() has finished executing";   // sqlite3_step() has finished executing

        /**
         * Defaults; the exception constructor sets only code and msg, so its queryresult stays "".
         */
        int code = RESULT_CODE_OK;
        String msg = RESULT_NONE;
        String queryresult = "";

        SQLResult(int code, String msg, String queryresult) {
            this.code = code;
            this.msg = msg;
            this.queryresult = queryresult;
        }

        /**
         * Checks the subclasses in order and falls back to code 1 for a plain SQLiteException and
         * any unlisted subclass. The plain SQLiteException these workers throw for a missing
         * database or a failed file operation lands there, and their SQLiteMisuseException becomes
         * 21.
         */
        SQLResult(SQLiteException e) {
            if (e instanceof SQLiteAbortException) {
                this.code = RESULT_CODE_ABORT;
                this.msg = RESULT_MSG_ABORT;
            } else if (e instanceof SQLiteConstraintException) {
                this.code = RESULT_CODE_CONSTRAINT;
                this.msg = RESULT_MSG_CONSTRAINT;
            } else if (e instanceof SQLiteDatabaseCorruptException) {
                this.code = RESULT_CODE_CORRUPT;
                this.msg = RESULT_MSG_CORRUPT;
            } else if (e instanceof SQLiteDiskIOException) {
                this.code = RESULT_CODE_IOERR;
                this.msg = RESULT_MSG_IOERR;
            } else if (e instanceof SQLiteDoneException) {
                this.code = RESULT_CODE_DONE;
                this.msg = RESULT_MSG_DONE;
            } else if (e instanceof SQLiteFullException) {
                this.code = RESULT_CODE_FULL;
                this.msg = RESULT_MSG_FULL;
            } else if (e instanceof SQLiteMisuseException) {
                this.code = RESULT_CODE_MISUSE;
                this.msg = RESULT_MSG_MISUSE;
            } else {//SQLiteDatabaseLockedException/SQLiteExceptionの場合
                this.code = RESULT_CODE_ERROR;
                this.msg = RESULT_MSG_ERROR;
            }
        }

        /**
         * Serialises as [code, msg, queryresult]; for example, a misuse error gives [21,"Library
         * used incorrectly",""].
         */
        public String toJSON() {
            Log.d(TAG, "Call toJSON()");
            JSONArray arrayresult = new JSONArray();

            arrayresult.put(code);
            arrayresult.put(msg);
            arrayresult.put(queryresult);

            String jsons = arrayresult.toString();
            return arrayresult.toString();
        }
    }


}
