/*
 * Keeps the easy_search table in user_db.sqlite at the settings version; it has the same columns
 * as the history table plus the is_history flag.
 */
package com.beldario.appid1900.database;

import android.content.Context;

import com.beldario.appid1900.helper.Settings;

public class EasySearchTable extends DbManager {
	
	/**
	 * Lists the create statement's eight columns in the same order, including is_history, so it
	 * can be passed straight to select.
	 */
	public final String ALL_COLUMNS[] = {
			"_id",
			"name",
			"address",
			"server_id",
			"latitude",
			"longitude",
			"map_id",
			"is_history"
	};
	
	public String getCreateTable() {
		return "CREATE TABLE easy_search (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE " +
				", name TEXT NOT NULL , address TEXT NOT NULL" +
				", server_id TEXT NOT NULL, latitude TEXT NOT NULL" +
				", longitude TEXT NOT NULL, map_id TEXT NOT NULL" +
				", is_history BOOL NOT NULL" +
				")";
	}
	
	public String getTableName() {
		return "easy_search";
	}
	
	public EasySearchTable (Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}
	
}
