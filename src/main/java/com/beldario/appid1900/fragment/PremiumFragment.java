/*
 * Renders one feature page of the premium offer. The integer "position" argument picks an icon and
 * a text, and positions 0 to 3 each map to a different feature. Positions outside 0 to 3 leave the
 * layout's own defaults in place. The two state callbacks only write log lines.
 */
package com.beldario.appid1900.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.helper.LogUtils;

public class PremiumFragment extends Fragment {

    private ImageView iconView;
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.premium_fragment, container, false);

        iconView = (ImageView) view.findViewById(R.id.premium_fragment_iv);
        titleView = (TextView) view.findViewById(R.id.premium_fragment_tv);

        Bundle args = getArguments();
        // Bundle.getInt returns 0 for a missing key, so a Bundle without "position" shows the
        // first page; getArguments itself must not be null.
        int position = args.getInt("position");

        // ProFragment's adapter creates pages for positions 0 to 3, which match these four
        // branches.
        if (position == 0){
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_black_24dp));
            titleView.setText(getString(R.string.many_articles_about_landmarks_with_photos));
        } else
        if (position == 1){
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_black_24dp));
            titleView.setText(getString(R.string.offline_routing));
        } else
        if (position == 2){
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_black_24dp));
            titleView.setText(getString(R.string.offline_address_search));
        } else
        if (position == 3){
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_mood_black_24dp));
            titleView.setText(getString(R.string.no_ads));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.debug("PremiumFragment", "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LogUtils.debug("PremiumFragment", "onViewStateRestored");
    }
}
