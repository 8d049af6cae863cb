/*
 * Stand-in for net.sqlcipher.database.SQLiteMisuseException of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). See SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

public class SQLiteMisuseException extends SQLiteException {
	public SQLiteMisuseException() {
	}

	public SQLiteMisuseException(String error) {
		super(error);
	}
}
