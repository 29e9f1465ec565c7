/*
 * Keeps the route_points table in user_db.sqlite at the settings version, where each row holds a
 * full marker record plus route_id, my_order and distance.
 */
package com.beldario.appid1900.database;

import android.content.Context;

import com.beldario.appid1900.helper.Settings;

public class RoutePointsTable extends DbManager {
	
	/**
	 * Lists all 31 columns of the create statement in the same order, so select with this array
	 * returns every column of a route point.
	 */
	public final static String[] allUserColumns = { "id", "icon_url", "name", "latitude", "longitude", "more_info_url", "description",
		"favorite", "map_name", "map_id", "recommended", "user_point", "server_id", "country", "city", "address",
		"gallery", "gallery_author", "author", "updated", "tel_ext", "website", "email", "opening_hours", "descriptionUrl", "descriptionAuthor",
		"ratingPlus", "ratingMinus", "route_id", "my_order", "distance" };
	
	/**
	 * Repeats the marker columns of UserTable, apart from app_id, and adds the rating, route_id,
	 * my_order and distance columns. The table lives in user_db.sqlite next to route.
	 */
	public String getCreateTable() {
		return "CREATE TABLE route_points (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL " +
		" UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL" +
		", more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL" +
		", user_point BOOL, server_id INTEGER, country , city , address, gallery" +
		", gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours" +
		", descriptionUrl TEXT, descriptionAuthor INTEGER, ratingPlus INTEGER,ratingMinus INTEGER" +
		", route_id INTEGER, my_order INTEGER, distance TEXT)";
	}
	
	public String getTableName() {
		return "route_points";
	}
	
	public RoutePointsTable (Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}
	
}
