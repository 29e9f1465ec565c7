/*
 * Shows one photo that Picasso loads from the "pic_url" argument, plus an underlined credit line.
 * Tapping the credit line opens a PhotoCreditDialog with the owner, license and original values
 * taken from the same arguments.
 */
package com.beldario.appid1900.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.views.PhotoCreditDialog;
import com.squareup.picasso.Picasso;

public class PicFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are required because all four values are read from them; an absent or empty
        // URL just leaves the image view unloaded.
        Bundle args = getArguments();
        String pic_url = args.getString("pic_url");
        String owner = args.getString("owner");
        String license = args.getString("license");
        String original = args.getString("original");
        View view = inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView iv = view.findViewById(R.id.pic_fragment_iv);
        if (pic_url != null && !pic_url.isEmpty()) {
            Picasso.with(getActivity()).load(pic_url).into(iv);
        }
        TextView tvOwner = view.findViewById(R.id.pic_fragment_owner);
        if (tvOwner != null) {
            String label = "Photo: " + owner;
            SpannableString spanString = new SpannableString(label);
            // Index 7 is the length of the "Photo: " prefix, so only the owner part is underlined.
            // For example, owner "abc" gives "Photo: abc", underlined from 7 to 10.
            spanString.setSpan(new UnderlineSpan(), 7, spanString.length(), 0);
            tvOwner.setText(spanString);
            tvOwner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog gets the values captured when the view was built; they are not
                    // read again from the arguments.
                    PhotoCreditDialog photoCreditDialog = new PhotoCreditDialog(getContext(), owner, license, original);
                    photoCreditDialog.show();
                }
            });
        }
        return view;
    }


}
