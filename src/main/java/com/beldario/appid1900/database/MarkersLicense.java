/*
 * Reads the author table of a database file opened through DbContext. The create statement it
 * supplies runs only through createTable or onCreate.
 */
package com.beldario.appid1900.database;

import android.content.Context;

public class MarkersLicense extends DbManager {
	
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
	}
	
	public String getTableName() {
		return "author";
	}
	
	public MarkersLicense (Context context, String dbFileName) {
		super(new DbContext(context), dbFileName);
	}
	
}
