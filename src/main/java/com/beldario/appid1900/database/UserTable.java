/*
 * Keeps the user's markers table in user_db.sqlite at the settings version; its create statement
 * already includes app_id.
 */
package com.beldario.appid1900.database;

import android.content.Context;

import com.beldario.appid1900.helper.Settings;

public class UserTable extends DbManager {
	
	/**
	 * Lists 26 columns in the create statement's order but leaves out app_id, so a select with
	 * this array does not return app_id.
	 */
	public final static String[] allUserColumns = { "id", "icon_url", "name", "latitude", "longitude", "more_info_url", "description",
		"favorite", "map_name", "map_id", "recommended", "user_point", "server_id", "country", "city", "address",
		"gallery", "gallery_author", "author", "updated", "tel_ext", "website", "email", "opening_hours", "descriptionUrl", "descriptionAuthor"};
	
	/**
	 * A freshly created table already has app_id, the column that DbManager's onUpgrade adds when
	 * upgrading from version 4.
	 */
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL " +
		" UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL" +
		", more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL" +
		", user_point BOOL, server_id INTEGER, country , city , address, gallery" +
		", gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours" +
		", descriptionUrl TEXT, descriptionAuthor INTEGER, app_id TEXT)";
	}
	
	public String getTableName() {
		return "markers";
	}
	
	public UserTable (Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}
	
}
