/*
 * Routes each app launch to the right first screen. onCreate starts the ads SDK and probes a
 * server URL on a background thread. On success the ad-consent flow runs first; either way the
 * flow reaches initAndNavigate, which sets up preferences, crash reporting and first-launch work,
 * then calls routeLaunch. If the launch came from a VIEW link, a chain of regex templates parses
 * it into the latitude, longitude, zoom and label fields. openMainScreen and the RegionBindHelper
 * callback onResult read these shared fields, so parsing must finish before routing.
 */
package com.beldario.appid1900.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid1900.binder_module.RegionBindHelper;
import com.beldario.appid1900.config.ConfigKeys;
import com.beldario.appid1900.callbacks.AnalyticsSink;
import com.beldario.appid1900.callbacks.ResultListener;
import com.beldario.appid1900.tools.StartHelper;
import com.beldario.appid1900.helper.AllInOne;
import com.beldario.appid1900.helper.FirebaseUtil;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.GDPR;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.notifications.AlarmHelper;
import com.beldario.appid1900.notifications.NewMapOrDbService;
import com.beldario.appid1900.objects.MyGeoPoint;
import com.beldario.appid1900.services.ConfigService;
import com.beldario.appid1900.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.core.GeoPoint;

public class SplashActivity extends android.support.v7.app.AppCompatActivity implements ResultListener, AnalyticsSink {
    /**
     * Set to true by markPowerDevice on strong devices; a weaker device leaves the stored value
     * untouched rather than writing false.
     */
    public static String powerDeviceKey = "is_power_device";

    /**
     * These fields hold the link target: they stay 0 or empty unless a template in
     * handleViewIntent matches, and are then passed to SearchGlActivity or to openRegion.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private int zoom = 0;
    private String label = "";
    private String appId = "";

    /**
     * Created only in initAndNavigate, so markPowerDevice, routeLaunch and isMapReady must not run
     * before it exists.
     */
    MyPreferencesManager preferences;
    private FirebaseUtil firebaseUtil;
    private RegionBindHelper mapOpener;
    /**
     * Set by onResult; routeLaunch checks it immediately after matchRegion returns to decide
     * whether to fall back to the store.
     */
    private boolean regionMatched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this);

        checkServerAndProceed();
    }

    // consent is requested only when the server answers successfully
    private void checkServerAndProceed() {
        // The probe runs on a background thread, and onPostExecute brings the result back to the
        // main thread, where consent and navigation must run.
        AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(String... strings) {
                return isServerAvailable(strings);
            }

            @Override
            protected void onPostExecute(Boolean b) {
                handleResult(b);
            }

            protected Boolean isServerAvailable(String... strings) {
                // A new client is built for each probe, with each phase capped at 7 seconds, so an
                // unreachable server falls through to initAndNavigate instead of holding the
                // splash.
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(7, TimeUnit.SECONDS)
                        .readTimeout(7, TimeUnit.SECONDS)
                        .writeTimeout(7, TimeUnit.SECONDS)
                        .build();

                Request getRequest = new Request.Builder()
                        .url(strings[0])
                        .build();

                // try-with-resources closes the response. Any non-2xx status or IOException counts
                // as unavailable.
                try (Response response = httpClient.newCall(getRequest).execute()) {
                    if (!response.isSuccessful()) {
                        return false;
                    }
                } catch (IOException e1) {
                    return false;
                }

                return true;
            }

            // A false result skips the consent request entirely, so tailoring and analytics
            // choices are not refreshed on this launch.
            protected void handleResult(Boolean result) {
                Log.d("SplashActivity", "onPostExecute");
                if (result) {
                    requestConsent();
                } else {
                    initAndNavigate();
                }
            }
        };

        String url = Settings.getCenterMenuUrl("7");

        // executeOnExecutor runs the task on the shared thread pool instead of queuing it behind
        // other AsyncTasks on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Reached once per launch, either from the failed probe or from one of the two consent
     * callbacks. It creates the preferences, FirebaseUtil and RegionBindHelper that routing and
     * parsing depend on, then finishes the splash after starting the next screen.
     */
    private void initAndNavigate() {
        preferences = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);

        firebaseUtil = new FirebaseUtil();

        // The stored hash is keyed per app id; for an appId of 42 the key is sqlite_hash_42. An
        // empty value marks a launch with no stored database hash.
        String key = "sqlite_hash_" + appId;

        String hash = preferences.loadStringPreferences(key);

        mapOpener = new RegionBindHelper(preferences);
        mapOpener.setListener(this);

        // Crash reporting starts here only when the stored analytics permission allows it.
        if (Prefs.isCanSendAnalytics()) {
            io.fabric.sdk.android.Fabric.with(
                    this,
                    new Crashlytics());
        }

        // A first launch with no hash starts ConfigService and schedules the next-day alarm.
        // isMapReady also treats an empty hash as not ready, so such a launch never goes straight
        // to the map.
        if (hash.equals("")) {
            Intent intent = new Intent(SplashActivity.this, ConfigService.class);
            startService(intent);
            new AlarmHelper(this).setNextDayTask();
        }

        // Must follow the creation of preferences above, because it writes to them.
        markPowerDevice();
        // finish() comes only after routeLaunch has started the next activity or store.
        routeLaunch(hash);
        finish();
    }

    private void requestConsent() {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("SplashActivity", "consentStatus: " + consentStatus);

                boolean isTailor;

                // Inside the EEA, or when the location is unknown, ads are tailored only on an
                // explicit PERSONALIZED status. Elsewhere anything but NON_PERSONALIZED counts: an
                // UNKNOWN status gives false in the first branch and true in the second.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    Log.d("SplashActivity", "User from EU");
                    isTailor = consentStatus == ConsentStatus.PERSONALIZED;
                } else {
                    Log.d("SplashActivity", "User NOT from EU");
                    isTailor = consentStatus != ConsentStatus.NON_PERSONALIZED;
                }

                Prefs.setTailorAds(isTailor);

                // Runs before the Prefs.isCanSendAnalytics check below, so Flurry, Firebase
                // collection and crash reporting start only after the analytics status has been
                // saved.
                GDPR.saveIsUseAnalyticsStatus();

                if (Prefs.isCanSendAnalytics()) {
                    new FlurryAgent.Builder().withLogEnabled(true)
                            .withCaptureUncaughtExceptions(true)
                            .withContinueSessionMillis(10)
                            .withLogLevel(Log.VERBOSE)
                            .build(SplashActivity.this, new ConfigKeys().getKey());

                    FirebaseAnalytics.getInstance(SplashActivity.this).
                            setAnalyticsCollectionEnabled(true);

                    io.fabric.sdk.android.Fabric.with(
                            SplashActivity.this,
                            new Crashlytics());
                }

                // Both consent outcomes continue to initAndNavigate, so a consent failure never
                // blocks the launch.
                initAndNavigate();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                Log.e("SplashActivity", "errorDescription: " + s);
                initAndNavigate();
            }
        });
    }

    /**
     * handleViewIntent must run first because it fills the latitude and longitude that
     * isInsideBorders tests.
     */
    private void routeLaunch(String hash) {
        boolean isHaveScheme = handleViewIntent();

        Log.d("SplashActivity", "isHaveScheme: " + isHaveScheme);

        // A link whose point lies outside this app's map opens the region of the relations list
        // that holds it (onResult), else the store. A point inside the map, or no link at all,
        // opens the main screen.
        if (isHaveScheme && mapOpener.isInsideBorders(latitude, longitude)) {
            Log.d("SplashActivity", "isHaveScheme && isPointOnMap");
            openMainScreen(hash);
        } else if (isHaveScheme && !mapOpener.isInsideBorders(latitude, longitude)) {
            // Looks the point up in relations2.json in the app's files directory; a match arrives
            // through onResult, which sets regionMatched.
            mapOpener.matchRegion(latitude, longitude, getFilesDir() + "/relations2.json");
            // Only an onResult call made before matchRegion returns stops the store from opening
            // here.
            if (!regionMatched) openStore();
        } else {
            openMainScreen(hash);
        }
    }

    /**
     * The device counts as strong only with at least 4 cores and total memory above 2,621,440 as
     * reported by DeviceInfo. For example, 8 cores with 3,000,000 passes, while 2 cores fails
     * whatever the memory.
     */
    private void markPowerDevice() {
        int cores = com.facebook.device.yearclass.DeviceInfo.getNumberOfCPUCores();
        long memory = com.facebook.device.yearclass.DeviceInfo.getTotalMemory(this);
        if (cores >= 4 && memory > 2.62144e+6) {
            preferences.saveBooleanPreferences(powerDeviceKey, true);
        }
    }

    private void openStore() {
        AllInOne.openInAppStore("splash");
    }

    /**
     * Without a link, zoom stays 0 and the label stays empty, yet they are still passed to
     * SearchGlActivity.
     */
    private void openMainScreen(String hash) {
        // if all resources are inside, launch the map activity directly
        if (isMapReady(hash)) {
            Log.d("SplashActivity", "All resources inside");

            // The old database file is removed before NewMapOrDbService starts. The service is
            // told not to show notifications during this launch.
            removeOldDatabase();

            Intent nmodsIntent = new Intent(this, NewMapOrDbService.class);
            nmodsIntent.putExtra("show_notifications", false);

            startService(nmodsIntent);

            Intent intent = new Intent(this, SearchGlActivity.class);
            intent.putExtra("is_need_start_activity", true);
            intent.putExtra("map_trigger", "offline_map");
            intent.putExtra("zoom", zoom);
            intent.putExtra("label", label);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
        }
        else {
            // When the map, database or hash is missing, StartActivity handles setup instead of
            // opening the map.
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("is_need_easymap_activity", true);
            startActivity(intent);
        }
    }

    /**
     * Returns true only for an ACTION_VIEW intent whose link matches one of the templates; it
     * fills the target fields as a side effect. Known host prefixes are removed before matching.
     * For example, "//maps.google.com/55.75, 37.61" becomes "55.75,37.61" and matches template 0.
     */
    private boolean handleViewIntent() {
        Intent intent = this.getIntent();

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            Log.d("SplashActivity", "uri.getSchemeSpecificPart(): " + uri.getSchemeSpecificPart());

            String part = uri.getSchemeSpecificPart();

            if (part != null) {
                // scheme_1 records that a link arrived; scheme_2 is sent from applyPoint only when
                // a template matched.
                sendFirebaseEvent("scheme_1");

                if (part.contains("vendor.example")) {
                    part = part.replace("//www.vendor.example?", "");
                    part = part.replace("//vendor.example?", "");
                }

                if (part.contains("maps.google.com")) {
                    part = part.replace("//www.maps.google.com/", "");
                    part = part.replace("//maps.google.com/", "");
                }

                // Inside the character class, '|' is a literal, so pipes are removed along with
                // whitespace and non-breaking spaces.
                part = part.replaceAll("[\\s|\\u00A0]+", "");

                Log.d("SplashActivity", "Template 0");
                // The templates are tried in order and the first match wins. zoom and label are
                // set by the parsers as side effects before applyPoint stores the coordinates.
                GeoPoint result = parsePlainCoordinates(part);
                if (result != null) {
                    applyPoint(result);
                    return true;
                }
                Log.d("SplashActivity", "Template 1");
                result = parseQueryWithLabel(part);
                if (result != null) {
                    applyPoint(result);
                    return true;
                }
                Log.d("SplashActivity", "Template 2");
                result = parseCoordsWithZoom(part);
                if (result != null) {
                    applyPoint(result);
                    return true;
                }
                Log.d("SplashActivity", "Template 3");
                result = parseZeroQueryCoords(part);
                if (result != null) {
                    applyPoint(result);
                    return true;
                }
                Log.d("SplashActivity", "Template 4");
                result = parseQueryZoom(part);
                if (result != null) {
                    applyPoint(result);
                    return true;
                }
                Log.d("SplashActivity", "Template 5");
                result = parseQueryLabelZoom(part);
                if (result != null) {
                    applyPoint(result);
                    return true;
                }
                Log.d("SplashActivity", "Template 6");
                result = parseZoomFirstQuery(part);
                if (result != null) {
                    applyPoint(result);
                    return true;
                }
                Log.d("SplashActivity", "Template 7");
                result = parseZeroQueryLabel(part);
                if (result != null) {
                    applyPoint(result);
                    return true;
                }

                // When nothing matches, the raw part is reported to both Flurry and Firebase, and
                // false lets routeLaunch open the main screen without a target.
                sendEvent("scheme", "error", part);
                Log.d("SplashActivity", "Template error: " + part);
                Bundle bundle = new Bundle();
                bundle.putString("value", part);
                logEvent("scheme_error", bundle);
            }
        }
        return false;
    }


    /**
     * Any exception is reported to Flurry and swallowed, so a failed delete never stops the
     * launch.
     */
    private void removeOldDatabase() {
        try {
            String databasePath = getDatabasePath("user_db.sqlite").getParent();
            String dbFileName = new Settings().getDbFileNameIfDbNotExisting(this);
            File currentDb = new File(databasePath + "/" + dbFileName);
            if (currentDb.exists()) {
                if (currentDb.delete()) {
                    Log.d("SplashActivity", "Old db deleted");
                } else {
                    Log.d("SplashActivity", "Error while deleting old db");
                }
            }
        } catch (Exception e) {
            FlurryUtil.onError("SplashActivity", "removeOldDatabase", e);
        }
    }

    /**
     * Accepts only a whole "lat,lng" string in which both numbers have a decimal point:
     * "55.75,37.61" matches, "55,37" does not.
     */
    private GeoPoint parsePlainCoordinates(String part) {
        Pattern p = Pattern.compile("^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$");
        Matcher m = p.matcher(part);
        if (m.find()) {
            return parseLatLng(part.substring(m.start(), m.end()));
        }
        return null;
    }

    /**
     * Matches, for example, "1.0,2.0?q=55.75,37.61(Home)&z=12". The second pattern's first
     * character class stops at the '?', so start+3 skips "?q=" and end-1 drops the '(', giving
     * "55.75,37.61" with zoom 12 and label Home.
     */
    private GeoPoint parseQueryWithLabel(String part) {
        Pattern p = Pattern.compile("^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$");
        Matcher m = p.matcher(part);
        while (m.find()) {
            p = Pattern.compile("[?q=].+[.].+[,].+[.].+[(]");
            Matcher matcher = p.matcher(part);
            if (matcher.find()) {
                extractZoom(part);
                extractLabel(part);
                return parseLatLng(part.substring(matcher.start() + 3, matcher.end() - 1));
            }
        }
        return null;
    }

    /**
     * Matches, for example, "55.75,37.61?z=12". The greedy second pattern ends after the 'z', so
     * end-2 drops "?z" and leaves "55.75,37.61".
     */
    private GeoPoint parseCoordsWithZoom(String part) {
        Pattern p = Pattern.compile("^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?z=[0-9]+$");
        Matcher m = p.matcher(part);
        if (m.find()) {
            p = Pattern.compile("^.+[.].+[,].+[.].+[?z]");
            Matcher matcher = p.matcher(part);
            if (matcher.find()) {
                extractZoom(part);
                return parseLatLng(part.substring(matcher.start(), matcher.end() - 2));
            }
        }
        return null;
    }

    /**
     * Matches, for example, "0,0?q=55.75,37.61(Home)". The match runs from the first '=' to the
     * '(', and trimming one character at each end leaves "55.75,37.61".
     */
    private GeoPoint parseZeroQueryLabel(String part) {
        Log.d("SplashActivity", "Part 1: " + part);
        Pattern p = Pattern.compile("^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)$");
        Matcher m = p.matcher(part);
        if (m.find()) {
            Log.d("SplashActivity", "Part 2: " + part.substring(m.start(), m.end()));
            p = Pattern.compile("[=].+[.].+[,].+[.].+[(]");
            m = p.matcher(part);
            if (m.find()) {
                extractLabel(part);
                return parseLatLng(part.substring(m.start() + 1, m.end() - 1));
            }
        }
        return null;
    }

    /**
     * Matches, for example, "0,0?q=55.75,37.61" and takes everything after the '='. With no
     * parentheses, extractLabel leaves the label unchanged.
     */
    private GeoPoint parseZeroQueryCoords(String part) {
        Log.d("SplashActivity", "Part 1: " + part);
        Pattern p = Pattern.compile("^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$");
        Matcher m = p.matcher(part);
        if (m.find()) {
            Log.d("SplashActivity", "Part 2: " + part.substring(m.start(), m.end()));
            p = Pattern.compile("[=].+[.].+[,].+[.].+");
            m = p.matcher(part);
            if (m.find()) {
                extractLabel(part);
                return parseLatLng(part.substring(m.start() + 1, m.end()));
            }
        }
        return null;
    }

    /**
     * Matches, for example, "?q=55.75,37.61?z=12". The match runs from the first '=' to the last
     * '?', so trimming both ends yields "55.75,37.61".
     */
    private GeoPoint parseQueryZoom(String part) {
        Pattern p = Pattern.compile("^\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+$");
        Matcher m = p.matcher(part);
        if (m.find()) {
            p = Pattern.compile("[=].+[.].+[,].+[.].+[?]");
            m = p.matcher(part);
            if (m.find()) {
                extractZoom(part);
                return parseLatLng(part.substring(m.start() + 1, m.end() - 1));
            }
        }
        return null;
    }


    /**
     * Reads the pair after "q=" up to the '(', then sets zoom from "&z=" and the label from the
     * parentheses.
     */
    private GeoPoint parseQueryLabelZoom(String part) {
        Pattern p = Pattern.compile("^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$");
        Matcher m = p.matcher(part);
        if (m.find()) {
            p = Pattern.compile("[=].+[.].+[,].+[.].+[(]");
            m = p.matcher(part);
            if (m.find()) {
                extractZoom(part);
                extractLabel(part);
                return parseLatLng(part.substring(m.start() + 1, m.end() - 1));
            }
        }
        return null;
    }

    /**
     * Matches, for example, "55.75,37.61?z=12&q=1.0,2.0". The leading pair up to the '?' becomes
     * the point, and the pair after q= is not used.
     */
    private GeoPoint parseZoomFirstQuery(String part) {
        Pattern p = Pattern.compile("^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+&q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+$");
        Matcher m = p.matcher(part);
        if (m.find()) {
            p = Pattern.compile("^.+\\..+,.+\\..+\\?");
            m = p.matcher(part);
            if (m.find()) {
                extractZoom(part);
                extractLabel(part);
                return parseLatLng(part.substring(m.start(), m.end() - 1));
            }
        }
        return null;
    }

    /**
     * The greedy pattern spans from the first '(' to the last ')', so "(a)(b)" yields "a)(b". The
     * literal text null becomes an empty label.
     */
    private void extractLabel(String part) {
        Pattern p;
        Matcher m;
        p = Pattern.compile("[(].+[)]");
        m = p.matcher(part);

        while (m.find()) {
            label = part.substring(m.start() + 1, m.end() - 1);
            if (label.equals("null")) {
                label = "";
            }
        }
    }

    /**
     * Only the coordinates are stored here; zoom and label were already written by the matching
     * parser.
     */
    private void applyPoint(GeoPoint geoPoint) {
        latitude = geoPoint.getLatitude();
        longitude = geoPoint.getLongitude();
        sendFirebaseEvent("scheme_2");
    }

    /**
     * The last "z=N" in the part is used, whether it ends the part or precedes "&q=". Digits too
     * large for an int reset zoom to 0.
     */
    private void extractZoom(String part) {
        Pattern p;
        Matcher m;
        // When the part holds no z=, zoom keeps its earlier value, which is 0 on a fresh launch.
        String zoomString = "";
        p = Pattern.compile("z=[0-9]+");
        m = p.matcher(part);
        while (m.find()) {
            zoomString = part.substring(m.start(), m.end());
            Log.d("SplashActivity", "zoomString = " + zoomString);
        }

        if (!zoomString.isEmpty()) {
            try {
                zoom = Integer.parseInt(zoomString.replace("z=", ""));
            } catch (NumberFormatException e) {
                zoom = 0;
            }
            Log.d("SplashActivity", "zoom = " + zoom);
        }
    }

    /**
     * The locals shadow the fields, so this only builds a point. Anything other than exactly two
     * comma-separated parts gives (0, 0), and an unparsable part becomes 0: "55.75,abc" gives
     * (55.75, 0).
     */
    private GeoPoint parseLatLng(String part) {
        List<String> latlong = Arrays.asList(part.split("\\s*,\\s*"));
        double latitude = 0, longitude = 0;
        if (latlong.size() == 2) {
            try {
                latitude = Double.parseDouble(latlong.get(0));
            } catch (NumberFormatException e) {
            }
            try {
                longitude = Double.parseDouble(latlong.get(1));
            } catch (NumberFormatException e) {
            }
        }
        return new GeoPoint(latitude, longitude);
    }

    /**
     * updateZipStatus is a no-op because only the check methods of StartHelper are used. All three
     * checks run so that each one is logged, and readiness also requires a non-empty hash and a
     * database version of at least 9.
     */
    private boolean isMapReady(String hash) {
        StartHelper helper = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(String status) {

            }
        };
        boolean isEasymapInside = helper.checkIsMapExists();
        if (!isEasymapInside) {
            Log.d("SplashActivity", "No map inside");
        }
        boolean isDbValid = helper.isDbExistAndVersionAtLeast(9);
        if (!isDbValid) {
            Log.d("SplashActivity", "No db or db is old");
        }
        boolean areEasymapFilesValid = helper.checkIsMapFilesValid();
        if (areEasymapFilesValid) {
            Log.d("SplashActivity", "Map is valid");
        } else {
            Log.d("SplashActivity", "Map is NOT valid");
        }

        if (hash.isEmpty()) {
            Log.d("SplashActivity", "New launch");
        }

        return !hash.equals("") && isEasymapInside && isDbValid && areEasymapFilesValid;
    }

    /**
     * Both Firebase helpers depend on firebaseUtil, which initAndNavigate creates before
     * routeLaunch can trigger any event.
     */
    public void logEvent(String event, Bundle params) {
        firebaseUtil.logEvent(event, params);
    }

    @Override
    public void sendFirebaseEvent(String event) {
        Bundle params = new Bundle();
        firebaseUtil.logEvent(event, params);
    }

    /**
     * Called by RegionBindHelper when matchRegion finds a region. The appId parameter shadows the
     * field, and the opened region receives the parsed coordinates, zoom and label.
     */
    @Override
    public void onResult(String mapName, String appId) {
        Log.d("SplashActivity", "onFound. Name: " + mapName + ", appId: " + appId);

        if (mapOpener != null) {
            regionMatched = true;
            MyGeoPoint myGeoPoint = new MyGeoPoint(latitude, longitude, zoom, label);
            mapOpener.openRegion(this, this, appId, mapName, myGeoPoint, RegionBindHelper.BindSource.Scheme);
        }
    }

    @Override
    public void sendEvent(final String event, final String key, String value) {
        // A null or empty value is logged as "load", so every Flurry event carries a non-empty
        // value.
        if (value == null || value.isEmpty()) {
            value = "load";
        }

        final HashMap<String, String> params = new HashMap<>();
        params.put(key, value);

        // The event is posted to the UI thread, so it may be logged after this method returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(event, params);
            }
        });
    }
}
