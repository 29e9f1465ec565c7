/*
 * Gives the addr_search_virtual table in a database file, named by the caller and opened through
 * DbContext, with no create statement of its own.
 */
package com.beldario.appid1900.database;

import android.content.Context;

public class AddressVirtualTable extends DbManager {
	
	public String getCreateTable() {
		return null;
	}
	
	public String getTableName() {
		return "addr_search_virtual";
	}
		
	public AddressVirtualTable (Context context, String dbFileName) {
		super(new DbContext(context), dbFileName);
	}
		
}
