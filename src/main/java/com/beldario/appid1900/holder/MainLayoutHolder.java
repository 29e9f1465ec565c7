/*
 * Looks up the map screen's views once from the given activity and keeps them in public fields, so
 * other classes can place, show or update them without searching the layout again. Build it only
 * after the activity's content view is set; an id that is not in the layout leaves its field null.
 * Several views are reached under two names: firstTopCircles and compassButton hold one view, as
 * do secondTopCircles and threeDButton, and circleButton and directionsButton. A change made
 * through either name shows in both.
 */
package com.beldario.appid1900.holder;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.views.BigCircleView;
import com.beldario.appid1900.views.SmallCircleView;

/**
 * The views of the map screen layout (activity_search_gl). The ones SearchViewController places
 * are direct children of the CoordinatorLayout.
 */
public class MainLayoutHolder {

    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    public View topBar;
    public ViewGroup statusBarContainer;
    public ViewGroup adContainer;
    // The search bar lies over the toolbar, so it takes the toolbar's top offset.
    public LinearLayout statusOffsetView;
    public EditText searchInput;
    public ImageView searchClear;
    public ProgressBar searchProgress;
    // Search results and the "nothing found" text lie right below the toolbar.
    public ListView belowToolbarView;
    public TextView belowToolbarViewAlt;
    // The route info bar (map_routing_info).
    public View belowToolbarPanel;
    public View firstTopCircles;
    public View secondTopCircles;
    public View thirdTopCircles;
    // The place info panel.
    public View bottomPanel;
    public SmallCircleView compassButton;
    public SmallCircleView threeDButton;
    public SmallCircleView zoomInButton;
    public SmallCircleView zoomOutButton;
    public SmallCircleView myLocationButton;
    public BigCircleView directionsButton;
    // The directions button (open_gl_circle) under the name GetDirectionsActivity uses.
    public View circleButton;

    public MainLayoutHolder(Activity activity) {
        // findViewById casts to each field's type, so a view of another class under one of these
        // ids throws ClassCastException during construction.
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        toolbar = activity.findViewById(R.id.map_toolbar);
        topBar = activity.findViewById(R.id.map_top_bar);
        statusBarContainer = activity.findViewById(R.id.map_status_bar_container);
        adContainer = activity.findViewById(R.id.map_ad_container);
        statusOffsetView = activity.findViewById(R.id.map_search_bar);
        searchInput = activity.findViewById(R.id.map_search_input);
        searchClear = activity.findViewById(R.id.map_search_clear);
        searchProgress = activity.findViewById(R.id.map_search_progress);
        belowToolbarView = activity.findViewById(R.id.map_search_results);
        belowToolbarViewAlt = activity.findViewById(R.id.map_search_no_results);
        belowToolbarPanel = activity.findViewById(R.id.map_routing_info);
        // Same id as compassButton below, so both fields hold one view, and hiding it through this
        // name hides the compass button too.
        firstTopCircles = activity.findViewById(R.id.map_compass_button);
        secondTopCircles = activity.findViewById(R.id.map_3d_button);
        // The view under map_zoom_buttons, kept as a plain View; the zoom-in and zoom-out buttons
        // are found by their own ids further down.
        thirdTopCircles = activity.findViewById(R.id.map_zoom_buttons);
        bottomPanel = activity.findViewById(R.id.map_bottom_panel);
        compassButton = activity.findViewById(R.id.map_compass_button);
        threeDButton = activity.findViewById(R.id.map_3d_button);
        zoomInButton = activity.findViewById(R.id.map_zoom_in_button);
        zoomOutButton = activity.findViewById(R.id.map_zoom_out_button);
        myLocationButton = activity.findViewById(R.id.map_my_location_button);
        directionsButton = activity.findViewById(R.id.open_gl_circle);
        // The same object, not a second lookup, so the assignment to a View field needs no cast
        // check.
        circleButton = directionsButton;
    }
}
