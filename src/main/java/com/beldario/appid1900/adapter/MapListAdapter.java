package com.beldario.appid1900.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1900.R;

import java.util.HashMap;

/**
 * Catalog rows: one map name per row, in the column "map_name_<lang>". Rows are keyed 0..n-1, as
 * DbManager.select returns them; a null list shows no rows.
 */
public class MapListAdapter extends BaseAdapter {

    private Context context;
    private SparseArray<HashMap<String, String>> entries;
    private String lang;

    public MapListAdapter(Context context, SparseArray<HashMap<String, String>> entries, String lang) {
        this.context = context;
        this.entries = entries;
        this.lang = lang;
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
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
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.standart_listview_item, parent, false);
        }
        TextView tv = v.findViewById(R.id.standart_listview_item_text);
        tv.setText(entries.get(position).get("map_name_" + lang));
        return v;
    }
}
