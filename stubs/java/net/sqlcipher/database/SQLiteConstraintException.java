/*
 * Stand-in for net.sqlcipher.database.SQLiteConstraintException of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). See SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
	public SQLiteConstraintException() {
	}

	public SQLiteConstraintException(String error) {
		super(error);
	}
}
