package com.beldario.appid1900.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.ads.AdsViewFactory;
import com.beldario.appid1900.ads.PromoHelper;

import java.util.HashMap;

/**
 * Catalog rows: one map name per row, in the column "map_name_<lang>". Rows are keyed 0..n-1, as
 * DbManager.select returns them; a null list shows no rows. While promos are allowed a last row
 * shows an ad or a promo (AdsViewFactory); it is not clickable as a row.
 */
public class MapListAdapter extends BaseAdapter {

    private Context context;
    private SparseArray<HashMap<String, String>> entries;
    private String lang;
    private AdsViewFactory adsViewFactory;

    public MapListAdapter(Context context, SparseArray<HashMap<String, String>> entries, String lang) {
        this.context = context;
        this.entries = entries;
        this.lang = lang;
        if (new PromoHelper().isPromoAllowed(context)) {
            adsViewFactory = new AdsViewFactory(context);
        }
    }

    @Override
    public int getCount() {
        // An empty list shows no rows at all, so the ad row never appears alone; this also covers
        // a null list.
        if (entries == null || entries.size() == 0) {
            return 0;
        }
        return entries.size() + (adsViewFactory != null ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        // Map rows and the ad row are kept apart, so the list never hands an ad view back as a
        // convertView for a map row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only called when getCount is above 0, so entries is non-null here.
        return position < entries.size() ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // The ad row is not clickable as a list item.
        return position < entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This position exists only when adsViewFactory is set, since getCount adds the extra row
        // only then. The ad view is built anew, ignoring convertView.
        if (position == entries.size()) {
            return adsViewFactory.createView(LayoutInflater.from(context), parent);
        }
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.standart_listview_item, parent, false);
        }
        TextView tv = v.findViewById(R.id.standart_listview_item_text);
        // E.g. lang "ru" reads the column "map_name_ru".
        tv.setText(entries.get(position).get("map_name_" + lang));
        return v;
    }
}
