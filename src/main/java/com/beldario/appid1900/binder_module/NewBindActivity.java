/*
 * A screen that downloads a catalog of related apps grouped by region and shows it as an
 * expandable list whose child rows open store listings. onCreate calls loadRegions, which picks a
 * language code from the device locale and fetches the list asynchronously with OkHttp. The
 * response body goes to parseRegions on the UI thread, which rebuilds the group and child lists,
 * attaches a CityListAdapter and installs the click listeners. Errors appear as short toasts.
 */
package com.beldario.appid1900.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldario.appid1900.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBindActivity extends AppCompatActivity {

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    ProgressBar progressBar;

    /**
     * One map per group under key "groupName"; childrenByGroup holds, at the same index, that
     * group's list of maps with "cityName" and "packageName".
     */
    ArrayList<Map<String, String>> regionGroups;
    ArrayList<ArrayList<Map<String, String>>> childrenByGroup;
    /**
     * Reassigned for each group during parsing, so after parseRegions it refers to the last
     * group's children.
     */
    ArrayList<Map<String, String>> currentChildren;
    ExpandableListView listView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_binder);
        progressBar = (ProgressBar) findViewById(R.id.new_binder_progress);
        // loadRegions only enqueues the request, so this catch sees only errors raised while
        // building or enqueuing it; network failures arrive later in onFailure.
        try {
            loadRegions();
        } catch (Exception ex){
            Toast.makeText(NewBindActivity.this, "Network error", Toast.LENGTH_SHORT).show();
        }


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            final String title;
            title = getString(R.string.offline_maps);
            actionBar.setTitle(title);
        }
    }

    /**
     * Expects a JSON array of objects with "country_name" and a "country_array" of objects that
     * have "name" and "package". A null string does nothing. A missing key or malformed JSON
     * throws JSONException to the caller, which shows a toast. Must run on the UI thread because
     * it sets the adapter.
     */
    public void parseRegions(String jsonResponce) throws JSONException {

        if (jsonResponce != null){
            JSONArray regions = new JSONArray(jsonResponce);
            regionGroups = new ArrayList<>();
            childrenByGroup = new ArrayList<>();

            // For example,
            // [{"country_name":"Spain","country_array":[{"name":"Madrid","package":"a.b"}]}]
            // yields one group "Spain" with one child holding cityName "Madrid" and packageName
            // "a.b".
            for (int i = 0; i < regions.length(); i++){
                JSONObject region = (JSONObject) regions.get(i);

                HashMap<String, String> groupEntry = new HashMap<>();
                groupEntry.put("groupName", region.get("country_name").toString());
                regionGroups.add(groupEntry);

                JSONArray regionArray = (JSONArray) region.get("country_array");

                currentChildren = new ArrayList<>();

                for (int y = 0; y < regionArray.length(); y++){
                    JSONObject city = (JSONObject) regionArray.get(y);
                    HashMap<String, String> childEntry = new HashMap<>();
                    childEntry.put("cityName", city.get("name").toString());
                    childEntry.put("packageName", city.get("package").toString());
                    currentChildren.add(childEntry);
                }

                childrenByGroup.add(currentChildren);
            }

            CityListAdapter adapter = new CityListAdapter(this, regionGroups,
                    childrenByGroup, currentChildren);

            listView = (ExpandableListView) findViewById(R.id.new_binder_listview);
            listView.setAdapter(adapter);
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                    // The clicked positions index childrenByGroup directly, which works because
                    // the adapter was built from the same lists.
                    String packageName = childrenByGroup.get(groupPosition).get(childPosition).get("packageName");
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                    } catch (ActivityNotFoundException anfe){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                    }
                    return false;
                }
            });
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                    return false;
                }
            });

        }
    }

    private void loadRegions() throws Exception {

        // Hidden in onFailure and, on a successful response, just before parsing.
        progressBar.setVisibility(View.VISIBLE);

        // Only the nine listed languages are passed through; any other locale falls back to "en".
        // For example, a Dutch device ("nl") requests the English list.
        String lang = "en";
        if (Locale.getDefault().getLanguage().equals("de")){
            lang = "de";
        }
        if (Locale.getDefault().getLanguage().equals("es")){
            lang = "es";
        }
        if (Locale.getDefault().getLanguage().equals("fr")){
            lang = "fr";
        }
        if (Locale.getDefault().getLanguage().equals("it")){
            lang = "it";
        }
        if (Locale.getDefault().getLanguage().equals("ja")){
            lang = "ja";
        }
        if (Locale.getDefault().getLanguage().equals("ko")){
            lang = "ko";
        }
        if (Locale.getDefault().getLanguage().equals("pt")){
            lang = "pt";
        }
        if (Locale.getDefault().getLanguage().equals("ru")){
            lang = "ru";
        }
        if (Locale.getDefault().getLanguage().equals("zh")){
            lang = "zh";
        }

        String url = "http://catalog.example/appsRelations/api/getlist/lang/" + lang + "/module/5868/v/2";

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Sets a 15-second connect timeout on the shared client each time before the call is
        // enqueued.
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);

        // These callbacks run on an OkHttp background thread, so view updates are posted with
        // runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(NewBindActivity.this, "Network error",
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // An error status is a failed request, not a list to parse.
                if (!response.isSuccessful()) {
                    response.body().close();
                    // Routing error statuses through onFailure gives them the same toast and
                    // spinner handling as a failed connection. The body is closed first because it
                    // will not be read.
                    onFailure(response.request(), new IOException("HTTP " + response.code()));
                    return;
                }
                // string() consumes the body, so it is read once here on the background thread,
                // and the text is captured for the UI runnable.
                final String json = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.GONE);
                            parseRegions(json);
                        } catch (JSONException ex){
                            Toast.makeText(NewBindActivity.this, "Json error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button finishes the activity, and the item is still passed on to the superclass.
        if (id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
