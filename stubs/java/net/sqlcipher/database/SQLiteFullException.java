/*
 * Stand-in for net.sqlcipher.database.SQLiteFullException of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). See SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

public class SQLiteFullException extends SQLiteException {
	public SQLiteFullException() {
	}

	public SQLiteFullException(String error) {
		super(error);
	}
}
