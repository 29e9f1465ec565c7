/*
 * Feeds hand-written geocoder JSON replies to the Bing and Yandex result parsers. It checks which
 * addresses survive the filter by the current map's borders, which are set in the default
 * preferences. A well-formed reply with no results gives an empty list, while null, empty or
 * truncated text gives null.
 */
package com.beldario.appid1900.network.address_search;

import android.preference.PreferenceManager;

import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.map_module.search.AddressItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResultParsersTest {

    @Before
    public void mapBorders() {
        // Borders are stored as strings: longitude 13.398 to 13.417, latitude 52.51 to 52.522. The
        // Berlin test points fall inside this box and the Hamburg ones do not.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("map_border_left", "13.398").putString("map_border_right", "13.417")
                .putString("map_border_bottom", "52.51").putString("map_border_top", "52.522").commit();
    }

    @Test
    public void bingKeepsAddressesInsideTheMapAndThoseWithoutAPoint() {
        String reply = "{\"resourceSets\":[{\"resources\":["
                + "{\"name\":\"Market Street 2, Berlin\",\"geocodePoints\":[{\"coordinates\":[52.5141,13.4015]}]},"
                + "{\"name\":\"Market Street 1, Hamburg\",\"geocodePoints\":[{\"coordinates\":[53.5511,9.9937]}]},"
                + "{\"name\":\"Berlin\"}]}]}";
        // Bing lists coordinates as [latitude, longitude]. 52.5141, 13.4015 is inside the box and
        // kept, and 53.5511 is above the top of 52.522 and dropped. A resource with no
        // geocodePoints is kept with just its name.
        ArrayList<AddressItem> items = new BingResultParser().parseBingAddress(reply);
        assertEquals(2, items.size());
        assertEquals("Market Street 2, Berlin", items.get(0).getAddress());
        assertEquals(52.5141, items.get(0).getLatitude(), 1e-9);
        assertEquals(13.4015, items.get(0).getLongitude(), 1e-9);
        assertEquals("Berlin", items.get(1).getAddress());

        assertTrue(new BingResultParser().parseBingAddress("{\"resourceSets\":[]}").isEmpty());
        // null, an empty string and cut-off JSON each give null, not an empty list.
        for (String broken : new String[]{null, "", "{\"resourceSets\":["}) {
            assertNull(new BingResultParser().parseBingAddress(broken));
        }
    }

    @Test
    public void yandexReadsLongitudeFirstAndDropsPointsOutsideTheMap() {
        String reply = "{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"Market Street 2, Berlin\"}},"
                + "\"Point\":{\"pos\":\"13.4015 52.5141\"}}},"
                + "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"Market Street 1, Hamburg\"}},"
                + "\"Point\":{\"pos\":\"9.9937 53.5511\"}}}]}}}";
        // Yandex's pos holds "longitude latitude" separated by a space, so "13.4015 52.5141" must
        // come out as latitude 52.5141. The Hamburg point at longitude 9.9937 lies west of 13.398
        // and is dropped.
        ArrayList<AddressItem> items = new YandexResultParser().parseYandexAddress(reply);
        assertEquals(1, items.size());
        assertEquals("Market Street 2, Berlin", items.get(0).getAddress());
        assertEquals(52.5141, items.get(0).getLatitude(), 1e-9);
        assertEquals(13.4015, items.get(0).getLongitude(), 1e-9);

        assertTrue(new YandexResultParser().parseYandexAddress("{\"response\":{}}").isEmpty());
        for (String broken : new String[]{null, "", "{\"response\":"}) {
            assertNull(new YandexResultParser().parseYandexAddress(broken));
        }
    }
}
