/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabaseCorruptException of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). See SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends SQLiteException {
	public SQLiteDatabaseCorruptException() {
	}

	public SQLiteDatabaseCorruptException(String error) {
		super(error);
	}
}
