/*
 * Stand-in for net.sqlcipher.database.SQLiteException of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). See SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
	public SQLiteException() {
	}

	public SQLiteException(String error) {
		super(error);
	}
}
