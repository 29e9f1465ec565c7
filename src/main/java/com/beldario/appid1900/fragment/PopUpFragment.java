/*
 * Shows one randomly chosen promotional pop-up. The list comes from the promo apps that
 * PromoHelper returns, plus a fixed premium offer that onAttach appends. onCreateView shuffles
 * that list and fills the background, text and icon from the first item. It wires three controls:
 * the checkbox stores the do-not-show preference, the close icon tells the host to close, and the
 * main button logs the clicked link and runs an action chosen by the item's type. The host
 * activity must implement ProgressListener, which receives every close and premium-purchase
 * request.
 */
package com.beldario.appid1900.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.ads.PromoHelper;
import com.beldario.appid1900.activities.PrefKeys;
import com.beldario.appid1900.callbacks.ProgressListener;
import com.beldario.appid1900.helper.AllInOne;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.IntentChooser;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.start.PopUpItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PopUpFragment extends Fragment {

    private ProgressListener listener;
    private MyPreferencesManager preferences;
    private PromoHelper popUpProvider;
    /**
     * Filled in onAttach; after it runs the list holds at least the premium item, so get(0) in
     * onCreateView has an element.
     */
    private ArrayList<PopUpItem> popUps = new ArrayList<>();

    public static PopUpFragment newInstance(int titleColor) {
        PopUpFragment pageFragment = new PopUpFragment();
        Bundle b = new Bundle();
        b.putInt("titleColor", titleColor);
        pageFragment.setArguments(b);
        return pageFragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("SinglePopUpFragment", "onAttach");

        super.onAttach(context);

        // A host that does not implement ProgressListener fails here, at attach time, with a
        // message naming it, rather than later on a click.
        try {
            listener = (ProgressListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ProgressListener");
        }

        preferences = new MyPreferencesManager(context);
        popUpProvider = new PromoHelper();
        // Replaces the list built by any earlier attach, so the premium item is appended once per
        // attach and not accumulated.
        popUps = popUpProvider.getPromoApps(context);

        String premiumTitle = "Premium";
        String bodyText = context.getString(R.string.buy_premium_q) + " " + context.getString(R.string.you_get_no_ads_offline_search_offline_routing);
        // Type 4 marks the premium offer; onCreateView relabels the button and its click handler
        // asks the host for the premium offer (onBuyPremium(3)) for this type.
        PopUpItem newPopUp = new PopUpItem(premiumTitle, bodyText, "premium", 4, R.drawable.icon, R.drawable.maps_no_bg, Color.parseColor("#1a6856"));

        popUps.add(newPopUp);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.new_pop_up, container, false);
        // Shuffling in place and taking index 0 picks a random item each time the view is created;
        // the list keeps the shuffled order afterwards.
        Collections.shuffle(popUps);
        final PopUpItem popUp = popUps.get(0);


        FrameLayout mainLayout = (FrameLayout) view.findViewById(R.id.new_popup_bg);
        mainLayout.setBackgroundColor(popUp.color);

        TextView bodyText = (TextView) view.findViewById(R.id.new_popup_text);
        bodyText.setText(popUp.text);

        ImageView bigIcon = (ImageView) view.findViewById(R.id.new_popup_big_icon);
        bigIcon.setImageResource(popUp.image);


        CheckBox checkBox = (CheckBox) view.findViewById(R.id.new_popup_chk);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle, so unchecking again clears the preference before the
                // pop-up is closed.
                preferences.saveBooleanPreferences(PrefKeys.DO_NOT_SHOW_POP_UP, isChecked);
            }
        });

        ImageView close = (ImageView) view.findViewById(R.id.new_popup_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPopUpClosed(true);
            }
        });

        Button button = (Button) view.findViewById(R.id.new_popup_button);
        // Only the premium item gets the buy label; other types keep the layout's button text.
        if (popUp.type==4){
            button.setText(getString(R.string.buy));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is signalled before the action runs, for every type; type 4 signals a
                // second time after onBuyPremium(3).
                listener.onPopUpClosed(true);
                Map<String, String> params = new HashMap<String, String>();
                // Logged for every type; for the premium item the link is the string "premium".
                params.put("click", popUp.link);
                FlurryUtil.logEvent("pop up new", params);
                // Types 0 and 2 hand the link to PromoHelper and type 1 passes it to
                // IntentChooser. Type 5 opens the in-app store with the "pop_up" source, and type
                // 4 requests the premium offer. Any other type only logs and closes.
                if (popUp.type == 0) {
                    popUpProvider.openStoreListing(getContext(), popUp.link);
                } else if (popUp.type == 5) {
                    AllInOne.openInAppStore("pop_up");
                } else if (popUp.type == 1) {
                    new IntentChooser(getContext(), popUp.link, null, null);
                } else if (popUp.type == 2) {
                    popUpProvider.openLink(getContext(), popUp.link);
                } else if (popUp.type == 4){
                    listener.onBuyPremium(3);
                    listener.onPopUpClosed(true);
                }
            }
        });


        return view;
    }
}
