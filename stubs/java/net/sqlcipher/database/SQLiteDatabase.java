/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher), with only the members this app calls.
 *
 * The real AAR ships only Android native libraries (libsqlcipher.so), which do not load on the
 * JVM, so this class hands every call on to android.database.sqlite (real SQLite on a device and
 * under Robolectric). Android's SQLite exceptions are turned into the net.sqlcipher ones of the
 * same kind, which the callers catch.
 *
 * The passphrase is taken but NOT applied: without the native SQLCipher library nothing can
 * encrypt, so the files are plain SQLite and a wrong passphrase is not detected. The hook's
 * preKey/postKey are called around the (absent) keying step as SQLCipher does; SQLCipher's own
 * PRAGMAs (cipher_*) are unknown to plain SQLite and do nothing.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

public class SQLiteDatabase {

	/** Only null is passed by the callers; the default cursors are used. */
	public interface CursorFactory {
	}

	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** The real call loads the native libraries; there are none to load here. */
	public static synchronized void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
			SQLiteDatabaseHook databaseHook) {
		SQLiteDatabase database;
		try {
			database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
		} catch (android.database.sqlite.SQLiteException e) {
			throw map(e);
		}
		// As SQLCipher: preKey, key (password; not possible here), postKey, then a first read that
		// fails when the file is not a readable database.
		try {
			if (databaseHook != null) databaseHook.preKey(database);
			if (databaseHook != null) databaseHook.postKey(database);
			database.rawQuery("select count(*) from sqlite_master;", null).close();
		} catch (RuntimeException e) {
			database.close();
			throw e;
		}
		return database;
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	@SuppressWarnings("deprecation")
	public boolean isDbLockedByCurrentThread() {
		return db.isDbLockedByCurrentThread();
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (android.database.sqlite.SQLiteException e) {
			throw map(e);
		}
	}

	/** SQLCipher runs this without Android's statement checks; plain execSQL does the same work here. */
	public void rawExecSQL(String sql) {
		execSQL(sql);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return run(db.rawQuery(sql, selectionArgs));
		} catch (android.database.sqlite.SQLiteException e) {
			throw map(e);
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		try {
			return run(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
		} catch (android.database.sqlite.SQLiteException e) {
			throw map(e);
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return db.delete(table, whereClause, whereArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw map(e);
		}
	}

	public SQLiteStatement compileStatement(String sql) {
		try {
			return new SQLiteStatement(db.compileStatement(sql));
		} catch (android.database.sqlite.SQLiteException e) {
			throw map(e);
		}
	}

	public void beginTransaction() {
		try {
			db.beginTransaction();
		} catch (android.database.sqlite.SQLiteException e) {
			throw map(e);
		}
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		try {
			db.endTransaction();
		} catch (android.database.sqlite.SQLiteException e) {
			throw map(e);
		}
	}

	/** Android runs a query when its cursor is first read; run it now so its errors come out here. */
	private static Cursor run(Cursor cursor) {
		try {
			cursor.getCount();
		} catch (RuntimeException e) {
			cursor.close();
			throw e;
		}
		return cursor;
	}

	/** Android's SQLite exception as the net.sqlcipher exception of the same kind. */
	static SQLiteException map(android.database.sqlite.SQLiteException e) {
		String msg = e.getMessage();
		SQLiteException r;
		if (e instanceof android.database.sqlite.SQLiteAbortException) {
			r = new SQLiteAbortException(msg);
		} else if (e instanceof android.database.sqlite.SQLiteConstraintException) {
			r = new SQLiteConstraintException(msg);
		} else if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
			r = new SQLiteDatabaseCorruptException(msg);
		} else if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
			r = new SQLiteDiskIOException(msg);
		} else if (e instanceof android.database.sqlite.SQLiteDoneException) {
			r = new SQLiteDoneException(msg);
		} else if (e instanceof android.database.sqlite.SQLiteFullException) {
			r = new SQLiteFullException(msg);
		} else if (e instanceof android.database.sqlite.SQLiteMisuseException) {
			r = new SQLiteMisuseException(msg);
		} else {
			r = new SQLiteException(msg);
		}
		r.initCause(e);
		return r;
	}
}
