/*
 * Checks the other-maps list. The drawer item on the map screen starts NewBindActivity, and the
 * test builds it from that started intent. It waits until the expandable list's adapter has been
 * set, then checks the country groups and that clicking a city opens that city's store listing
 * with a referrer.
 */
package com.beldario.appid1900.binder_module;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ExpandableListView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.SearchGlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewBindActivityTest {

    @Test
    public void listsCitiesByCountryAndOpensACitysStoreListing() throws Exception {
        TestHost.installData();
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        ((NavigationView) map.findViewById(R.id.map_drawer)).getMenu().performIdentifierAction(R.id.map_drawer_other_maps, 0);
        NewBindActivity cities = Robolectric.buildActivity(NewBindActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        final ExpandableListView list = cities.findViewById(R.id.new_binder_listview);
        // The adapter is set only after the list data has loaded, so counts read before then would
        // be wrong.
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getExpandableListAdapter() != null;
            }
        });
        // With every group collapsed the list has 3 rows, one per country, and row 1 is the group
        // named France.
        assertEquals(3, list.getCount());
        assertEquals("France", ((Map) list.getItemAtPosition(1)).get("groupName"));

        // After group 0 is expanded, flat position 0 is its header, 1 its first city and 2 its
        // second. The click therefore picks the second city, whose id is appid1901.
        list.expandGroup(0);
        list.performItemClick(null, 2, 2);
        Intent store = shadowOf(cities).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The referrer is URL-encoded inside the query: utm_source=myapps, utm_medium=binder and
        // utm_term=binder_list.
        assertEquals("market://details?id=com.beldario.appid1901&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list",
                store.getDataString());
    }
}
