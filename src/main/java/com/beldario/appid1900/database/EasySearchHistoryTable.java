/*
 * Keeps the easy_search_history table in user_db.sqlite, opened at the settings version, with a
 * create statement for its seven text-based columns.
 */
package com.beldario.appid1900.database;

import android.content.Context;

import com.beldario.appid1900.helper.Settings;

public class EasySearchHistoryTable extends DbManager {
	
	/**
	 * Lists the create statement's columns in the same order, so passing it to select reads every
	 * column.
	 */
	public final String ALL_COLUMNS[] = {
			"_id",
			"name",
			"address",
			"server_id",
			"latitude",
			"longitude",
			"map_id"
	};
	
	public String getCreateTable() {
		return "CREATE TABLE easy_search_history (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE " +
				", name TEXT NOT NULL , address TEXT NOT NULL" +
				", server_id TEXT NOT NULL, latitude TEXT NOT NULL" +
				", longitude TEXT NOT NULL, map_id TEXT NOT NULL" +
				")";
	}
	
	public String getTableName() {
		return "easy_search_history";
	}
	
	public EasySearchHistoryTable (Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}
	
}
