/*
 * Presents the purchase screen: a title, a pager of four PremiumFragment feature pages, a buy
 * button showing the stored price, and a cancel button. The "position" argument set by newInstance
 * is used twice: to turn the pager to that page on every resume, and to tell the host which item
 * was bought. Both buttons report to the host activity through RouteListener, and onAttach
 * requires the activity to implement it.
 */
package com.beldario.appid1900.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.callbacks.RouteListener;
import com.beldario.appid1900.helper.LogUtils;
import com.beldario.appid1900.helper.Prefs;

public class ProFragment extends Fragment implements View.OnClickListener {

    private RouteListener listener;
    private ViewPager pager;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public static ProFragment newInstance(int position) {
        ProFragment fragmentFirst = new ProFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onAttach(Context context) {
        LogUtils.debug("ProFragment", "onAttach");
        super.onAttach(context);
        try {
            listener = (RouteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RouteListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("ProFragment", "onCreateView");
        View view = inflater.inflate(R.layout.premium, container, false);
        TextView title = view.findViewById(R.id.premium_title);
        // The title is the app name plus " PRO"; on phones in landscape it is hidden, while
        // tablets always show it.
        title.setText(String.format("%s PRO", getString(R.string.app_name)));
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            if (!isPortrait()) {
                title.setVisibility(View.GONE);
            }
        }
        pager = (ViewPager) view.findViewById(R.id.premium_view_pager);
        // The adapter uses the activity's fragment manager rather than this fragment's child
        // manager, so the activity holds its pages.
        PremiumPagerAdapter premiumPagerAdapter = new PremiumPagerAdapter(getActivity().getSupportFragmentManager());
        pager.setAdapter(premiumPagerAdapter);
        premiumPagerAdapter.notifyDataSetChanged();
        Button buy = view.findViewById(R.id.premium_buy);
        // Prefs.getPrice is read once, when the view is built; the label does not change
        // afterwards.
        buy.setText(String.format("%s (%s)", getString(R.string.buy), Prefs.getPrice()));
        buy.setOnClickListener(this);
        Button cancel = view.findViewById(R.id.premium_cancel);
        cancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        // This runs after onCreateView, so pager is already set. The pager goes back to the
        // argument's page on every resume, replacing any page the user had swiped to.
        super.onResume();
        Bundle args = getArguments();
        int position = args.getInt("position");
        LogUtils.debug("ProFragment", "position: " + position);
        pager.setCurrentItem(position);
    }

    public boolean isPortrait(){
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.premium_buy) {
            if (listener != null) {
                Bundle args = getArguments();
                // The bought position is the argument value, not the pager's current page, so
                // swiping does not change what is passed to onBuyClicked.
                int position = args.getInt("position");
                LogUtils.debug("ProFragment", "buy position: " + position);
                listener.onBuyClicked(position);
            }
        } else if (view.getId() == R.id.premium_cancel) {
            if (listener != null) {
                listener.closeBuyScreen();
            }
        }
    }

    /**
     * Pages of the premium feature overview, one PremiumFragment per position.
     */
    private class PremiumPagerAdapter extends FragmentStatePagerAdapter {

        public PremiumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PremiumFragment premiumFragment = new PremiumFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            premiumFragment.setArguments(args);
            return premiumFragment;
        }

        @Override
        public Parcelable saveState() {
            Bundle bundle = new Bundle();
            return bundle;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public int getCount() {
            // Fixed at four pages, which match the positions PremiumFragment handles.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }
}
