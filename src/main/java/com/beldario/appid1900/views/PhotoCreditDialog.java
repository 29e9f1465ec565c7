package com.beldario.appid1900.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1900.R;

public class PhotoCreditDialog {
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    /**
     * Each of the three texts is hidden when null or empty. owner goes into pic_dialog_owner
     * as plain text. license and original are parsed as HTML with clickable links.
     */
    public PhotoCreditDialog(Context context, String owner, String license, String original) {
        Log.d("Pic", "license = " + license);
        Log.d("Pic", "original = " + original);

        builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog supplies its own container through setView.
        View dialogView = inflater.inflate(R.layout.pic_dialog, null, false);

        TextView ownerText = (TextView) dialogView.findViewById(R.id.pic_dialog_owner);

        if (owner != null && !owner.isEmpty()) {
            ownerText.setText(owner);
        } else {
            ownerText.setVisibility(View.GONE);
        }

        TextView licenseText = (TextView) dialogView.findViewById(R.id.pic_dialog_description);

        if (license != null && !license.isEmpty()) {
            licenseText.setText(Html.fromHtml(license));
            licenseText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            licenseText.setVisibility(View.GONE);
        }

        TextView originalText = (TextView) dialogView.findViewById(R.id.pic_dialog_original);

        if (original != null && !original.isEmpty()) {
            originalText.setText(Html.fromHtml(original));
            originalText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            originalText.setVisibility(View.GONE);
        }

        builder.setView(dialogView);

        // The listener is empty; OK only dismisses.
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * The dialog is built from the builder once, and each call shows that same dialog, since its
     * view can stand in only one dialog.
     */
    public void show() {
        if (dialog == null) {
            dialog = builder.create();
        }
        dialog.show();
    }
}
