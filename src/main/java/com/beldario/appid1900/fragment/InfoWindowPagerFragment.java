/*
 * Shows one page of an info window: the text passed to newInstance, two fixed attribution links,
 * and a button whose label and action depend on Prefs.isPremium. newInstance puts the text in the
 * fragment arguments, and onCreateView reads it back from there. The click target comes from
 * setListener and is kept only in a field. Premium users who tap the button get the full text in
 * place, and other users are routed to the listener's premium offer.
 */
package com.beldario.appid1900.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1900.R;
import com.beldario.appid1900.callbacks.MarkerController;
import com.beldario.appid1900.helper.LogUtils;
import com.beldario.appid1900.helper.Prefs;

public class InfoWindowPagerFragment extends Fragment implements View.OnClickListener {

    private TextView text;
    private MarkerController infoWindowListener;
    private Button unblockButton;

    /**
     * The text goes into the arguments Bundle under "text", so it survives the framework
     * re-creating the fragment, unlike the listener.
     */
    public static InfoWindowPagerFragment newInstance(String text) {
        LogUtils.debug("InfoWindowPagerFragment", "newInstance");
        InfoWindowPagerFragment fragmentFirst = new InfoWindowPagerFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * The listener is not kept in the arguments, so it must be set again on every new instance;
     * without it, a click by a non-premium user only shows the error toast.
     */
    public void setListener(MarkerController listener) {
        this.infoWindowListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("InfoWindowPagerFragment", "onCreateView");
        View view = inflater.inflate(R.layout.infowindow_fragment_pager, container, false);
        text = view.findViewById(R.id.infowindow_fragment_pager_tv);
        Bundle args = getArguments();
        if (args != null) {
            String text = args.getString("text");
            this.text.setText(text);
        }

        TextView license1 = view.findViewById(R.id.infowindow_fragment_pager_license_1);
        TextView license2 = view.findViewById(R.id.infowindow_fragment_pager_license_2);

        // LinkMovementMethod makes the anchor built by Html.fromHtml respond to taps; without it
        // the link text would render but not open.
        license1.setMovementMethod(LinkMovementMethod.getInstance());
        String url = "<a href=\"https://www.wikipedia.org/\">Wikipedia</a>";
        license1.setText(Html.fromHtml(url));

        license2.setMovementMethod(LinkMovementMethod.getInstance());
        String url2 = "<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">Creative Commons Attribution-Share Alike 3.0</a>";
        license2.setText(Html.fromHtml(url2));
        unblockButton = view.findViewById(R.id.infowindow_fragment_pager_unblock);
        // The premium check is read once, when the view is built, so the label stays the same
        // until the view is recreated, although onClick checks Prefs again.
        if (Prefs.isPremium()) {
            unblockButton.setText(getString(R.string.bottom_sheet_more));
        } else {
            unblockButton.setText(getString(R.string.get_full_version));
        }
        unblockButton.setOnClickListener(this);
        return view;
    }

    private void showFullText() {
        // Integer.MAX_VALUE lifts any line limit on the text view, and hiding the button makes
        // this a one-way expansion for the life of the view.
        text.setMaxLines(Integer.MAX_VALUE);
        unblockButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.infowindow_fragment_pager_unblock) {
            if (Prefs.isPremium()) {
                showFullText();
            } else {
                if (infoWindowListener != null) {
                    // Non-premium users are sent through showPremiumOffer with index 0 instead of
                    // seeing the full text.
                    infoWindowListener.showPremiumOffer(0);
                } else {
                    Toast.makeText(getContext(), "Error. Info window interface is null", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
