/*
 * Supplies the fixed list of the app's own promotions and the intents launched when one is
 * clicked. getPromoApps builds three PopUpItem entries from string, drawable and color values.
 * openStoreListing and openLink launch ACTION_VIEW intents, and isPromoAllowed combines the
 * premium flag with network availability.
 */
package com.beldario.appid1900.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.beldario.appid1900.R;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.start.PopUpItem;

import java.util.ArrayList;

public class PromoHelper {

    public ArrayList<PopUpItem> getPromoApps(Context context){

        ArrayList<PopUpItem> promoApps = new ArrayList<>();

        // The fourth argument is the type read by AdsViewFactory: 0 opens the store listing for
        // the package in the third argument, while the 5 on the last entry opens the in-app store
        // instead.
        promoApps.add(new PopUpItem(
                context.getString(R.string.trip_planner),
                context.getString(R.string.trip_planner),
                "com.beldario.tripplanner",
                0,
                R.drawable.trip_planner_icon,
                R.drawable.trip_planner_no_bg,
                Color.parseColor("#064cff")
        ));
        promoApps.add(new PopUpItem(
                context.getString(R.string.city_guides),
                context.getString(R.string.city_guides) + ". " + context.getString(R.string.two_thousands_cities_in_one_app),
                "com.beldario.cityguides",
                0,
                R.drawable.guides_icon,
                R.drawable.guide_no_bg,
                Color.parseColor("#f4574b")
        ));
        promoApps.add(new PopUpItem(
                context.getString(R.string.offline_maps),
                context.getString(R.string.get_all_offline_world_maps),
                "com.beldario.appid1900",
                5,
                R.drawable.icon,
                R.drawable.maps_no_bg,
                Color.parseColor("#006756")
        ));

        return promoApps;
    }

    public void openStoreListing(Context context, String pkg){
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException anfe){
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    public void openLink(Context context, String link){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(i);
        } catch (Exception ex){
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isPromoAllowed(Context context){
        Helper helper = new Helper(context);
        boolean isNetwork = helper.isInternetAvailable();

        // True only for a non-premium user with a network connection.
        return !Prefs.isPremium() && isNetwork;
    }
}
