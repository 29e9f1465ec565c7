/*
 * Gives the markers table of a database file opened through DbContext, along with a create
 * statement and the column set used for the main reads.
 */
package com.beldario.appid1900.database;

import android.content.Context;

public class MarkersTable extends DbManager {
	
	/**
	 * Includes ratingPlus and lang, which the create statement below does not define, so selecting
	 * with this array needs a markers table that has those columns.
	 */
	public static final String[] MAIN_COLUMNS = {
		"latitude",
		"longitude",
		"name",
		"server_id",
		"map_id",
		"ratingPlus",
		"lang",
		"icon_url"
		
	};
		
	public MarkersTable(Context context, String dbFileName) {
		super(new DbContext(context), dbFileName);
	}

	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL " +
		" UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL" +
		", more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL" +
		", user_point BOOL, server_id INTEGER, country , city , address, gallery" +
		", gallery_author TEXT, author TEXT, updated BOOL)";
	}
	
	public String getTableName() {
		return "markers";
	}


}
