/*
 * Gives the version table in a database file, named by the caller and opened through DbContext,
 * with no create statement of its own.
 */
package com.beldario.appid1900.database;

import android.content.Context;

public class VersionTable extends DbManager {
	
	public String getCreateTable() {
		return null;
	}
	
	public String getTableName() {
		return "version";
	}
	
	public VersionTable (Context context, String dbFileName) {
		super(new DbContext(context), dbFileName);
	}
	
	
}
