/*
 * Fills and names markers_virtual, an fts4 full-text table in a database file opened through
 * DbContext, built from the markers table in the same file.
 */
package com.beldario.appid1900.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {
		
	/**
	 * Copies the four columns from markers; each call appends again, so calling it twice leaves
	 * every marker in the table twice.
	 */
	public void insertDataToVirtualTable() {
		db.execSQL("INSERT INTO markers_virtual (name, latitude, longitude, server_id) " +
				"SELECT name, latitude, longitude, server_id FROM markers");
	}
	
	public String getCreateTable() {
		return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 " +
		 		"(name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
		 		"server_id INTEGER, tokenize=unicode61)";
	}
	
	public String getTableName() {
		return "markers_virtual";
	}
	
	public MarkersVirtualTable(Context context, String dbFileName) {
		super(new DbContext(context), dbFileName);
	}
	
}
