/*
 * Supplies GraphHopper turn instruction texts from Android string resources. tr matches each known
 * instruction key to a localized string and passes any street names or numbers in as text;
 * unmatched keys get a generic string that contains the key. Only tr yields text here, while
 * asMap, getLocale and getLanguage return null.
 */
package com.beldario.appid1900.helper;

import android.content.Context;
import android.util.Log;

import com.graphhopper.util.Translation;
import com.beldario.appid1900.R;

import java.util.Locale;
import java.util.Map;

public class DirectionsLang implements Translation {

    /**
     * Used for every resource lookup, so it must stay valid for as long as instructions are
     * translated.
     */
    private Context context;
    private static final String TAG = "Test";

    public DirectionsLang(Context context){
        this.context = context;
    }

    @Override
    public Map<String, String> asMap() {
        return null;
    }

    @Override
    public Locale getLocale() {
        return null;
    }

    @Override
    public String getLanguage() {
        return null;
    }

    @Override
    public String tr(String key, Object... params) {
        Log.d(TAG, "key: " + key);

        // A null key fails every branch and reaches the generic fallback with a null argument.
        if (key!=null && key.equals("continue")){
            return context.getString(R.string.continue_);
        }else if (key!=null && key.equals("continue_onto") && params[0]!=null){
            return context.getString(R.string.continue_onto, String.valueOf(params[0]));
        }else if (key!=null && key.equals("turn_left")){
            return context.getString(R.string.turn_left);
        }else if (key!=null && key.equals("turn_right")){
            return context.getString(R.string.turn_right);
        }else if (key!=null && key.equals("turn_slight_left")){
            return context.getString(R.string.turn_slight_left);
        }else if (key!=null && key.equals("turn_slight_right")){
            return context.getString(R.string.turn_slight_right);
        }else if (key!=null && key.equals("turn_sharp_left")){
            return context.getString(R.string.turn_sharp_left);
        }else if (key!=null && key.equals("turn_sharp_right")){
            return context.getString(R.string.turn_sharp_right);
        }else if (key!=null && key.equals("keep_left")){
            return context.getString(R.string.keep_left);
        }else if (key!=null && key.equals("keep_right")){
            return context.getString(R.string.keep_right);
        }else if (key!=null && key.equals("turn_onto") && params[0]!=null && params[1]!=null){
            return context.getString(R.string.turn_onto, String.valueOf(params[0]), String.valueOf(params[1]));
        }else if (key!=null && key.equals("u_turn")){
            return context.getString(R.string.u_turn);
        }else if (key!=null && key.equals("finish")){
            return context.getString(R.string.finish);
        }else if (key!=null && key.equals("off_bike")){
            return context.getString(R.string.off_bike);
        }else if (key!=null && key.equals("roundabout_enter")){
            return context.getString(R.string.roundabout_enter);
        }else if (key!=null && key.equals("roundabout_exit") && params[0]!=null){
            return context.getString(R.string.roundabout_exit, String.valueOf(params[0]));
        }else if (key!=null && key.equals("roundabout_exit_onto") && params[0]!=null && params[1]!=null){
            return context.getString(R.string.roundabout_exit_onto, String.valueOf(params[0]), String.valueOf(params[1]));
        }else if (key!=null && key.equals("way_contains_ford")){
            return context.getString(R.string.way_contains_ford);
        }else if (key!=null && key.equals("pt_start_trip") && params[0]!=null){
            return context.getString(R.string.pt_start_trip, String.valueOf(params[0]));
        }else if (key!=null && key.equals("pt_end_trip") && params[0]!=null){
            return context.getString(R.string.pt_end_trip, String.valueOf(params[0]));
        }else if (key!=null && key.equals("pt_transfer_to") && params[0]!=null){
            return context.getString(R.string.pt_transfer_to, String.valueOf(params[0]));
        }
        // The key itself is the format argument, so untranslated instructions still show which key
        // was missing.
        return context.getString(R.string.unknown, key);
    }
}
