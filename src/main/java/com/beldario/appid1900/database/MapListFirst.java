/*
 * Gives the map_list_first table in a database file, named by the caller and opened through
 * DbContext.
 */
package com.beldario.appid1900.database;

import android.content.Context;

public class MapListFirst extends DbManager {
	
	public String getCreateTable() {
		return "";
	}
	
	public String getTableName() {
		return "map_list_first";
	}
	
	public MapListFirst (Context context, String dbFileName) {
		super(new DbContext(context), dbFileName);
	}
	
}
