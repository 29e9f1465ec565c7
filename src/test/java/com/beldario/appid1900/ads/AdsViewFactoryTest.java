/*
 * Checks the ad rows in map lists. In the catalog, with an empty native ad unit, non-premium users
 * see a disabled trailing promo row that opens a store listing, while premium users get no extra
 * row. AdsViewFactory.createView returns either a native ad container or a promo when a unit is
 * configured, and only promos when it is empty. A promo click opens a chooser or a plain VIEW,
 * depending on the PopUpItem's type. The After hook resets premium to 0 so the change made in the
 * first test does not leak.
 */
package com.beldario.appid1900.ads;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.vending.billing.BillingServiceStandIn;
import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.activities.SearchGlActivity;
import com.beldario.appid1900.adapter.MapListAdapter;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.start.PopUpItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsViewFactoryTest {

    @After
    public void unpaid() {
        Prefs.setPremium(0);
    }

    @Test
    public void theCatalogListEndsWithAPromoRowForNonPremiumUsers() throws Exception {
        TestHost.installData();
        // No native ad unit: the ad row is always a promo.
        new MyPreferencesManager(TestHost.app()).saveStringPreferences("admob_number_native_offline", "");
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.map_drawer)).getMenu().performIdentifierAction(R.id.map_drawer_catalog, 0);
        // The drawer action only posts the catalog's fragment work, and idling the main looper
        // runs it before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.catalog_fragment_listView);
        // Four rows: the catalog entries plus the ad row at index 3. isEnabled false keeps that
        // row from acting as a list item, while its own button still opens a store listing in the
        // app's package family.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(!list.getAdapter().isEnabled(3));
        View row = list.getAdapter().getView(3, null, list);
        row.findViewById(R.id.ads_my_native_button).performClick();
        Intent next = shadowOf(TestHost.app()).getNextStartedActivity();
        assertTrue(next.getDataString().startsWith("market://details?id=com.beldario."));

        // Premium users get no such row.
        Prefs.setPremium(1);
        SparseArray<HashMap<String, String>> maps = new SparseArray<>();
        maps.put(0, new HashMap<String, String>());
        // Under premium a single-map SparseArray gives a count of 1, with no ad row appended.
        assertEquals(1, new MapListAdapter(activity, maps, "en").getCount());
    }

    @Test
    public void nativeAdRowsWhenConfiguredAndPromoRowsForLinks() throws Exception {
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // Any non-empty unit id turns native ads on. The loop creates rows until both kinds have
        // appeared, stopping after 100 tries.
        new MyPreferencesManager(activity).saveStringPreferences("admob_number_native_offline", "ca-app-pub-0/3");
        AdsViewFactory factory = new AdsViewFactory(activity);
        boolean ad = false;
        boolean promo = false;
        // With native ads configured a coin flip picks an ad or a promo.
        for (int i = 0; i < 100 && !(ad && promo); i++) {
            View row = factory.createView(activity.getLayoutInflater(), parent);
            ad |= row.findViewById(R.id.ads_native_list_container) != null;
            promo |= row.findViewById(R.id.ads_my_native_button) != null;
        }
        assertTrue(ad && promo);

        new MyPreferencesManager(activity).saveStringPreferences("admob_number_native_offline", "");
        // Replacing promoApps with one item pins which promo is shown. With its type as
        // constructed, the click starts an ACTION_CHOOSER whose EXTRA_INTENT holds the link.
        factory.promoApps = new ArrayList<>();
        factory.promoApps.add(new PopUpItem("Guide", "A city guide", "http://maps.example/guide", 1, 0, 0, 0));
        factory.createView(activity.getLayoutInflater(), parent).findViewById(R.id.ads_my_native_button).performClick();
        Intent chooser = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://maps.example/guide", link.getDataString());

        // Switching the item's type to 2 makes the same click start a plain ACTION_VIEW of the
        // link with no chooser.
        factory.promoApps.get(0).type = 2;
        factory.createView(activity.getLayoutInflater(), parent).findViewById(R.id.ads_my_native_button).performClick();
        Intent view = shadowOf(TestHost.app()).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://maps.example/guide", view.getDataString());
    }
}
