/*
 * Tells whether a map uses the V4 format, judged either from the app id or from a turn_costs file
 * in the map folder.
 */
package com.beldario.appid1900.helper;

import java.io.File;

public class V4Helper {
	private static final int V4_ID_LIMIT = 250;

	public static boolean isMapMustV4(String appId) {
		// Numeric ids up to 250 count, so "100" gives true, while "300" and "abc" give false.
		return ((appIdStrToInt(appId) != -1) && (appIdStrToInt(appId) <= V4_ID_LIMIT));
	}

	public static boolean isV4Map(String mapId, String pathToRotMapFiles) {
		// The path is built by plain concatenation, so pathToRotMapFiles must end with a
		// separator.
		File checkFile = new File(pathToRotMapFiles + "offlineMap" + mapId
				+ "-gh" + "/turn_costs");
		if (checkFile.exists())
			return true;
		else
			return false;
	}

	private static int appIdStrToInt(String appIdStr) {
		try {
			return Integer.parseInt(appIdStr);
		} catch (Exception e) {
			return -1;
		}
	}
}
