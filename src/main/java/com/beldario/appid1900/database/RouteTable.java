package com.beldario.appid1900.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beldario.appid1900.helper.Settings;

/**
 * Keeps the route table in user_db.sqlite at the settings version and uses its own upgrade step in
 * place of the base class's.
 */
public class RouteTable extends DbManager {
	
	/**
	 * Replaces the base upgrade: on any version rise it adds app_id to route, with 0 for existing
	 * rows, and skips the base class's markers change. It runs only if this class is the first to
	 * open the file at the new version.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
	    if (newVersion > oldVersion) {
            db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
        }
	}	
	
	public String getCreateTable() {
		return "CREATE TABLE route (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE" +
				" , name TEXT NOT NULL , type TEXT NOT NULL, app_id INTEGER NOT NULL)";
	}
	
	public String getTableName() {
		return "route";
	}
	
	public RouteTable (Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}
	
}
