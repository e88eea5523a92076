/*
 * Wraps a DataBaseHelper SQLite database that keeps one settings row and one member row, each with
 * pkey = 1. Callers construct the adapter, call createDatabase, then open before any query,
 * because mDb is set only in open. getSetting and getMember copy stored values into Globalvar
 * statics. getSetting also brings the settings table up to schema version 3 by adding columns, and
 * then closes the database.
 */
package hk.solvato.npac;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

public class DataAdapter {
	protected static final String TAG = "DataAdapter";

	private final Context mContext;
	/**
	 * Null until open runs, so every query or update method needs open to have succeeded first.
	 */
	private SQLiteDatabase mDb;
	private DataBaseHelper mDbHelper;

	public DataAdapter(Context context) {
		this.mContext = context;
		mDbHelper = new DataBaseHelper(mContext);
	}

	/**
	 * Creates the database through the helper.
	 * 
	 * @return instance
	 */
	public DataAdapter createDatabase() throws SQLException {
		try {
			mDbHelper.createDataBase();

		} catch (IOException mIOException) {
			Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
			// The IOException is rethrown as an Error, which passes straight through catch blocks
			// for Exception in callers.
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}

	/**
	 * openDataBase is called and the helper closed before getWritableDatabase or
	 * getReadableDatabase supplies the handle kept in mDb. "write" asks for a writable handle; any
	 * other mode string gets a readable one.
	 */
	public DataAdapter open(String mode) throws SQLException {
		try {
			mDbHelper.openDataBase();
			mDbHelper.close();
			if (mode.equals("write"))
				mDb = mDbHelper.getWritableDatabase();
			else
				mDb = mDbHelper.getReadableDatabase();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open >>" + mSQLException.toString());
			throw mSQLException;
		}
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so callers must
	 * check for -1 as well as catching SQLException.
	 */
	public long addnew(String table, ContentValues initialValues) {
		long newrec = 0;
		try {
			newrec = mDb.insert(table, null, initialValues);
		} catch (SQLException mSQLException) {
			Log.e(TAG, "addnew >>" + mSQLException.toString());
			throw mSQLException;
		}
		return newrec;
	}

	/**
	 * strwhere is passed with no bind arguments, so any values must already be embedded in it. The
	 * result is the count of changed rows.
	 */
	public long updaterow(String table, String strwhere,
			ContentValues args) {
		int result = 0;
		try {
			result = mDb.update(table, args, strwhere, null);
		} catch (SQLException mSQLException) {
			Log.e(TAG, "updaterow >>" + mSQLException.toString());
			throw mSQLException;
		}
		return result;
	}

	/**
	 * Reads settings row 1 into Globalvar.auto_login and upgrades the schema when its stored
	 * version is below 3. Nothing happens when the row is missing.
	 */
	public void getSetting() {
		Cursor record;
		try {
			record = mDb.rawQuery("SELECT * FROM tbl_setting where pkey=1",
					null);
			if (record.moveToFirst()) {
				Globalvar.auto_login = record.getInt(record
						.getColumnIndex("auto_login"));
				if (Globalvar.DEBUG)
					Log.i(TAG, "Auto Login: " + Globalvar.auto_login);

				Integer version = 0;
				boolean need_update = false;
				try {
					// If the version column is missing, getColumnIndex returns -1 and getInt
					// throws; the catch keeps version at 0, which then triggers the upgrade. A
					// NULL value also reads as 0.
					version = record.getInt(record.getColumnIndex("version"));
				} catch (Exception ee) {
					Log.d(TAG, "getsetting error=" + ee.toString());
				}
				if (Globalvar.DEBUG)
					Log.d(TAG, "version=" + version);

				if (version < 3) {
					need_update = true;
					upgrade3();
				}

				// update the version
				if (need_update) {
					Log.d(TAG, "reopen row");
					// After the upgrade the version is set to 3 so the check passes next time. mDb
					// is then closed, so open must be called again before this adapter runs
					// further queries.
					update_version(3);

					record.close();
					mDb.close();
				}
			}
			record.close();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getSetting >>" + mSQLException.toString());
			throw mSQLException;
		}
	} // end of getSetting

	public void update_version(int version) {
		if (Globalvar.DEBUG)
			Log.d(TAG, "update_version");
		try {
			try {
				ContentValues args = new ContentValues();
				args.put("version", version);
				// The "1=1" clause writes the version into every row of tbl_setting. The inner
				// catch takes all exceptions, including SQLException, so the outer handler never
				// receives one.
				mDb.update("tbl_setting", args, "1=1", null);
			} catch (Exception ee) {
				Log.d(TAG, "update_version error=" + ee.toString());
			}
		} catch (SQLException mSQLException) {
			Log.e(TAG, "update_version >>" + mSQLException.toString());
			throw mSQLException;
		}
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getrecord(String strsql) {
		try {
			Log.d(TAG, "getsetting=" + strsql);
			return mDb.rawQuery(strsql, null);

		} catch (SQLException mSQLException) {
			Log.e(TAG, "getrecord >>" + mSQLException.toString());
			throw mSQLException;
		}
	}

	/**
	 * Copies email, login_ini, notification and password from member row 1 into Globalvar. When
	 * the row is absent, Globalvar keeps its previous values.
	 */
	public void getMember() {
		Cursor record;
		try {
			record = mDb.rawQuery("SELECT * FROM tbl_member where pkey=1",
					null);
			if (record.moveToFirst()) {
				Globalvar.login_id = record.getString(record
						.getColumnIndex("email"));
				Globalvar.login_ini = record.getString(record
						.getColumnIndex("login_ini"));
				Globalvar.receive_notification = record.getInt(record
						.getColumnIndex("notification"));
				Globalvar.password = record.getString(record
						.getColumnIndex("password"));
			}
			record.close();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getMember >>" + mSQLException.toString());
			throw mSQLException;
		}
	}

	/**
	 * Only updates an existing row; if row 1 is absent, nothing is inserted and the method returns
	 * 0.
	 */
	public long updateMember(String email, String pw, String ini,
			int notification) {
		long update = 0;
		try {
			ContentValues args = new ContentValues();
			args.put("email", email);
			args.put("password", pw);
			args.put("login_ini", ini);
			args.put("notification", notification);
			update = mDb.update("tbl_member", args, "pkey=1", null);
		} catch (SQLException mSQLException) {
			Log.e(TAG, "updateMember >>" + mSQLException.toString());
			throw mSQLException;
		}
		return update;
	}

	public long updateSetting(int auto_login) {
		long update = 0;
		try {
			ContentValues args = new ContentValues();
			args.put("auto_login", auto_login);
			update = mDb.update("tbl_setting", args, "pkey=1", null);
		} catch (SQLException mSQLException) {
			Log.e(TAG, "updateSetting >>" + mSQLException.toString());
			throw mSQLException;
		}
		return update;
	}

	/**
	 * Each statement has its own try, so one failure, such as SQLite rejecting a column that
	 * already exists, does not stop the remaining ones. The alarm column is set to 0 on every row.
	 */
	public void upgrade3() {
		Log.d(TAG, "upgrade3");
		try {
			mDb.execSQL("ALTER table tbl_setting ADD COLUMN alarm INTEGER; ");
		} catch (Exception ee) {
			Log.d(TAG, "upgrade3 error=" + ee.toString());
		}
		try {
			ContentValues args = new ContentValues();
			args.put("alarm", 0);
			mDb.update("tbl_setting", args, "1=1", null);

		} catch (Exception ee) {
			Log.d(TAG, "upgrade3 default value error=" + ee.toString());
		}

		try {
			mDb.execSQL("ALTER table tbl_setting ADD COLUMN alarm_datetime TEXT; ");
		} catch (Exception ee) {
			Log.d(TAG, "upgrade3 error=" + ee.toString());
		}

		try {
			mDb.execSQL("ALTER table tbl_setting ADD COLUMN weekday TEXT; ");
		} catch (Exception ee) {
			Log.d(TAG, "upgrade3 error=" + ee.toString());
		}
	}

	/**
	 * Returns "" when row 1 is absent. getString can return null when the stored value is NULL.
	 */
	public String getBannerUpdateTime() {
		Cursor record;
		String banner_update_time = "";
		try {
			record = mDb.rawQuery("SELECT * FROM tbl_setting where pkey=1",
					null);
			if (record.moveToFirst()) {
				banner_update_time = record.getString(record
						.getColumnIndex("banner_update_time"));
			}
			record.close();
		} catch (SQLException mSQLException) {
			if (Globalvar.DEBUG)
				Log.e(TAG, "getBannerUpdateTime >>" + mSQLException.toString());
			throw mSQLException;
		}
		return banner_update_time;
	}

	/**
	 * Writes only banner_update_time on row 1 and returns the number of rows changed, which is 0
	 * if the row is absent.
	 */
	public long updateAppBannerUpdateTime(String banner_update_time) {
		long update = 0;
		try {
			ContentValues args = new ContentValues();
			args.put("banner_update_time", banner_update_time);
			update = mDb.update("tbl_setting", args, "pkey=1", null);
		} catch (SQLException mSQLException) {
			if (Globalvar.DEBUG)
				Log.e(TAG, "updateSetting >>" + mSQLException.toString());
			throw mSQLException;
		}
		return update;
	}
}
