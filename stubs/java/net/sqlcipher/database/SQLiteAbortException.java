/*
 * Stand-in for net.sqlcipher.database.SQLiteAbortException of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). See SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

public class SQLiteAbortException extends SQLiteException {
	public SQLiteAbortException() {
	}

	public SQLiteAbortException(String error) {
		super(error);
	}
}
