/*
 * Robolectric tests for the promotional fragments on the map screen: the pop-up for users without
 * premium, its randomly chosen items, and the rating prompt, which sends marks either to the store
 * or to email feedback. openMap installs data, binds billing with the requested purchase, builds
 * the screen and moves the clock two seconds. shown drains the main looper and returns the first
 * fragment of a type, add attaches a fragment straight to the map container, and started takes the
 * next recorded started activity. The purchase reported to the billing service is static, so it is
 * reset after every test.
 */
package com.beldario.appid1900.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.android.vending.billing.BillingServiceStandIn;
import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.fragment.PopUpFragment;
import com.beldario.appid1900.fragment.SetMarkFragment;
import com.beldario.appid1900.helper.MyPreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchGlActivityPromoTest {

    @After
    public void unpaid() {
        BillingServiceStandIn.reportPurchaseForTest(null);
    }

    static SearchGlActivity openMap(boolean paid) throws Exception {
        TestHost.installData();
        TestHost.bindBilling();
        BillingServiceStandIn.reportPurchaseForTest(paid ? "offline_map_access1900" : null);
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // Two seconds let the screen's delayed start-up work run before the test looks for
        // fragments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    static <T extends Fragment> T shown(SearchGlActivity activity, Class<T> type) {
        // Pending transactions run first, so a fragment that a click just removed is no longer
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first match, or null when no fragment of that type is attached.
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    static <T extends Fragment> T add(SearchGlActivity activity, T fragment) {
        // commitNow attaches the fragment synchronously, so its view can be used as soon as this
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.map_frame_container, fragment).commitNow();
        return fragment;
    }

    static Intent started() {
        // Each call consumes one recorded start, so repeated calls return successive intents and
        // then null.
        return shadowOf(TestHost.app()).getNextStartedActivity();
    }

    @Test
    public void thePopUpOpensTheMapScreenUntilTheUserTurnsItOff() throws Exception {
        SearchGlActivity activity = openMap(false);
        PopUpFragment popUp = shown(activity, PopUpFragment.class);
        // The pop-up and the rating prompt never appear together on this start.
        assertNull(shown(activity, SetMarkFragment.class));
        // Ticking the box before closing stores the do-not-show flag checked below.
        popUp.getView().findViewById(R.id.new_popup_chk).performClick();
        popUp.getView().findViewById(R.id.new_popup_close).performClick();
        assertNull(shown(activity, PopUpFragment.class));
        assertTrue(new MyPreferencesManager(activity).loadBooleanPreferences(PrefKeys.DO_NOT_SHOW_POP_UP));

        // A second screen reads the stored flag, so the rating prompt takes the pop-up's place.
        activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        assertNull(shown(activity, PopUpFragment.class));
        assertTrue(shown(activity, SetMarkFragment.class) != null);
    }

    @Test
    public void eachPopUpItemDoesWhatItsTypeSays() throws Exception {
        SearchGlActivity activity = openMap(false);
        Set<String> expected = new HashSet<>(Arrays.asList(
                "market://details?id=com.beldario.tripplanner",
                "market://details?id=com.beldario.cityguides",
                "market://details?id=com.beldario.appid1900&referrer=utm_source%3Dpop_up",
                "purchase screen"));
        Set<String> seen = new HashSet<>();
        // The pop-up shows one of its items at random.
        for (int i = 0; i < 200 && !seen.equals(expected); i++) {
            PopUpFragment popUp = add(activity, PopUpFragment.newInstance(0));
            popUp.getView().findViewById(R.id.new_popup_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(!popUp.isAdded());
            Intent next = started();
            // No started activity means the item opened the in-app purchase screen, which is
            // closed so the next round starts clean.
            if (next == null) {
                assertTrue(activity.getSupportFragmentManager().findFragmentByTag("pro_fragment") != null);
                activity.closeBuyScreen();
                seen.add("purchase screen");
            } else {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                // The store items differ only by data URL; this app's own link carries a referrer
                // query.
                seen.add(next.getDataString());
            }
        }
        assertEquals(expected, seen);
    }

    @Test
    public void theRatingPromptSendsGoodMarksToTheStoreAndBadOnesToFeedback() throws Exception {
        openMap(true);
        // The next start of a premium user's map screen: no promos.
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        assertNull(shown(activity, PopUpFragment.class));
        // The rating prompt still appears for a premium user.
        SetMarkFragment prompt = shown(activity, SetMarkFragment.class);

        // Mark 4 opens this app's store page and removes the prompt.
        prompt.getView().findViewById(R.id.set_mark_4).performClick();
        assertEquals("market://details?id=" + activity.getPackageName(), started().getDataString());
        assertNull(shown(activity, SetMarkFragment.class));

        // The prompt removes itself after each answer, so a fresh one is added for each further
        // case.
        prompt = add(activity, SetMarkFragment.newInstance(0));
        prompt.getView().findViewById(R.id.set_mark_2).performClick();
        // Mark 2 opens a chooser that wraps a mailto SENDTO intent for feedback.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());
        assertNull(shown(activity, SetMarkFragment.class));

        prompt = add(activity, SetMarkFragment.newInstance(0));
        prompt.getView().findViewById(R.id.set_mark_later).performClick();
        // Later starts nothing and only closes the prompt.
        assertNull(started());
        assertNull(shown(activity, SetMarkFragment.class));
    }
}
