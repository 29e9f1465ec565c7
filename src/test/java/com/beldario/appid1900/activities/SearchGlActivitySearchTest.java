/*
 * Drives the map screen's search bar under Robolectric through three shared helpers. openSearch
 * opens the installed map and clicks the toolbar search item. search types a query, sends the
 * keyboard's search action, idles until the progress view is GONE and reads the result list back
 * as strings. pick clicks one row and drains the main looper. The tests chain them to check result
 * lists, the nothing-found view, what a pick changes (map position, marker, bottom panel, pages,
 * favorite, history) and the info page's paid and unpaid states.
 */
package com.beldario.appid1900.activities;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.database.EasySearchHistoryTable;
import com.beldario.appid1900.database.UserTable;
import com.beldario.appid1900.fragment.InfoWindowPagerFragment;
import com.beldario.appid1900.fragment.PicFragment;
import com.beldario.appid1900.fragment.ProFragment;
import com.beldario.appid1900.views.PhotoCreditDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchGlActivitySearchTest {

    /**
     * Runs after every test and reports a null purchase, so a paid state set up by one test
     * (openSearch(true)) does not carry into the next.
     */
    @After
    public void unpaid() {
        BillingServiceStandIn.reportPurchaseForTest(null);
    }

    /** The installed app's map screen with the search bar opened from the toolbar. */
    static SearchGlActivity openSearch(boolean paid) throws Exception {
        // openMap lives in SearchGlActivityPromoTest and takes the paid flag. The search bar is
        // then opened through the same toolbar menu item a user taps.
        SearchGlActivity activity = SearchGlActivityPromoTest.openMap(paid);
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        return activity;
    }

    /** Types the query, sends the keyboard's search action and waits for the geocoder. */
    static List<String> search(final SearchGlActivity activity, String query) throws Exception {
        // Setting the text alone starts nothing; the search runs only when onEditorAction receives
        // IME_ACTION_SEARCH.
        activity.views.searchInput.setText(query);
        activity.views.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The lookup finishes asynchronously, and the progress view turning GONE is the end
        // signal. Reading the adapter before that would see the previous results or none.
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.views.searchProgress.getVisibility() == View.GONE;
            }
        });
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = activity.views.belowToolbarView.getAdapter();
        // The adapter is null until a result list has been set, and then the helper returns an
        // empty list instead of throwing. Rows are compared through String.valueOf, that is, their
        // toString.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            shown.add(String.valueOf(adapter.getItem(i)));
        }
        return shown;
    }

    static void pick(SearchGlActivity activity, int position) {
        ListView list = activity.views.belowToolbarView;
        // performItemClick needs a row view, so one is built with getView(position, null, list),
        // and the position is also passed as the id. Idling the main looper afterwards runs the
        // work the click posted, so the map and panels are updated before the caller asserts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFindsPlacesInTheDatabaseAndAddressesFromTheGeocoder() throws Exception {
        SearchGlActivity activity = openSearch(false);

        // "museum" matches two places from the database, in any order, so the test checks
        // membership rather than positions.
        List<String> shown = search(activity, "museum");
        assertEquals(2, shown.size());
        assertTrue(shown.contains("City Museum") && shown.contains("Natural History Museum"));
        // Results go to belowToolbarView, and belowToolbarViewAlt is the nothing-found view, which
        // must stay hidden while results exist.
        assertEquals(View.VISIBLE, activity.views.belowToolbarView.getVisibility());
        assertEquals(View.GONE, activity.views.belowToolbarViewAlt.getVisibility());

        // The geocoder also knows Market Street 1 in Hamburg, which lies outside the map.
        shown = search(activity, "market street");
        assertEquals(2, shown.size());
        assertTrue(shown.contains("Market Street 2, Berlin, Germany") && shown.contains("Market Street 30, Berlin, Germany"));
    }

    @Test
    public void noMatchOrAnEmptyQueryShowsNothingFound() throws Exception {
        SearchGlActivity activity = openSearch(false);

        // A query with no match and a query of a single space take the same path: empty results,
        // the list hidden and the alternate view shown. The clear button afterwards hides the
        // alternate view.
        for (String query : new String[]{"zeppelin", " "}) {
            assertTrue(search(activity, query).isEmpty());
            assertEquals(View.GONE, activity.views.belowToolbarView.getVisibility());
            assertEquals(View.VISIBLE, activity.views.belowToolbarViewAlt.getVisibility());
        }
        activity.views.searchClear.performClick();
        assertEquals(View.GONE, activity.views.belowToolbarViewAlt.getVisibility());
    }

    @Test
    public void pickingAResultShowsItOnTheMapAndKeepsItInTheHistory() throws Exception {
        SearchGlActivity activity = openSearch(false);
        // Comparing the list's toString with "[Old Town Church]" checks both that there is exactly
        // one result and what its text is.
        assertEquals("[Old Town Church]", search(activity, "old town church").toString());
        pick(activity, 0);

        // A pick closes the map controls, centres the map on the place within 1e-6 degrees and
        // adds exactly one marker. It also shows the bottom panel, whose favorite checkbox carries
        // the place's name as its label.
        assertTrue(activity.mapControls.isClosed());
        MapPosition pos = activity.map.getMapPosition();
        assertEquals(52.5159, pos.getLatitude(), 1e-6);
        assertEquals(13.4061, pos.getLongitude(), 1e-6);
        assertEquals(1, activity.placeMarkers.size());
        assertEquals(View.VISIBLE, activity.views.bottomPanel.getVisibility());
        CheckBox favorite = activity.findViewById(R.id.map_place_favorite);
        assertEquals("Old Town Church", favorite.getText().toString());

        // The pages: the place's text, and its photo credited to the author of MarkersLicense.
        View text = SearchGlActivityPromoTest.shown(activity, InfoWindowPagerFragment.class).getView();
        assertEquals("The oldest church of the town, on Old Town Walk.",
                ((TextView) text.findViewById(R.id.infowindow_fragment_pager_tv)).getText().toString());
        SearchGlActivityPromoTest.shown(activity, PicFragment.class).getView().findViewById(R.id.pic_fragment_owner).performClick();
        TextView owner = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pic_dialog_owner);
        assertEquals("City photo archive", owner.getText().toString());
        // The same credit dialog opens again after it was closed.
        PhotoCreditDialog credit = new PhotoCreditDialog(activity, "City photo archive", null, null);
        credit.show();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        credit.show();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Checking the favorite writes to the user table. Exactly one row must match favorite "1"
        // and server_id "1004", the database id of the picked church. Closing the table afterwards
        // releases its database handle.
        favorite.performClick();
        UserTable userTable = new UserTable(activity);
        assertEquals(1, userTable.select(new String[]{"name"}, "favorite=? AND server_id=?", new String[]{"1", "1004"}).size());
        userTable.closeDatabase();

        // An address from the geocoder: its name and marker, no pages.
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        assertEquals("[Station Road 15, Berlin, Germany]", search(activity, "station road").toString());
        // Picking the address re-centres the map (latitude 52.5199), and the same favorite
        // checkbox is relabelled with the address text.
        pick(activity, 0);
        assertEquals(52.5199, activity.map.getMapPosition().getLatitude(), 1e-6);
        assertEquals("Station Road 15, Berlin, Germany", favorite.getText().toString());

        // The history keeps the database's place only: the catalog opens no address.
        EasySearchHistoryTable history = new EasySearchHistoryTable(activity);
        // ALL_COLUMNS is read through the instance. Each row is a map from column name to string
        // value, so server_id compares as the string "1004".
        SparseArray<HashMap<String, String>> rows = history.select(history.ALL_COLUMNS);
        history.closeDatabase();
        // One row only: the address pick added nothing, and the church pick is the row at key 0.
        assertEquals(1, rows.size());
        assertEquals("1004", rows.get(0).get("server_id"));
    }

    @Test
    public void theInfoPageShowsTheFullTextToPremiumUsersAndOffersThePurchaseToOthers() throws Exception {
        // The same flow runs twice, unpaid and then paid, each time on a new activity from
        // openSearch.
        for (boolean paid : new boolean[]{false, true}) {
            SearchGlActivity activity = openSearch(paid);
            search(activity, "city museum");
            pick(activity, 0);
            View page = SearchGlActivityPromoTest.shown(activity, InfoWindowPagerFragment.class).getView();
            Button unblock = page.findViewById(R.id.infowindow_fragment_pager_unblock);
            TextView text = page.findViewById(R.id.infowindow_fragment_pager_tv);
            // The button label depends on the purchase: bottom_sheet_more for paid users and
            // get_full_version for others.
            assertEquals(activity.getString(paid ? R.string.bottom_sheet_more : R.string.get_full_version), unblock.getText().toString());
            unblock.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The click opens ProFragment under the tag "pro_fragment" only for unpaid users.
            // Idling first lets the fragment transaction commit.
            boolean purchaseShown = activity.getSupportFragmentManager().findFragmentByTag("pro_fragment") instanceof ProFragment;
            assertEquals(!paid, purchaseShown);
            // After the click a paid user's text is unlimited (Integer.MAX_VALUE lines) and the
            // button is gone. An unpaid user's text stays capped at 4 lines with the button still
            // visible.
            assertEquals(paid ? Integer.MAX_VALUE : 4, text.getMaxLines());
            assertEquals(paid ? View.GONE : View.VISIBLE, unblock.getVisibility());
        }
    }
}
