package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Stand-in for the Google Play billing service (the real Play Store can't run here). It answers
 * UNPAID: getPurchases lists nothing, getSkuDetails gives each asked sku the price PRICE and
 * getBuyIntent declines (RESPONSE_CODE 1, user cancelled, no buy intent).
 *
 * Only a test's own call reportPurchaseForTest(sku) makes it report a purchase of that sku:
 * getPurchases then lists it with the purchase data {"productId":sku}, and getBuyIntent for it
 * answers RESPONSE_CODE 0 with a BUY_INTENT whose intent carries the extras Play would send back
 * as the result (RESPONSE_CODE 0, INAPP_PURCHASE_DATA); the test delivers them to the host's
 * onActivityResult(1001, RESULT_OK, ...). reportPurchaseForTest(null) clears it.
 *
 * Under Robolectric the test binds it for BillingHelper's intent with
 * shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, componentName,
 * Robolectric.setupService(BillingServiceStandIn.class).onBind(intent)).
 */
public class BillingServiceStandIn extends Service {
    public static final String PRICE = "$1.99";

    private static volatile String purchasedSku = null;

    /** For tests only: the stand-in then reports the purchase of sku (null: unpaid again). */
    public static void reportPurchaseForTest(String sku) {
        purchasedSku = sku;
    }

    private static String purchaseData(String sku) {
        return "{\"productId\":\"" + sku + "\"}";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                    Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                // Every asked sku gets the price PRICE with no check that it exists; Play lists
                // only skus it knows.
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + PRICE + "\"}");
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                    String type, String developerPayload) {
                Bundle bundle = new Bundle();
                // Any sku but the reported one gets code 1, where Play would return a buy intent.
                if (!sku.equals(purchasedSku)) {
                    bundle.putInt("RESPONSE_CODE", 1);
                    return bundle;
                }
                Intent result = new Intent("com.android.vending.billing.PURCHASE");
                result.putExtra("RESPONSE_CODE", 0);
                result.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku));
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                        BillingServiceStandIn.this, 0, result, PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                String sku = purchasedSku;
                if (sku != null) {
                    skus.add(sku);
                    data.add(purchaseData(sku));
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                return bundle;
            }
        };
    }
}
