/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). It opens context.getDatabasePath(name) through the
 * stand-in SQLiteDatabase (passphrase taken but not applied; see there) and creates or upgrades
 * the schema by PRAGMA user_version as the real helper does.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

	private final Context mContext;
	private final String mName;
	private final SQLiteDatabase.CursorFactory mFactory;
	private final int mNewVersion;
	private final SQLiteDatabaseHook mHook;

	private SQLiteDatabase mDatabase = null;

	/**
	 * Unlike the library, which rejects a version below 1, this helper accepts one: with 0, a new
	 * file's user_version of 0 already matches, so onCreate never runs.
	 */
	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			SQLiteDatabaseHook hook) {
		mContext = context;
		mName = name;
		mFactory = factory;
		mNewVersion = version;
		mHook = hook;
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		File path = mContext.getDatabasePath(mName);
		File dir = path.getParentFile();
		if (dir != null && !dir.exists()) dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, password, mFactory, mHook);
		try {
			int version = db.db.getVersion();
			if (version != mNewVersion) {
				if (version > mNewVersion) {
					throw new SQLiteException("Can't downgrade database from version " + version + " to " + mNewVersion);
				}
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, mNewVersion);
					}
					db.db.setVersion(mNewVersion);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (android.database.sqlite.SQLiteException e) {
			db.close();
			throw SQLiteDatabase.map(e);
		} catch (RuntimeException e) {
			db.close();
			throw e;
		}
		// The library calls onOpen at this point, a hook this helper does not have.
		mDatabase = db;
		return db;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
