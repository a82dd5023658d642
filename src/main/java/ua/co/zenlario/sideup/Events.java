/*
 * Keeps a local SQLite database with one table of logged events: an auto-assigned id, a creation
 * time, event text, map text and a session number.
 */
package ua.co.zenlario.sideup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Events extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "sideupevents.db";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "Events";

	Events(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Time defaults to the moment of insertion, so inserters can omit it; Submitter later
		// reads it back as Unix seconds through strftime.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
	            "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	            "Time DATE DEFAULT CURRENT_TIMESTAMP, " +
	            "Event TEXT, " +
	            "Map TEXT, " +
	            "Session INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
