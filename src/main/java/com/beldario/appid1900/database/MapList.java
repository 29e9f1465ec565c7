/*
 * Gives the map_list table in a database file opened through DbContext. Its create statement runs
 * only through createTable, or through onCreate when the file is user_db.sqlite.
 */
package com.beldario.appid1900.database;

import android.content.Context;

public class MapList extends DbManager {
	
	public String getCreateTable() {
		return "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ," +
				" map_id INTEGER , map_name TEXT, map_icon TEXT)";
	}
	
	public String getTableName() {
		return "map_list";
	}
	
	public MapList (Context context, String dbFileName) {
		super(new DbContext(context), dbFileName);
	}
	
}
