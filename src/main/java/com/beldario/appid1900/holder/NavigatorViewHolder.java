/*
 * Keeps the navigator views the caller passes in, one public field each, so the fragment can
 * update distances, hint text and icon, the loader and the roots without looking them up again.
 * Nothing is found or checked here.
 */
package com.beldario.appid1900.holder;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of the navigator layout that NavigatorFragment updates.
 */
public class NavigatorViewHolder {

    public LinearLayout prepareRoot;
    public FrameLayout hintsRoot;
    public TextView totalDistance;
    public TextView hintDistance;
    public TextView hintText;
    public ProgressBar hintLoader;
    public LinearLayout root;
    public LinearLayout reloadRoot;
    public ImageView hintIcon;
    public TextView infoDistance;

    /**
     * The Go and Cancel buttons get their click listener from the fragment and are not kept.
     */
    public NavigatorViewHolder(Button go, Button cancel, LinearLayout prepareRoot, FrameLayout hintsRoot,
                               TextView totalDistance, TextView hintDistance, TextView hintText,
                               ProgressBar hintLoader, LinearLayout root, LinearLayout reloadRoot,
                               ImageView hintIcon, TextView infoDistance) {
        // Each argument is stored as given, null included; a null view fails only where that field
        // is later used.
        this.prepareRoot = prepareRoot;
        this.hintsRoot = hintsRoot;
        this.totalDistance = totalDistance;
        this.hintDistance = hintDistance;
        this.hintText = hintText;
        this.hintLoader = hintLoader;
        this.root = root;
        this.reloadRoot = reloadRoot;
        this.hintIcon = hintIcon;
        this.infoDistance = infoDistance;
    }
}
