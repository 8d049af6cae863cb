/*
 * Stand-in for net.sqlcipher.database.SQLiteDoneException of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). See SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

public class SQLiteDoneException extends SQLiteException {
	public SQLiteDoneException() {
	}

	public SQLiteDoneException(String error) {
		super(error);
	}
}
