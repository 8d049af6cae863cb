/*
 * Stand-in for net.sqlcipher.database.SQLiteStatement of SQLCipher for Android 4.5.3
 * (net.zetetic:android-database-sqlcipher). It wraps android.database.sqlite.SQLiteStatement
 * (a final class); see SQLiteDatabase for why the library is replaced.
 */
package net.sqlcipher.database;

/**
 * Only bindString and execute are carried over; the library's statement also has the other bind,
 * query and insert methods.
 */
public class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public void bindString(int index, String value) {
		try {
			statement.bindString(index, value);
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteDatabase.map(e);
		}
	}

	public void execute() {
		try {
			statement.execute();
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteDatabase.map(e);
		}
	}
}
