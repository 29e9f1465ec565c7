/*
 * Robolectric tests for the in-app purchase flow reached from the map screen's directions button:
 * a restore and a buy with no purchase, a billing answer that says the item is already owned, and
 * a completed purchase that turns premium on and lets the button open routing. Billing comes
 * either from TestHost's bound BillingServiceStandIn, whose reported purchase is static and reset
 * after each test, or from an IInAppBillingService stub bound for the Play billing intent.
 * openBuyButton keeps the controller in a field so tests can drive the lifecycle later, and
 * awaitDialog polls until the latest alert shows an exact message.
 */
package com.beldario.appid1900.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1900.R;
import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.fragment.GetDirectionFragment;
import com.beldario.appid1900.helper.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseTest {

    /**
     * Set by openBuyButton; tests read it only after calling that method.
     */
    private ActivityController<SearchGlActivity> controller;

    @After
    public void unpaid() {
        BillingServiceStandIn.reportPurchaseForTest(null);
    }

    /**
     * The map screen with installed data, after its delayed restore if asked; the directions
     * button opens the purchase screen.
     */
    private Button openBuyButton(boolean afterRestore) throws Exception {
        TestHost.installData();
        controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        if (afterRestore) {
            // One second lets the screen's delayed restore run before the button is tapped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        controller.get().views.directionsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pro = controller.get().getSupportFragmentManager().findFragmentByTag("pro_fragment");
        // Finds the purchase screen by its tag and returns its buy button.
        return (Button) pro.getView().findViewById(R.id.premium_buy);
    }

    private static void awaitDialog(final String message) throws Exception {
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest alert may be null before any dialog appears, and an older dialog with
                // different text keeps the wait going.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && message.equals(shadowOf(dialog).getMessage().toString());
            }
        });
    }

    @Test
    public void unpaidRestoreAndDeclinedBuyLeavePremiumOff() throws Exception {
        TestHost.bindBilling();
        Button buy = openBuyButton(true);
        assertFalse(Prefs.isPremium());
        // The price label comes from the SKU details that the bound billing service returned.
        assertEquals("Buy ($1.99)", buy.getText().toString());

        buy.performClick();
        // With no purchase reported, the buy ends in this error dialog, and no purchase intent is
        // ever launched.
        awaitDialog("Billing error: Invalid buy");
        assertFalse(Prefs.isPremium());
        assertNull(shadowOf(controller.get()).getLastIntentSenderRequest());
    }

    @Test
    public void alreadyOwnedAnswerShowsPremiumDialogWithoutGranting() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(TestHost.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub() {
                    @Override
                    public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
                        Bundle answer = new Bundle();
                        // Code 7 is the billing API's item-already-owned response; the app must
                        // show its premium dialog without granting premium from it.
                        answer.putInt("RESPONSE_CODE", 7);
                        return answer;
                    }

                    @Override
                    public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
                        // Empty bundles for details and purchases, so neither the price lookup nor
                        // a restore finds anything.
                        return new Bundle();
                    }

                    @Override
                    public Bundle getPurchases(int version, String pkg, String type, String token) {
                        return new Bundle();
                    }
                });
        openBuyButton(false).performClick();
        awaitDialog(TestHost.app().getString(R.string.you_already_premium));
        assertFalse(Prefs.isPremium());
    }

    @Test
    public void reportedPurchaseTurnsPremiumOnAndOpensRouting() throws Exception {
        TestHost.bindBilling();
        // Reporting the purchase before the tap lets the buy flow return a launchable buy intent.
        BillingServiceStandIn.reportPurchaseForTest("offline_map_access1900");
        openBuyButton(false).performClick();
        final SearchGlActivity activity = controller.get();
        Fragment pro = activity.getSupportFragmentManager().findFragmentByTag("pro_fragment");
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The buy intent is launched asynchronously, so the test waits until Robolectric
                // records the IntentSender request.
                return shadowOf(activity).getLastIntentSenderRequest() != null;
            }
        });
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        // Returns the pending intent's saved intent as the result data with the same request code,
        // as Play would after a purchase.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, 
                shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent());

        assertTrue(Prefs.isPremium());
        awaitDialog(activity.getString(R.string.full_version_thanks));
        // the purchase screen is removed; the delayed restore finds the purchase too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(pro.isAdded());
        assertTrue(Prefs.isPremium());
        // the purchase's onStart/onStop left the screen running; the framework's still stop it
        assertFalse(activity.getSupportFragmentManager().isStateSaved());
        controller.pause().stop();
        // Pausing and stopping must save fragment state again, which shows the lifecycle still
        // works after the purchase.
        assertTrue(activity.getSupportFragmentManager().isStateSaved());
        controller.start().resume();

        activity.views.directionsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The last GetDirectionFragment found is kept. If none exists, directions stays null and
        // the assertion throws.
        GetDirectionFragment directions = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GetDirectionFragment) {
                directions = (GetDirectionFragment) fragment;
            }
        }
        // Resumed routing proves the button now opens directions instead of the purchase screen.
        assertTrue(directions.isResumed());
    }
}
