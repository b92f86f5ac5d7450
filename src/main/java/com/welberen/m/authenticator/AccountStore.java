/*
 * Stores one row per account in a private SQLite database, which the constructor opens and gives
 * its table if the table is absent. save first updates by the old name and inserts only when no
 * row matched, so one call serves both adding and editing. Lookups go by name, and the list comes
 * back in insertion order through the id column.
 */
package com.welberen.m.authenticator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Keeps the accounts (name, secret, type, counter) in a SQLite database in the app's storage.
 */
public class AccountStore {

	public enum OtpType {
		TOTP, HOTP
	}

	/** The time step, in seconds. */
	public static final int DEFAULT_PERIOD = 30;

	private static final String TABLE = "accounts";

	private final SQLiteDatabase database;

	public AccountStore(Context context) {
		database = context.openOrCreateDatabase("accounts.db", Context.MODE_PRIVATE, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (id INTEGER PRIMARY KEY, name TEXT NOT NULL, secret TEXT NOT NULL, type INTEGER, counter INTEGER)");
	}

	/**
	 * Inserts the account, or replaces the row named originalName.
	 */
	public void save(String name, String secret, String originalName, OtpType type, Integer counter) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("secret", secret);
		// The type is stored as its enum position, so TOTP is 0 and HOTP is 1. Reordering OtpType
		// would change what existing rows mean.
		values.put("type", type.ordinal());
		values.put("counter", counter);
		if (database.update(TABLE, values, "name = ?", new String[]{originalName}) == 0) {
			database.insert(TABLE, null, values);
		}
	}

	/**
	 * Adds the stored names to the list, oldest first.
	 */
	public void getAccountIds(List<String> result) {
		// Ordering by id gives insertion order. save replaces a row by update, so an edited
		// account keeps its place in the list.
		Cursor cursor = database.query(TABLE, new String[]{"name"}, null, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
	}

	public OtpType getOtpType(String name) {
		String type = read(name, "type");
		return type == null ? null : OtpType.values()[Integer.parseInt(type)];
	}

	public String getSecret(String name) {
		return read(name, "secret");
	}

	public void removeAccount(String name) {
		database.delete(TABLE, "name = ?", new String[]{name});
	}

	private String read(String name, String column) {
		Cursor cursor = database.query(TABLE, new String[]{column}, "name = ?", new String[]{name}, null, null, null);
		try {
			// Only the first row of the result is read, and a name with no row gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
