/*
 * Feeds a list with search history rows stored as name/address maps in a SparseArray. It reuses
 * recycled row views where it can and fills two TextViews for each position.
 */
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
 * Search history rows (easy_search_history): the name with the address below it. Rows are keyed
 * 0..n-1, newest first as CatalogFragment selects them.
 */
public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private SparseArray<HashMap<String, String>> entries;

    public HistoryAdapter(Context context, SparseArray<HashMap<String, String>> entries) {
        this.context = context;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        // SparseArray.get looks up by key, not by index, so this depends on the keys being exactly
        // 0..n-1. A missing key returns null.
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the id, so ids change whenever the rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new row is inflated only when no recycled view is offered. A reused view shows its old
        // text until both fields below are set.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.history_item, parent, false);
        }
        HashMap<String, String> row = entries.get(position);
        TextView name = v.findViewById(R.id.history_item_name);
        TextView address = v.findViewById(R.id.history_item_address);
        // A map without the key gives null, which the TextView shows as empty text.
        name.setText(row.get("name"));
        address.setText(row.get("address"));
        return v;
    }
}
