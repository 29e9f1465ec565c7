/*
 * Feeds an ExpandableListView from two parallel lists: groups holds one map per group, read by key
 * groupName, and children.get(i) holds the child maps of group i, read by key cityName. Both row
 * types inflate the same layout and reuse a recycled view when one is given. Group rows also show
 * an icon that reflects whether the group is expanded.
 */
package com.beldario.appid1900.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1900.R;

import java.util.ArrayList;
import java.util.Map;

public class CityListAdapter extends BaseExpandableListAdapter {
    Context context;
    ArrayList<Map<String, String>> groups;
    /**
     * Must hold one list per entry in groups, in the same order; getChild and getChildrenCount
     * index it by group position, so a shorter list throws IndexOutOfBoundsException.
     */
    ArrayList<ArrayList<Map<String, String>>> children;
    ArrayList<Map<String, String>> extraItems;

    public CityListAdapter(Context context, ArrayList<Map<String, String>> groups,
                           ArrayList<ArrayList<Map<String, String>>> children,
                           ArrayList<Map<String, String>> extraItems) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.extraItems = extraItems;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        View v = view;
        // Reuses the recycled row when one is passed, and inflates with attachToRoot false so that
        // the list itself attaches the row.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }
        TextView tv = (TextView) v.findViewById(R.id.standart_listview_item_text);
        Map<String, String> child = children.get(groupPosition).get(childPosition);

        // A child map without cityName yields null, which the TextView shows as empty text.
        tv.setText(child.get("cityName"));

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }
        TextView tv = (TextView) v.findViewById(R.id.standart_listview_item_text);
        Map<String, String> group = groups.get(groupPosition);

        tv.setText(group.get("groupName"));

        ImageView img = (ImageView) v.findViewById(R.id.standart_listview_item_icon);
        img.setVisibility(View.VISIBLE);
        // Expanded groups show the chevron-right icon and collapsed groups the expand-more icon.
        if (isExpanded) {
            img.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
        } else {
            img.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so the list's child click listener receives clicks on it.
        return true;
    }

}
