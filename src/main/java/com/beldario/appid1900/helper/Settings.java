/*
 * Holds fixed build settings, analytics and ad ids, and server addresses, and builds the URLs and
 * file names that depend on the app id and the device language. The app id is the constant ID,
 * which getAppId returns whatever context is passed.
 */
package com.beldario.appid1900.helper;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1900.tools.StartHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings {

	public static final boolean SHOW_OFFLINE_MAP = true;
	public static final boolean isLoadImagesFromWeb = true;
	public static final boolean isUserCanChangeId = false;
	public static final boolean isEasyMap = true;
	public static final int USER_DB_VERSION = 5;
	public static final String MAP_SKU = "offline_map_access1900";
	public static final String MAP_SKU_SALE = "offline_map_access_sale";

	public static final String FLURRY_GUIDE = "FLURRY_GUIDE_API_KEY";
	public static final String FLURRY_OFFLINE_MAPS = "FLURRY_OFFLINE_MAPS_API_KEY";
	public static final String FLURRY_OFFLINE_MAPS_ALONE = "FLURRY_OFFLINE_MAPS_ALONE_API_KEY";
	public static final String FLURRY_GUIDE_SEPARATE = "FLURRY_GUIDE_SEPARATE_API_KEY";


	public static final String ANALYTICS_FOR_REMINDERS = "UA-00000000-5";
	public static final String ANALYTICS_FOR_SEPARATE_GUIDE = "UA-00000000-11";
	public static final String ANALYTICS_FOR_EASYMAP = "UA-00000000-2";
	public static final String ANALYTICS_FOR_GUIDE = "UA-00000000-3";
	public static final String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "UA-00000000-10";
	public static final String ANALYTICS_FOR_SERVICES = "UA-00000000-4";
	public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO = "UA-00000000-6";
	public static final String ANALYTICS_FOR_TOURISTS = "UA-00000000-7";
	public static final String ANALYTICS_FOR_RESIDENTS = "UA-00000000-8";
	public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-00000000-9";

	public static final String ADMOB_FOR_MAP = "ca-app-pub-0000000000000000/0000000000";
	public static final String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";
	public static final String APP_RELATIONS2 = "/api.php?action=getRelation&relationVersion=3";

	private final static String TAG = "Settings";
	public static final String MAIN_URL = "http://maps.example";
	public static final String MAIN_URL2 = "http://api.maps.example";
	private static final String CENTER_MENU = "/api.php?action=getMainMenuV2&lang=";

	private static final String ID = "1900";

	public static String getCenterMenuUrl(String appId) {
		// Uses the device language code, so with an English locale this gives MAIN_URL2 +
		// "/api.php?action=getMainMenuV2&lang=en&appId=" + appId.
		return MAIN_URL2 + CENTER_MENU + Locale.getDefault().getLanguage() + "&appId=" + appId;
	}

	public String getSqliteUrl(Context context) {
		// With the app id 1900 this gives MAIN_URL + "/files/sqliteForAll/1900/main.sqlite".
		return MAIN_URL + "/files/sqliteForAll/" + getAppId(context)
				+ "/main.sqlite";
	}

	public String getDbFileName(Context context, String prefix) {
		// A throwaway StartHelper with a no-op updateZipStatus is built only to look up the path
		// of the patch expansion file.
		String path = new StartHelper(context, getAppId(context),
				new MyPreferencesManager(context)) {

			@Override
			public void updateZipStatus(String status) {
			}
		}.getAPKExpansionFiles(StartHelper.PATCH);
		return path;
	}

	public static boolean isDbPath(String name) {
		// Matches only at the start of the name and returns true when it does not match, so
		// "main1900.sqlite" gives false and "main.sqlite" gives true.
		Pattern p = Pattern.compile("^main[0-9]+.sqlite");
		Matcher m = p.matcher(name);
		return !m.find();
	}

	public String getDbFileNameIfDbNotExisting(Context context) {
		// Gives "main1900.sqlite" for the app id 1900.
		return "main" + getAppId(context) + ".sqlite";
	}

	public String getAppId(Context context) {
				Log.d(TAG, "ID: " + ID);
				return ID;
	}
}
