/*
 * Creates npac.db on first open with tbl_setting and tbl_member, each seeded with a single row of
 * pkey 1 so neither table starts empty. OnAlarmReceiver, for one, reads the alarm column of the
 * first settings row.
 */
package hk.solvato.npac;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's own database: one settings row and one member row, both with pkey 1.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "npac.db";

	public DataBaseHelper(Context context) {
		// Version 1: onCreate runs only when the database file does not exist yet, and onUpgrade
		// only when this number is raised.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Defaults: auto_login 0, version 3 and alarm 0 in settings; notification 1 in the member
		// row.
		db.execSQL("CREATE TABLE tbl_setting (pkey INTEGER PRIMARY KEY, auto_login INTEGER DEFAULT 0, version INTEGER DEFAULT 3,"
				+ " banner_update_time TEXT, alarm INTEGER DEFAULT 0, alarm_datetime TEXT, weekday TEXT)");
		db.execSQL("CREATE TABLE tbl_member (pkey INTEGER PRIMARY KEY, email TEXT DEFAULT '', password TEXT DEFAULT '',"
				+ " login_ini TEXT DEFAULT '', notification INTEGER DEFAULT 1)");
		// Only pkey is given, so every other column takes its default or NULL.
		db.execSQL("INSERT INTO tbl_setting (pkey) VALUES (1)");
		db.execSQL("INSERT INTO tbl_member (pkey) VALUES (1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Creates the tables and their rows on first use.
	 */
	public void createDataBase() throws IOException {
		// Getting the database triggers onCreate the first time; close then releases the helper's
		// open handle.
		getWritableDatabase();
		close();
	}

	public void openDataBase() throws SQLException {
		// Leaves the database open on the helper until close is called.
		getWritableDatabase();
	}
}
