/*
 * Drives a search bar that stands in for the toolbar's search action. setSearchOpen switches
 * between search mode and normal mode, and each switch is mirrored to the host through
 * SettingsCallbacks, to the SearchViewController, to the drawer lock and to the search menu item.
 * The host context must implement SettingsCallbacks. The menu is optional and is only used once
 * setMenu has supplied it, and searchViewClosed records the current mode for isClosed.
 */
package com.beldario.appid1900.tools;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.callbacks.SettingsCallbacks;
import com.beldario.appid1900.views.SearchViewController;

import java.lang.reflect.Field;

public class ToolbarSearch {
    /**
     * Starts true because setupViews hides the search bar during construction.
     */
    protected boolean searchViewClosed = true;
    private Context context;
    private android.support.v7.widget.Toolbar toolbar;
    private LinearLayout searchBar;
    private EditText searchInput;
    private ImageView clearButton;
    private ProgressBar progressBar;
    private DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private ListView  resultsList;
    private TextView noResultsText;
    private SearchViewController searchController;
    private Menu menu;
    private SettingsCallbacks listener;
    /**
     * Only the clear button reads this; closing the search does not.
     */
    private boolean clearOnClose = false;

    public ToolbarSearch(Context context, Toolbar toolbar, LinearLayout searchBar, EditText searchInput, ImageView clearButton, ProgressBar progressBar, DrawerLayout drawerLayout, android.support.v7.app.ActionBarDrawerToggle drawerToggle, ListView  resultsList, TextView noResultsText, SearchViewController searchController) {
        this.context = context;
        this.toolbar = toolbar;
        this.searchBar = searchBar;
        this.searchInput = searchInput;
        this.clearButton = clearButton;
        this.progressBar = progressBar;
        this.drawerToggle = drawerToggle;
        this.drawerLayout = drawerLayout;
        this.resultsList = resultsList;
        this.noResultsText = noResultsText;
        this.searchController = searchController;
        // A context that does not implement SettingsCallbacks fails during construction with a
        // message naming it.
        try {
            listener = (SettingsCallbacks) context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement SettingsCallbacks");
        }

        // Runs last, after every view field is assigned, because it attaches listeners to those
        // views and hides the search bar.
        setupViews();
    }


    public void setProgressVisibility(int visibility){
        progressBar.setVisibility(visibility);
    }

    protected void setupViews() {
        String address = context.getResources().getString(R.string.address);
        String category = context.getResources().getString(R.string.category);
        String name = context.getResources().getString(R.string.name);
        String joint = ", ";
        // Joins the three strings with commas, lower-casing the last two, e.g. "Address, category,
        // name".
        String hint = address + joint + category.toLowerCase() + joint + name.toLowerCase();
        searchInput.setHint(hint);

        // Replace the cursor drawable through reflection, the field is not public
        try {
            // The field is looked up by name on TextView; if it is absent or inaccessible the
            // exception is ignored and the default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchInput, R.drawable.cursor);
        } catch (Exception ignored) {
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noResultsText.setVisibility(View.GONE);
                listener.onSearchCleared();
                // The search progress is hidden on clear only when clear-on-close is not set.
                if (!clearOnClose) {
                    listener.showSearchProgress(false);
                }
                searchInput.setText("");
            }
        });

        searchBar.setVisibility(View.GONE);
    }

    public boolean isClosed(){
        return searchViewClosed;
    }

    public void setMenu(Menu menu){
        Log.d("ToolbarSearch","menu.size() 2: " + menu.size());
        this.menu = menu;
    }

    public void setClearOnClose(boolean isClear){
        clearOnClose = isClear;
    }

    public void setSearchEnabled(boolean enabled) {
        searchInput.setEnabled(enabled);
    }

    public void setButtonsEnabled(boolean enabled) {
        clearButton.setEnabled(enabled);
    }

    /**
     * Opening locks the drawer closed, hides the toolbar search item, shows the bar and focuses
     * the input. Closing reverses each of these and also drops the results adapter, empties the
     * input and hides the keyboard.
     */
    public void setSearchOpen(boolean isOpen) {
        if(isOpen) {
            searchController.enableSearchMode(true);
            searchViewClosed = false;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // Before setMenu is called the search item is left as it is.
            if(menu != null) {
                Log.d("ToolbarSearch","menu.size() 3: " + menu.size());
                MenuItem searchItem = menu.findItem(R.id.action_bar_search);
                if (searchItem != null) {
                    searchItem.setVisible(false);
                }
            }
            searchBar.setVisibility(View.VISIBLE);
            listener.onSearchOpened();

            searchInput.requestFocus();

            // Simulate a tap on the input so the soft keyboard opens
            Handler handler = new Handler();
            // Runs 200 ms after opening and sends a down event, then an up event, at (0,0) of the
            // input, both stamped with the current uptime.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchInput.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0, 0, 0));
                    searchInput.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);
        } else {
            Log.d("ToolbarSearch", "Close search view");
            // The host is told to hide the keyboard, and the InputMethodManager call at the end
            // hides it again using the input's window token.
            listener.sendSearchEvent("displaySearchView");
            listener.hideKeyboard();
            searchController.showSearchPanel(false);
            searchViewClosed = true;
            // Clearing the adapter and hiding the list leaves no stale results for the next open.
            resultsList.setAdapter(null);
            resultsList.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            searchInput.setText("");

            searchBar.setVisibility(View.GONE);
            if(menu != null) {
                MenuItem searchItem = menu.findItem(R.id.action_bar_search);
                if(searchItem != null) {
                    searchItem.setVisible(true);
                }
            }

            // setSearchVisible(true) and onSearchClosed run after the views are restored, so the
            // host sees the closed state.
            listener.setSearchVisible(true);
            listener.onSearchClosed();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        }
    }
}
