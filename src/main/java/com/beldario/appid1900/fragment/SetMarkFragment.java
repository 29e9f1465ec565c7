/*
 * Offers a rating choice from one to five plus a "later" button, and hands the choice to the host
 * activity through DialogHandler. Each rating row shows its string resource followed by one
 * character repeated as many times as the row's star count. The "titleColor" argument sets the
 * text color of the later button. Clicks are routed by view id to openStore, sendFeedback or
 * onRateLater.
 */
package com.beldario.appid1900.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.callbacks.DialogHandler;

public class SetMarkFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity, set in onAttach; all three kinds of outcome are delivered to it.
     */
    private DialogHandler listener;

    public static SetMarkFragment newInstance(int titleColor) {
        SetMarkFragment fragment = new SetMarkFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("SetMarkFragment", "onAttach");
        super.onAttach(context);
        try {
            // The host must implement DialogHandler; otherwise the cast failure is rethrown with a
            // message naming the context.
            listener = (DialogHandler) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DialogHandler");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_mark, container, false);
        Bundle args = getArguments();
        // Stays 0 when there are no arguments; 0 as an ARGB color int is fully transparent, and it
        // is applied as the later button's text color.
        int titleColor = 0;
        if (args != null) {
            titleColor = args.getInt("titleColor");
        }
        Button setMarkLater = view.findViewById(R.id.set_mark_later);
        setMarkLater.setOnClickListener(this);
        setMarkLater.setTextColor(titleColor);

        TextView setMark1 = view.findViewById(R.id.set_mark_1);
        setMark1.setOnClickListener(this);
        String star1 = getString(R.string.stars_1);
        String star1Smiles = "";
        // The code point lies above U+FFFF, so Character.toChars returns a surrogate pair, and the
        // loop appends it once per star; the one-star row gets one copy.
        for (int i = 0; i < 1; i++) {
            star1Smiles = star1Smiles + new String(Character.toChars(0x1F620));
        }
        setMark1.setText(star1 + " " + star1Smiles);

        TextView setMark2 = view.findViewById(R.id.set_mark_2);
        setMark2.setOnClickListener(this);
        String star2 = getString(R.string.stars_2);
        String star2Smiles = "";
        for (int i = 0; i < 2; i++) {
            star2Smiles = star2Smiles + new String(Character.toChars(0x1F632));
        }
        setMark2.setText(star2 + " " + star2Smiles);

        TextView setMark3 = view.findViewById(R.id.set_mark_3);
        setMark3.setOnClickListener(this);
        String star3 = getString(R.string.stars_3);
        String star3Smiles = "";
        // Same pattern with a different code point: the row reads as the string, a space, then
        // three copies of the character.
        for (int i = 0; i < 3; i++) {
            star3Smiles = star3Smiles + new String(Character.toChars(0x1F61E));
        }
        setMark3.setText(star3 + " " + star3Smiles);

        TextView setMark4 = view.findViewById(R.id.set_mark_4);
        setMark4.setOnClickListener(this);
        String star4 = getString(R.string.stars_4);
        String star4Smiles = "";
        for (int i = 0; i < 4; i++) {
            star4Smiles = star4Smiles + new String(Character.toChars(0x1F60A));
        }
        setMark4.setText(star4 + " " + star4Smiles);

        TextView setMark5 = view.findViewById(R.id.set_mark_5);
        setMark5.setOnClickListener(this);
        String star5 = getString(R.string.stars_5);
        String star5Smiles = "";
        for (int i = 0; i < 5; i++) {
            star5Smiles = star5Smiles + new String(Character.toChars(0x1F60D));
        }
        setMark5.setText(star5 + " " + star5Smiles);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Three stars and up pass the package name to openStore; one or two call sendFeedback.
        if (view.getId() == R.id.set_mark_5 || view.getId() == R.id.set_mark_4 || view.getId() == R.id.set_mark_3){
            String appPackageName = getContext().getPackageName(); // getPackageName() from Context or Activity object
            listener.openStore(appPackageName);
        }
        // The id checks are separate ifs rather than else-ifs, but each id matches only one
        // branch, so at most one callback runs per click.
        if (view.getId() == R.id.set_mark_2 || view.getId() == R.id.set_mark_1) {
            listener.sendFeedback();
        }
        // "Later" maps to onRateLater, not sendFeedback.
        if (view.getId() == R.id.set_mark_later){
            listener.onRateLater();
        }
    }
}
