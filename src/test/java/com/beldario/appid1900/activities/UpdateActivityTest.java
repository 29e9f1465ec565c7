/*
 * Checks UpdateActivity's three buttons. The update button stores the renewClicked preference and
 * opens the app's store listing. The open button starts SplashActivity and finishes. The close
 * button finishes without starting anything. A second instance is built for the close button
 * because the first is already finishing.
 */
package com.beldario.appid1900.activities;

import android.app.Application;
import android.content.Intent;

import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    @Test
    public void renewOpensStoreOpenStartsAppCloseFinishes() {
        Application app = TestHost.app();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();

        update.findViewById(R.id.update_button).performClick();
        // The flag is stored under UpdateActivity.renewClickedPrefKey and read back through
        // MyPreferencesManager.
        assertTrue(new MyPreferencesManager(app).loadBooleanPreferences(UpdateActivity.renewClickedPrefKey));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));

        update.findViewById(R.id.update_open).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.isFinishing());

        update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        update.findViewById(R.id.update_close).performClick();
        assertTrue(update.isFinishing());
        // getNextStartedActivity consumes each intent it returns, so after the two earlier reads
        // null means the close button started nothing new.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
