/*
 * Builds one list-row ad view per call, choosing between an AdMob native express ad and a card
 * promoting one of the app's own listings. The constructor reads preferences and gets the promo
 * list from PromoHelper once. createView is the public entry: the "admob_number_native_offline"
 * preference decides whether AdMob is a candidate at all. The promo list is shared state that
 * createPromoView reshuffles in place on each call, so the first item after shuffling is the one
 * shown. PromoHelper is reused for that card's click actions.
 */
package com.beldario.appid1900.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.beldario.appid1900.R;
import com.beldario.appid1900.helper.AdmobUtil;
import com.beldario.appid1900.helper.AllInOne;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.IntentChooser;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.start.PopUpItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AdsViewFactory {

    View currentView = null;

    Context context;

    MyPreferencesManager preferences;

    PromoHelper promoHelper;

    private final String primaryAdUnitId = "YOUR_PRIMARY_AD_UNIT_ID";
    private final String secondaryAdUnitId = "YOUR_SECONDARY_AD_UNIT_ID";
    private final String tertiaryAdUnitId = "YOUR_TERTIARY_AD_UNIT_ID";
    private final String quaternaryAdUnitId = "YOUR_QUATERNARY_AD_UNIT_ID";
    private final String nativeLabel = "Native";
    private final String listAdUnitId = "YOUR_LIST_AD_UNIT_ID";

    ArrayList<PopUpItem> promoApps;

    public AdsViewFactory(Context context) {
        this.context = context;
        preferences = new MyPreferencesManager(context);
        promoHelper = new PromoHelper();
        // Built once here; createPromoView shuffles this same list on each call, so its order
        // changes from row to row.
        promoApps = promoHelper.getPromoApps(context);
    }

    /**
     * Inflates the native-ad row, adds a new NativeExpressAdView sized from dimension resources
     * into its container, and starts loading at once, so each call issues its own ad request.
     */
    private View createNativeAdView(LayoutInflater inflater, ViewGroup parent){

        final View adView = inflater.inflate(R.layout.ads_native_list, parent, false);
        FrameLayout frameLayout = (FrameLayout) adView.findViewById(R.id.ads_native_list_container);

        final NativeExpressAdView mAdView = new NativeExpressAdView(context);
        int width = (int) context.getResources().getDimension(R.dimen.native_width);
        int height = (int) context.getResources().getDimension(R.dimen.native_height_small);
        AdSize adSize = new AdSize(width, height);
        mAdView.setAdSize(adSize);
        mAdView.setAdUnitId(primaryAdUnitId);
        mAdView.setBackgroundColor(Color.WHITE);
        frameLayout.addView(mAdView);
        final ProgressBar progressBar = (ProgressBar) adView.findViewById(R.id.ads_native_pb);

        // The spinner is hidden whether the load succeeds or fails, so a failed ad leaves an empty
        // white slot rather than a spinner that keeps turning.
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.GONE);
            }

        });
        // Raises the spinner in its parent's drawing order so the ad view added above does not
        // cover it while loading.
        progressBar.bringToFront();
        AdRequest adRequest = buildAdRequest();
        mAdView.loadAd(adRequest);

        return adView;
    }

    /**
     * The shuffle puts a random item at index 0, which is the one shown. With an empty list the
     * layout is returned with no icon, text or click handler.
     */
    private View createPromoView(LayoutInflater inflater, ViewGroup parent){
        final View adView = inflater.inflate(R.layout.ads_my_native_list, parent, false);

        Collections.shuffle(promoApps);
        if (promoApps.size() > 0){
            final PopUpItem item = promoApps.get(0);

            ImageView imageView = (ImageView) adView.findViewById(R.id.ads_my_native_icon);
            // An icon of 0 means no drawable resource, so the image view keeps what the layout
            // gives it.
            if (item.icon != 0) Picasso.with(context).load(item.icon).into(imageView);

            ((TextView) adView.findViewById(R.id.ads_my_native_title)).setText(item.title);
            ((TextView) adView.findViewById(R.id.ads_my_native_subtitle)).setText(item.subtitle);

            Button button = (Button) adView.findViewById(R.id.ads_my_native_button);
            // Type 3 only changes the button label; the click handler below has no branch for it,
            // so a click does nothing.
            if (item.type == 3){
                button.setText(context.getString(R.string.show));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The type picks the action: 0 opens the store listing for the package in
                    // target, 5 opens the in-app store, 1 hands target to IntentChooser, and 2
                    // opens target as a link. Only types 1 and 2 log a "my ads" Flurry event with
                    // target under "list".
                    if (item.type == 0){
                        promoHelper.openStoreListing(context, item.target);
                    } else if (item.type == 5){
                        AllInOne.openInAppStore("banner_list");
                    } else if (item.type == 1){
                        Map<String, String> params = new HashMap<>();
                        params.put("list", item.target);
                        FlurryUtil.logEvent("my ads", params);
                        new IntentChooser(context, item.target, null, null);
                    } else if (item.type == 2){
                        Map<String, String> params = new HashMap<>();
                        params.put("list", item.target);
                        FlurryUtil.logEvent("my ads", params);
                        promoHelper.openLink(context, item.target);
                    }
                }
            });
        }

        return adView;
    }

    public View createView(LayoutInflater inflater, ViewGroup parent){
        // Only emptiness matters, not the stored value; an empty string sends every row to the
        // promo card.
        final String adsNativeOffline = preferences.loadStringPreferences("admob_number_native_offline");

        // with native ads configured, pick an AdMob ad or an own promo at random
        if (!adsNativeOffline.isEmpty()){
            // nextBoolean gives about an even split between AdMob rows and promo rows.
            Random random = new Random();
            if (random.nextBoolean()){
                return createNativeAdView(inflater, parent);
            } else {
                return createPromoView(inflater, parent);
            }
        } else {
            return createPromoView(inflater, parent);
        }
    }

    private AdRequest buildAdRequest() {
        return AdmobUtil.getRequest();
    }



}
