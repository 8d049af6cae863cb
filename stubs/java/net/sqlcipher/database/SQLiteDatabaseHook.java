/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabaseHook of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). See SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	/** Called after the file is opened, before the key is applied. */
	void preKey(SQLiteDatabase database);

	/** Called after the key is applied, before the database is first read. */
	void postKey(SQLiteDatabase database);
}
