/*
 * Stores and reads the app's user settings as keys in shared preferences, each getter and setter
 * pair going through the String-key overloads of PrefsIoUtil. Settings cover payment and premium
 * flags, route type, distance units, the turn option, a saved price and UUID, map border strings,
 * and consent and tailored-ads flags. Each key keeps one stored type, because SharedPreferences
 * throws ClassCastException when a key written as one type is read as another.
 */
package com.beldario.appid1900.helper;

public class Prefs {

    private static final String IS_APP_PAID = "is_offline_map_paid";
    private static final String ROUTE_TYPE_PREF = "route_type";
    private static final String IS_MILES = "is_miles";
    private static final String PRICE_PREF = "price_pref";
    private static final String UUID_PREF = "uuid_pref";
    private static final String ADMOB_BANNER_PREF = "admob_number_banner";
    private static final String IS_TURN_ENABLED = "is_turn_enabled";
    private static final String LEFT_BORDER = "map_border_left";
    private static final String BOTTOM_BORDER = "map_border_bottom";
    private static final String RIGHT_BORDER = "map_border_right";
    private static final String TOP_BORDER = "map_border_top";
    private static final String IS_PREMIUM_PREF = "offline_map_access";
    private static final String GDPR_SEND_ANALYTICS_PREF = "gdpr_can_send_analytics";
    private static final String GDPR_ANALYTICS_PREF = "gdpr_analytics_pref";

    public static String isAppPaidString() {
        // Returns the raw stored paid value, or "0" when nothing has been saved.
        return PrefsIoUtil.getString(IS_APP_PAID, "0");
    }

    public static boolean isAppPaid() {
        // Any stored value other than "0" counts as paid, so "1" and "" both give true, while an
        // unset key gives false.
        return !PrefsIoUtil.getString(IS_APP_PAID, "0").equals("0");
    }

    /**
     * Pass true for foot routes; isRouteTypeFoot reads the same key and gives false until it is
     * set.
     */
    public static void setRouteType(boolean isFoot) {
        PrefsIoUtil.setBoolean(ROUTE_TYPE_PREF, isFoot);
    }

    public static boolean isRouteTypeFoot() {
        return PrefsIoUtil.getBoolean(ROUTE_TYPE_PREF, false);
    }

    public static boolean isMiles() {
        return PrefsIoUtil.getBoolean(IS_MILES, false);
    }

    public static void setIsMiles(boolean isMiles) {
        PrefsIoUtil.setBoolean(IS_MILES, isMiles);
    }


    public static void savePrice(String price) {
        PrefsIoUtil.setString(PRICE_PREF, price);
    }

    public static String getPrice() {
        return PrefsIoUtil.getString(PRICE_PREF, "");
    }

    public static String getUUID() {
        return PrefsIoUtil.getString(UUID_PREF, "");
    }

    public static void setUUID(String uuid) {
        PrefsIoUtil.setString(UUID_PREF, uuid);
    }

    public static String getAdmobBanner() {
        return PrefsIoUtil.getString(ADMOB_BANNER_PREF, "");
    }

    public static Boolean isTurnEnabled() {
        return PrefsIoUtil.getBoolean(IS_TURN_ENABLED, false);
    }

    public static void setIsTurnEnabled(boolean isTurnEnabled) {
        PrefsIoUtil.setBoolean(IS_TURN_ENABLED, isTurnEnabled);
    }

    /**
     * Border values are kept as strings and each getter returns "" when unset, so callers that
     * parse them as numbers must handle the empty string first.
     */
    public static String getLeftBorder() {
        return PrefsIoUtil.getString(LEFT_BORDER, "");
    }


    public static String getBottomBorder() {
        return PrefsIoUtil.getString(BOTTOM_BORDER, "");
    }

    public static String getRightBorder() {
        return PrefsIoUtil.getString(RIGHT_BORDER, "");
    }

    public static String getTopBorder() {
        return PrefsIoUtil.getString(TOP_BORDER, "");
    }

    /**
     * The value is stored as an int; isPremium counts only exactly 1 as premium, so 0, 2 or -1 all
     * read as not premium.
     */
    public static void setPremium(int premium) {
        PrefsIoUtil.setInt(IS_PREMIUM_PREF, premium);
    }

    public static boolean isPremium() {
        return PrefsIoUtil.getInt(IS_PREMIUM_PREF, 0) == 1;
    }

    public static boolean isCanSendAnalytics() {
        return PrefsIoUtil.getBoolean(GDPR_SEND_ANALYTICS_PREF, false);
    }

    public static void setCanUserSendAnalytics(boolean canSend) {
        PrefsIoUtil.setBoolean(GDPR_SEND_ANALYTICS_PREF, canSend);
    }

    public static int getAnalyticsConsentStatus() {
        // Falls back to GDPR.UNKNOWN when no consent status has been stored.
        return PrefsIoUtil.getInt(GDPR_ANALYTICS_PREF, GDPR.UNKNOWN);
    }

    public static void setAnalyticsConsentStatus(int status) {
        PrefsIoUtil.setInt(GDPR_ANALYTICS_PREF, status);
    }

    private static final String TAILOR_ADS_STATUS_PREF ="tailor_ads_status_pref";
    private static final String TAILOR_ADS_PREF ="tailor_ads_pref";

    public static void setTailorAdsStatus(int status) {
        PrefsIoUtil.setInt(TAILOR_ADS_STATUS_PREF, status);
    }

    public static int getTailorAdsStatus() {
        // Defaults to 0 when no tailored-ads status has been stored.
        return PrefsIoUtil.getInt(TAILOR_ADS_STATUS_PREF, 0);
    }

    public static boolean isTailorAds() {
        return PrefsIoUtil.getBoolean(TAILOR_ADS_PREF, false);
    }

    public static void setTailorAds(boolean can) {
        PrefsIoUtil.setBoolean(TAILOR_ADS_PREF, can);
    }




}
