/*
 * Shows a fixed list of three text rows in a RecyclerView. Each row is inflated from
 * directions_item, and its label is set from a string resource picked by its position.
 */
package com.beldario.appid1900.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1900.R;

/**
 * Point sources of the directions drawer, in the row order GetDirectionFragment acts on:
 * 0 my location, 1 catalog, 2 favourites.
 */
public class DirectionsAdapter extends RecyclerView.Adapter<DirectionsAdapter.RowHolder> {

    /**
     * The array's order gives each position its label, and its length gives the row count, so it
     * must keep the row order described above.
     */
    private static final int[] ROWS = {R.string.directions_my_location, R.string.directions_catalog,
            R.string.directions_favorites};

    private Context context;

    public DirectionsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.directions_item, parent, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The position is always between 0 and ROWS.length-1 because getItemCount returns
        // ROWS.length. The int overload of setText looks up the string resource.
        holder.text.setText(ROWS[position]);
    }

    @Override
    public int getItemCount() {
        return ROWS.length;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        TextView text;

        RowHolder(View itemView) {
            super(itemView);
            // The label view is found once per holder, so binding a row does not search the view
            // tree again.
            text = itemView.findViewById(R.id.directions_item_text);
        }
    }
}
