/*
 * Stand-in for net.sqlcipher.database.SQLiteDiskIOException of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). See SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

public class SQLiteDiskIOException extends SQLiteException {
	public SQLiteDiskIOException() {
	}

	public SQLiteDiskIOException(String error) {
		super(error);
	}
}
