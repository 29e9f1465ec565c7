/*
 * Shows a two-level catalog of maps from a content database, or the user's search history, in one
 * ListView, and reports each selection to the host activity through OnCatalogListener.
 * onCreateView loads history once, wires the list and the mode switch, adds a download footer when
 * no patch expansion file exists, then calls refreshMapList or showHistory; the switch later
 * toggles between the two. firstMapId and firstListShown hold the catalog level: choosing a
 * top-level row stores its id and reloads the list with its children, and the up button clears
 * both through reset. setFromDirections must be called before the view is created, since
 * onCreateView reads it to pick history-only mode, in which history rows become route points.
 */
package com.beldario.appid1900.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid1900.R;
import com.beldario.appid1900.adapter.HistoryAdapter;
import com.beldario.appid1900.adapter.MapListAdapter;
import com.beldario.appid1900.database.EasySearchHistoryTable;
import com.beldario.appid1900.database.MapList;
import com.beldario.appid1900.database.MapListFirst;
import com.beldario.appid1900.tools.StartHelper;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.listener.OnCatalogListener;
import com.beldario.appid1900.start.StartActivity;

import java.util.HashMap;

public class CatalogFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by every click path; the host activity is the only implementer
     * here.
     */
    private OnCatalogListener listener;
    private LinearLayout upButtonLayout;
    private ListView listView;
    private Switch modeSwitch;
    private LinearLayout downloadContainer;
    private MyPreferencesManager preferences;
    /**
     * Rows of the catalog level now shown, keyed by position, each with map_id and
     * map_name_<language>; replaced whenever refreshMapList finds the table.
     */
    private SparseArray<HashMap<String, String>> mapEntries;
    /**
     * Search history rows, newest first because they are ordered by _id DESC; loaded once per
     * onCreateView and shared by showHistory and the click handler.
     */
    SparseArray<HashMap<String, String>> historyEntries;
    /**
     * Id of the chosen top-level row; null means the top level is shown.
     */
    private String firstMapId = null;
    /**
     * True while the top level is on screen, so selectMap drills down instead of opening a map.
     */
    private boolean firstListShown;
    /**
     * Suffix of the name column, e.g. "en" reads map_name_en; replaced in onCreateView by the
     * persisted language.
     */
    private String language = "en";
    private String appId = "";
    private Helper helper;
    private boolean fromDirections = false;
    /**
     * This class never assigns it, so the header gets its default top padding of 0.
     */
    private int topPadding;
    /**
     * Forwarded to setRoutePoint to say whether a picked history row is the route's start (true)
     * or end (false).
     */
    private boolean pickingFrom = false;

    @Override
    public void onAttach(Context context) {
        Log.d("CatalogFragment", "onAttach");
        super.onAttach(context);
        try {
            // Fails at attach time when the host does not implement OnCatalogListener, rather than
            // at the first callback.
            listener = (OnCatalogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onCatalog");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("CatalogFragment", "onCreateView");

        // ADJUST_RESIZE shrinks the window above the soft keyboard so the list stays reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        helper = new Helper(getContext());

        language = helper.getPersistLang();

        View view = inflater.inflate(R.layout.catalog_fragment, container, false);
        LinearLayout headerView = view.findViewById(R.id.catalog_fragment_container);
        preferences = new MyPreferencesManager(getContext());
        listView = view.findViewById(R.id.catalog_fragment_listView);

        headerView.setPadding(0, topPadding, 0, 0);
        // History must be loaded here, before the switch listener and the initial mode call,
        // because both can hand historyEntries to showHistory.
        loadHistory();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Catalog mode needs the switch off, catalog rows loaded and no directions mode;
                // otherwise the click is read as a history row.
                if (!modeSwitch.isChecked() && mapEntries != null && !fromDirections) {
                    // The position indexes mapEntries directly, so this relies on the SparseArray
                    // keys being 0..n-1 in adapter order. The download footer is not an item.
                    String mapId = mapEntries.get(position).get("map_id");
                    String mapName = mapEntries.get(position).get("map_name_" + language);
                    selectMap(mapId, mapName);
                } else {
                    if (historyEntries != null) {
                        HashMap<String, String> hashMap = historyEntries.get(position);
                        // A null entry means the position has no history row.
                        if (hashMap != null) {
                            String mapId = hashMap.get("map_id");
                            String serverId = hashMap.get("server_id");
                            String mapName = hashMap.get("map_name_" + language);

                            Log.d("CatalogFragment", "mapId = " + mapId);
                            Log.d("CatalogFragment", "serverId= " + serverId);

                            // A row with a map id opens that map; the server id is checked
                            // separately, so a row with both runs both actions.
                            if (mapId != null && !mapId.isEmpty()) {
                                openMap(mapId, mapName);
                            }

                            if (serverId != null && !serverId.isEmpty()) {

                                // In directions mode the row's latitude, longitude and name become
                                // a route endpoint instead of opening the place.
                                if (fromDirections) {
                                    String lat = hashMap.get("latitude");
                                    String lon = hashMap.get("longitude");
                                    String addr = hashMap.get("name");
                                    listener.setRoutePoint(lat, lon, addr, pickingFrom);
                                } else {
                                    openServerMap(serverId);
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        upButtonLayout = view.findViewById(R.id.catalog_fragment_up_button_layout);
        upButtonLayout.setOnClickListener(this);

        modeSwitch = view.findViewById(R.id.catalog_fragment_switch);

        // The label is set to the other mode: checked shows history and labels the switch
        // directory, unchecked reloads the catalog and labels it history.
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("CatalogFragment", "isChecked = " + isChecked);

                if (isChecked) {
                    modeSwitch.setText(getString(R.string.directory));
                    showHistory();
                } else {
                    modeSwitch.setText(getString(R.string.history));
                    refreshMapList();
                }
            }
        });

        appId = new Settings().getAppId(getContext());

        String hashKeyId = "sqlite_hash_" + appId;
        preferences.loadStringPreferences(hashKeyId);

        // updateZipStatus is overridden empty, so this screen shows no status text while the
        // helper looks up expansion files.
        StartHelper startHelper = new StartHelper(getContext(), appId, preferences) {
            @Override
            public void updateZipStatus(String message) {

            }
        };
        String obbDbPath = startHelper.getAPKExpansionFiles(StartHelper.PATCH);
        Log.d("CatalogFragment", "obbDbPath: " + obbDbPath);
        // No expansion file present: offer the data download below the list
        if (obbDbPath.isEmpty()) {
            addDownloadFooter();
        }

        // The first setAdapter call comes after the footer was added; ListView before API 19
        // accepts footer views only before an adapter is set.
        if (fromDirections) {
            modeSwitch.setVisibility(View.GONE);
            showHistory();
        } else {
            modeSwitch.setVisibility(View.VISIBLE);
            refreshMapList();
        }

        return view;
    }

    public void setPickingFrom(boolean pickingFrom) {
        this.pickingFrom = pickingFrom;
    }

    public void setFromDirections(boolean fromDirections) {
        this.fromDirections = fromDirections;
    }

    public static CatalogFragment newInstance() {
        return new CatalogFragment();
    }

    /**
     * Makes the next refreshMapList show the top level again.
     */
    public void reset() {
        firstMapId = null;
        firstListShown = false;
    }

    /**
     * Creating the table first keeps select from failing on a fresh install; the database is
     * closed once select has returned.
     */
    private void loadHistory() {
        EasySearchHistoryTable historyTable = new EasySearchHistoryTable(getContext());
        historyTable.createTableIfNotExists();
        historyEntries = historyTable.select(historyTable.ALL_COLUMNS, "_id DESC");
        historyTable.closeDatabase();
    }

    /**
     * Replaces the list adapter with history rows; on an empty table a toast appears and clicks
     * find no row.
     */
    private void showHistory() {
        HistoryAdapter adapter = new HistoryAdapter(getContext(), historyEntries);
        listView.setAdapter(adapter);
        if (historyEntries.size() == 0) {
            Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chooses the level from firstMapId: null lists top-level MapListFirst rows, otherwise MapList
     * rows whose map_id_first equals firstMapId, both sorted by localized name. The switch and
     * download footer show only on the top level, the up button only on a child level. E.g.
     * choosing top-level row "7" sets firstMapId to "7" and this call lists its children.
     */
    public void refreshMapList() {
        MapListAdapter adapter;
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(getContext(), "CatalogFragment");
        // Without the content database (dbFileName "") no table is opened.
        MapListFirst mapListFirst = dbFileName.isEmpty() ? null : new MapListFirst(getContext(), dbFileName);
        boolean isTableExists = mapListFirst != null && mapListFirst.isTableExistsWithoutCreating();

        Log.d("CatalogFragment", "Is exist: " + isTableExists);

        if (isTableExists) {
            if (firstMapId == null) {
                modeSwitch.setVisibility(View.VISIBLE);
                upButtonLayout.setVisibility(View.GONE);
                mapEntries = mapListFirst.select(new String[]{"map_id", "map_name_" + language},
                        "map_name_" + language + " ASC");
                Log.d("CatalogFragment", "mapIdes.size(): " + mapEntries.size());
                mapListFirst.closeDatabase();
                firstListShown = true;
                adapter = new MapListAdapter(getContext(), mapEntries, language);
                showDownloadButton();
            } else {
                modeSwitch.setVisibility(View.GONE);
                upButtonLayout.setVisibility(View.VISIBLE);

                MapList list = new MapList(getContext(), dbFileName);
                mapEntries = list.select(new String[]{"map_id", "map_name_" + language},
                        "map_id_first=?", new String[]{firstMapId},
                        "map_name_" + language + " ASC");
                list.closeDatabase();
                firstListShown = false;
                adapter = new MapListAdapter(getContext(), mapEntries, language);
                hideDownloadButton();
            }
        } else {
            Log.d("CatalogFragment", "mapListFirst is empty: " + mapEntries);
            adapter = new MapListAdapter(getContext(), mapEntries, language);
        }

        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
    }

    /**
     * Null check needed because downloadContainer exists only once addDownloadFooter has run.
     */
    private void hideDownloadButton() {
        if (downloadContainer != null) {
            downloadContainer.setVisibility(LinearLayout.GONE);
        }
    }

    private void showDownloadButton() {
        if (downloadContainer != null) {
            downloadContainer.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Inflated with listView as parent for layout params but not attached, then added as a footer;
     * its button checks free space before flagging the database for update and starting
     * StartActivity.
     */
    private void addDownloadFooter() {
        if (listView != null) {
            Log.d("CatalogFragment", "addDownloadDataButton");
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = layoutInflater.inflate(R.layout.download_data, listView, false);

            downloadContainer = footerView.findViewById(R.id.download_data_container);
            Button button = footerView.findViewById(R.id.download_data_btn);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CatalogFragment", "onClick");

                    if (helper.isHaveFreeSpaceForDb(preferences)) {
                        preferences.saveIntPreferences("is_db_need_update", 1);
                        Intent intent = new Intent(getContext(), StartActivity.class);
                        startActivity(intent);
                    } else {
                        showNoSpaceError();
                    }
                }
            });
            // isSelectable false keeps the footer out of the item click handler.
            listView.addFooterView(footerView, null, false);
        }
    }

    private void showNoSpaceError() {
        // Byte counts are shown in whole megabytes by integer division, e.g. 157286400 bytes
        // prints 150 Mb.
        long sizeToDownload = helper.getDbSize(preferences);
        long totalFreeSpace = helper.getFreeSpaceOnStorage();
        Toast.makeText(getContext(), "Error. No free space. You have: " + totalFreeSpace / 1024 / 1024 + " Mb. You need: " + sizeToDownload / 1024 / 1024 + " Mb.", Toast.LENGTH_LONG).show();
    }

    /**
     * On the top level a click drills down into that row's children; on a child level it opens the
     * map.
     */
    private void selectMap(String mapId, String mapName) {
        Log.d("CatalogFragment", "mapId = " + mapId);
        listener.hideKeyboard();
        if (firstListShown) {
            firstMapId = mapId;
            refreshMapList();
        } else {
            openMap(mapId, mapName);
        }
    }

    /**
     * Load start and end are both signalled before showMapPlaces, so the host leaves its loading
     * state before the map content is requested.
     */
    private void openMap(String mapId, String mapName) {
        listener.onLoadStart();
        listener.hideKeyboard();
        listener.onLoadEnd();
        listener.showMapPlaces(mapId);
        listener.onMapShown(true, mapName);
    }

    /**
     * Same call order as openMap, but reports the server id through showPlace and onPlaceShown.
     */
    private void openServerMap(String serverId) {
        listener.onLoadStart();
        listener.hideKeyboard();
        listener.onLoadEnd();
        listener.showPlace(serverId);
        listener.onPlaceShown();
    }

    private void backToFirstList() {
        reset();
        refreshMapList();
    }

    @Override
    public void onClick(View v) {
        // Only the up button layout registers this fragment as its click listener.
        if (v.getId() == R.id.catalog_fragment_up_button_layout) {
            backToFirstList();
        }
    }
}
