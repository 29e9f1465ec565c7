/*
 * Drives the overlay of the main screen. setupViews styles the round buttons and pushes each panel
 * down below the status bar, the promo strip when it is allowed, and the toolbar. Later calls show
 * or hide those buttons for search mode. Catalog and pro fragments are added to or removed from
 * map_frame_container, and are found again by their tags. The class also adds a banner ad, shows
 * simple dialogs and hides the soft keyboard. Every method works on the views held by the
 * MainLayoutHolder given to the constructor.
 */
package com.beldario.appid1900.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.appid1900.R;
import com.beldario.appid1900.ads.PromoHelper;
import com.beldario.appid1900.fragment.CatalogFragment;
import com.beldario.appid1900.fragment.ProFragment;
import com.beldario.appid1900.helper.AdmobUtil;
import com.beldario.appid1900.helper.DimenUtil;
import com.beldario.appid1900.helper.LogUtils;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.holder.MainLayoutHolder;
import com.beldario.appid1900.preferences.SettingsActivity;

public class SearchViewController {
    private MainLayoutHolder layout;
    private AppCompatActivity activity;
    private boolean expanded = false;
    /**
     * Fills the status bar background for premium users and the directions button's background.
     */
    private int accentColor = 0;

    public SearchViewController(AppCompatActivity activity, MainLayoutHolder layoutHolder, int accentColor) {
        layout = layoutHolder;
        this.accentColor = accentColor;
        this.activity = activity;
    }

    /**
     * Call this once. applyStatusBarOffsetToView adds to the bottom panel's current top margin, so
     * a second call would push the panel down by another status bar height.
     */
    public void setupViews() {
        setupTopBar();

        setupLocationButton();
        setupAddButton();
        setupRemoveButton();
        setupCompassButton();
        setupThreeDButton();
        setupDirectionsButton();

        applyStatusBarOffsetToView();
        applyTopCircleMarginFirst();
        applyTopCircleMarginSecond();
        applyTopCircleMarginThird();
        applyToolbarOffset();
        applyStatusBarMargin();
        applyStatusBarMarginWithOffset();
        applyStatusAndToolbarMarginAlt();
        applyStatusAndToolbarMargin();
    }

    /**
     * Each call adds one more AdView to adContainer; the ad unit id comes from Prefs.
     */
    public void addAdBanner() {
        AdView mAdView = new AdView(activity);

        mAdView.setAdUnitId(Prefs.getAdmobBanner());
        mAdView.setAdSize(AdSize.BANNER);

        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.adContainer.addView(mAdView, layoutParams);

        AdRequest request = AdmobUtil.getRequest();

        mAdView.loadAd(request);
    }

    /**
     * The top margin is status bar + promo offset + toolbar height. For example, a 60 px status
     * bar, no promo and a 140 px toolbar give 200 px.
     */
    private void applyStatusAndToolbarMargin() {
        ((CoordinatorLayout.LayoutParams) layout.belowToolbarView.getLayoutParams()).topMargin = getStatusBarHeight() + getPromoOffsetPx() + DimenUtil.getToolbarHeightPx(activity);
    }


    private void applyStatusAndToolbarMarginAlt() {
        ((CoordinatorLayout.LayoutParams) layout.belowToolbarViewAlt.getLayoutParams()).topMargin = getStatusBarHeight() + getPromoOffsetPx() + DimenUtil.getToolbarHeightPx(activity);
    }

    /**
     * Sits below the status bar and the promo strip, but not the toolbar.
     */
    private void applyStatusBarMarginWithOffset() {
        ((CoordinatorLayout.LayoutParams) layout.statusOffsetView.getLayoutParams()).topMargin = getStatusBarHeight() + getPromoOffsetPx();
    }

    /**
     * The ad container is offset by the status bar only; the promo offset is not added here.
     */
    private void applyStatusBarMargin() {
        ((CoordinatorLayout.LayoutParams) layout.adContainer.getLayoutParams()).topMargin = getStatusBarHeight();
    }

    /**
     * Each call adds a new status bar background view to statusBarContainer, with the status bar's
     * height. It is accent colored for premium users and black otherwise.
     */
    private void setupTopBar() {
        final CoordinatorLayout.LayoutParams marginsBar = (CoordinatorLayout.LayoutParams) layout.topBar.getLayoutParams();

        int statusBarHeight = getStatusBarHeight();
        int tabletOffset = getPromoOffsetPx();
        marginsBar.setMargins(0, statusBarHeight + tabletOffset, 0, 0);

        View statusBackground = new View(activity);

        boolean isPro = Prefs.isPremium();

        if (isPro) {
            statusBackground.setBackgroundColor(accentColor);
        } else {
            statusBackground.setBackgroundColor(Color.BLACK);
        }


        CoordinatorLayout.LayoutParams statusBarMargins = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);

        layout.statusBarContainer.addView(statusBackground, statusBarMargins);
    }

    /**
     * getDimension returns pixels as a float, and the cast drops the fraction before the promo
     * offset is added.
     */
    private void applyTopCircleMarginFirst() {
        ((CoordinatorLayout.LayoutParams) layout.firstTopCircles.getLayoutParams()).topMargin = (int) activity.getResources().getDimension(R.dimen.top_circles_margin) + getPromoOffsetPx();
    }

    private void applyTopCircleMarginSecond() {
        ((CoordinatorLayout.LayoutParams) layout.secondTopCircles.getLayoutParams()).topMargin = (int) activity.getResources().getDimension(R.dimen.top_circles_margin) + getPromoOffsetPx();
    }

    private void applyTopCircleMarginThird() {
        ((CoordinatorLayout.LayoutParams) layout.thirdTopCircles.getLayoutParams()).topMargin = (int) activity.getResources().getDimension(R.dimen.top_circles_margin) + getPromoOffsetPx();
    }

    private void applyToolbarOffset() {
        CoordinatorLayout.LayoutParams toolbarParams = (CoordinatorLayout.LayoutParams) layout.belowToolbarPanel.getLayoutParams();

        // Uses the same sum as belowToolbarView, then sets the params again.
        toolbarParams.topMargin = getPromoOffsetPx() + DimenUtil.getToolbarHeightPx(activity) + getStatusBarHeight();

        layout.belowToolbarPanel.setLayoutParams(toolbarParams);
    }

    // Extra top offset while the promo is allowed
    private int getPromoOffsetPx() {
        // A new PromoHelper checks the promo state on each call, and every margin method calls
        // this method.
        PromoHelper mPromoHelper = new PromoHelper();
        boolean isPromo = mPromoHelper.isPromoAllowed(activity);
        activity.getResources().getBoolean(R.bool.isTablet);

        if (isPromo) {
            return DimenUtil.roundedDpToPx(50f);
        } else {
            return 0;
        }
    }

    /**
     * rotation() animates to an absolute angle in degrees, not by an amount added to the current
     * one.
     */
    public void rotateCompass(float rotation) {
        layout.compassButton.animate().rotation(rotation);
    }

    private void applyStatusBarOffsetToView() {
        if (layout.bottomPanel != null) {
            int statusBarHeight = getStatusBarHeight();
            CoordinatorLayout.LayoutParams bottomPanelP = (CoordinatorLayout.LayoutParams) layout.bottomPanel.getLayoutParams();
            // Adds to the existing top margin and sets the left, right and bottom margins to 0.
            bottomPanelP.setMargins(0, bottomPanelP.topMargin + statusBarHeight, 0, 0);
            layout.bottomPanel.setLayoutParams(bottomPanelP);
        }
    }

    public boolean isPortrait() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The dialog cannot be cancelled. OK opens SettingsActivity with request code 242, and the
     * result comes back to the activity's onActivityResult.
     */
    public void showOutdatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.routing_map_outdated));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.default_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 242);
                    }
                });
        builder.show();
    }

    public void showMessageDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setPositiveButton(activity.getString(R.string.default_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
        builder.show();
    }

    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the platform has no such dimen, so the height then stays 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Hides the 3D and compass buttons whatever value is passed.
     */
    public void setControlsExpanded(boolean expanded) {
        this.expanded = expanded;
        hideThreeDButton();
        hideCompassButton();
    }

    private void setupLocationButton() {
        layout.myLocationButton.setPressedBackground(Color.WHITE);
        layout.myLocationButton.setImageResource(R.drawable.ic_my_location_black_24dp);
    }

    public void showBottomPanel() {
        // bottomPanel may be null, so it is checked here as in applyStatusBarOffsetToView.
        if (layout.bottomPanel != null) {
            layout.bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    public void hideBottomPanel() {
        if (layout.bottomPanel != null) {
            layout.bottomPanel.setVisibility(View.GONE);
        }
    }

    public void hideZoomButtons() {
        layout.zoomInButton.setVisibility(View.GONE);
        layout.zoomOutButton.setVisibility(View.GONE);
    }

    public void hideLocationAndDirections() {
        layout.myLocationButton.setVisibility(View.GONE);
        layout.directionsButton.setVisibility(View.GONE);
    }

    public void setupDirectionsButton() {
        layout.directionsButton.setImageResource(R.drawable.ic_directions_white_24dp);
        layout.directionsButton.setPressedBackground(accentColor);
    }

    private void hideThreeDButton() {
        layout.threeDButton.setVisibility(View.GONE);
    }

    public void setThreeDButtonImage(int drawable){
        layout.threeDButton.setImageResource(drawable);
    }

    private void setupThreeDButton() {
        layout.threeDButton.setPressedBackground(Color.WHITE);
        setThreeDButtonImage(R.drawable.ic_3d);
    }

    private void hideCompassButton() {
        layout.compassButton.setVisibility(View.GONE);
    }

    private void setupCompassButton() {
        layout.compassButton.setPressedBackground(Color.WHITE);
        layout.compassButton.setImageResource(R.drawable.ic_compass);
    }

    private void setupRemoveButton() {
        layout.zoomOutButton.setPressedBackground(Color.WHITE);
        layout.zoomOutButton.setImageResource(R.drawable.ic_remove_black_24dp);
    }

    private void setupAddButton() {
        layout.zoomInButton.setPressedBackground(Color.WHITE);
        layout.zoomInButton.setImageResource(R.drawable.ic_add_black_24dp);
    }

    /**
     * Never adds the fragment; if none carries the tag, nothing happens. The directions flag is
     * always set to true, and the argument tells whether the start point is picked.
     */
    public void showCatalogFragment(boolean isFrom) {
        CatalogFragment catalogFragment = findCatalogFragment();

        if (catalogFragment != null) {
            catalogFragment.setFromDirections(true);
            catalogFragment.setPickingFrom(isFrom);
        }
    }

    /**
     * Both lookups go by the "catalog_fragment" tag. commit throws if it is called after the
     * activity has saved its state, unlike the commitAllowingStateLoss used when adding.
     */
    public void removeCatalogFragment() {
        if (findCatalogFragment() != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.remove(findCatalogFragment());
            ft.commit();
        }
    }

    /**
     * Reuses a fragment already registered under the tag and sets the directions flag even if it
     * is already added. It is added only when not yet added, on the back stack so that Back
     * removes it.
     */
    public void addCatalogFragment(boolean fromDirections) {
        CatalogFragment catalogFragment = findCatalogFragment();

        if (catalogFragment == null) {
            catalogFragment = CatalogFragment.newInstance();
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        catalogFragment.setFromDirections(fromDirections);

        if (!catalogFragment.isAdded()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.map_frame_container, catalogFragment, "catalog_fragment");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    private CatalogFragment findCatalogFragment() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment");

        if (fragment == null) {
            return null;
        }

        return (CatalogFragment) fragment;
    }

    /**
     * Writes position into the arguments before adding, so a reused fragment gets the new position
     * too. A fragment that is already added is left as it is.
     */
    public void addBuyFragment(int position) {
        LogUtils.debug("MainView", "addBuyFragment");
        ProFragment buyFragment = findProFragment();

        if (buyFragment == null) {
            buyFragment = ProFragment.newInstance(position);
        }

        if (!buyFragment.isAdded()) {
            LogUtils.debug("MainView", "position: " + position);
            buyFragment.getArguments().putInt("position", position);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // The four animations cover enter, exit, pop enter and pop exit.
            ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            ft.add(R.id.map_frame_container, buyFragment, "pro_fragment");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) {
            // Without a focused view, a new View stands in so that getWindowToken can be called.
            currentFocus = new View(activity);
        }
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    public void removeBuyFragment() {
        LogUtils.debug("MainView", "removeBuyFragment 1");
        if (findProFragment() != null) {
            LogUtils.debug("MainView", "removeBuyFragment 2");
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            ft.remove(findProFragment());
            ft.commit();
        } else {
            // When no fragment is found under "pro_fragment", the user sees this toast instead.
            Toast.makeText(activity, "Error. Pro fragment is null.", Toast.LENGTH_LONG).show();
        }
    }

    private ProFragment findProFragment() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("pro_fragment");

        if (fragment == null) {
            return null;
        }

        return (ProFragment) fragment;
    }

    public void showAllControls() {
        // Passing false sets expanded to false and makes the 3D and compass buttons visible.
        showTopCircles(false);
        showLocationAndDirections();
        showZoomButtons();
    }

    public void hideAllControls() {
        // Goes through setControlsExpanded(false), which hides the 3D and compass buttons.
        setControlsExpanded(false);
        hideZoomButtons();
        hideLocationAndDirections();
    }

    /**
     * While searching the round buttons are hidden; leaving search shows them again.
     */
    public void enableSearchMode(boolean enabled) {
        if (enabled) {
            hideAllControls();
        } else {
            showAllControls();
        }
    }

    /**
     * The search results below the toolbar; hiding them also hides the "nothing found" text.
     */
    public void showSearchPanel(boolean show) {
        // Showing the panel leaves belowToolbarViewAlt as it was.
        layout.belowToolbarView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            layout.belowToolbarViewAlt.setVisibility(View.GONE);
        }
    }

    public void showTopCircles(boolean expanded) {
        LogUtils.debug("MainView", "showTopCircles");
        this.expanded = expanded;
        showThreeDButton();
        showCompassButton();
    }

    public void showZoomButtons() {
        layout.zoomInButton.setVisibility(View.VISIBLE);
        layout.zoomOutButton.setVisibility(View.VISIBLE);
    }

    public void showLocationAndDirections() {
        layout.myLocationButton.setVisibility(View.VISIBLE);
        layout.directionsButton.setVisibility(View.VISIBLE);
    }

    private void showThreeDButton() {
        // These buttons are null-checked here, unlike in hideThreeDButton and hideCompassButton.
        if (layout.threeDButton != null) {
            layout.threeDButton.setVisibility(View.VISIBLE);
        }
    }

    private void showCompassButton() {
        if (layout.compassButton != null) {
            layout.compassButton.setVisibility(View.VISIBLE);
        }
    }
}
