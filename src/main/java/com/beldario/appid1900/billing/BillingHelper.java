/*
 * Runs in-app purchasing against the Play billing service (API version 3) and keeps the premium
 * flag in Prefs in step with it. The constructor binds the service asynchronously, and
 * serviceConnection fills or clears billingService, so purchase and restore calls reach the store
 * only once binding has finished. A purchase passes through purchase and then launchPurchaseFlow
 * on a pool thread, which opens the store's buy screen with request code 1001. The outcome comes
 * back through onPurchaseResult, which checks the product id, sets premium and notifies the
 * listener. restorePurchases refreshes the stored price via loadPrice, then sets or clears premium
 * from the list of owned items.
 */
package com.beldario.appid1900.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1900.R;
import com.beldario.appid1900.callbacks.RouteListener;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.LogUtils;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.helper.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    private static final String TAG = "BillingHelper";

    /**
     * Used for binding, dialogs, toasts and resources. launchPurchaseFlow casts it to Activity,
     * and so do the dismiss handlers when finishOnDismiss is set, so it must be an Activity on
     * those paths.
     */
    private Context context;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; every store
     * call goes through it.
     */
    private IInAppBillingService billingService;

    /**
     * The two product ids treated as premium by isValidPurchase and restorePurchases. purchase
     * picks the sale id only when isSeasonPayment is true, and loadPrice queries the price of the
     * full id only.
     */
    private String fullSkuId = "offline_map_access1900";
    private String saleSkuId = "offline_map_access_sale";

    /**
     * When true, pressing OK on the error or already-premium dialog finishes the hosting Activity.
     */
    private boolean finishOnDismiss = false;

    /**
     * Optional; every call on it is guarded by a null check, so leaving it unset only skips the UI
     * updates.
     */
    private RouteListener listener;

    public void setListener(RouteListener listener) {
        this.listener = listener;
    }

    public BillingHelper(Context context, boolean finishOnDismiss) {
        this.context = context;
        this.finishOnDismiss = finishOnDismiss;

        // The explicit package is needed because Android 5.0 and later refuse to bind with an
        // implicit intent, and BIND_AUTO_CREATE starts the service if it is not running. The bind
        // is asynchronous, so billingService is still null when the constructor returns.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must receive the same serviceConnection instance that the constructor passed to bindService.
     */
    public void unbindBilling() {
        context.unbindService(serviceConnection);
    }

    public void purchase(boolean isSeasonPayment, int amount) {
        // Premium users get the dialog instead of a second purchase; isSeasonPayment picks the
        // product and amount is passed on unchanged.
        if (Prefs.isPremium()) {
            showAlreadyPremiumDialog();
        } else {
            launchPurchaseFlow(isSeasonPayment, amount);
        }
    }

    private void launchPurchaseFlow(boolean isSeasonPayment, final int amount) {
        // Runs the store calls off the main thread and returns one of three local codes for
        // onPostExecute to turn into UI.
        new AsyncTask<Void, Void, Integer>() {
            // Local outcome codes, separate from the store's own response codes.
            private int resultFailed = 0;
            private int resultSuccess = 1;
            private int resultAlreadyOwned = 2;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    String mSku = isSeasonPayment ? saleSkuId : fullSkuId;
                    String bas64EncodedPublicKey = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
                    // getBuyIntent is called with API version 3 and type inapp; the fifth argument
                    // is the developer payload, which the store echoes back with the purchase. If
                    // billingService is still null this throws NullPointerException, which the
                    // general catch turns into resultFailed.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(),
                            mSku, "inapp", bas64EncodedPublicKey);
                    // Store code 0 means the buy intent was created and 7 means the user already
                    // owns the product; any other code is a failure.
                    int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

                    if (responseCode == 0) {
                        // Opens the store's buy screen, whose result reaches the Activity under
                        // request code 1001 for onPurchaseResult to process. Success here only
                        // means the screen was launched, not that anything was bought.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        ((Activity)context).startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                        return resultSuccess;

                    } else if (responseCode == 7) {
                        // Handled like an existing premium state: onPostExecute shows the
                        // already-premium dialog.
                        return resultAlreadyOwned;
                    } else {
                        return resultFailed;
                    }

                } catch (RemoteException e) {
                    Log.d(TAG, "RemoteException");
                    return resultFailed;

                } catch (IntentSender.SendIntentException e) {
                    Log.d(TAG, "SendIntentException");
                    return resultFailed;
                }
                catch (Exception ex) {
                    return resultFailed;
                }
            }


            @Override
            protected void onPostExecute(Integer result) {
                // Runs on the main thread, so the dialogs are shown from here; result is unboxed
                // to compare with the int codes.
                if (result == resultSuccess) {
                    Log.d(TAG, "Billing is success");
                } else if (result == resultFailed) {
                    showBillingError("Invalid buy");
                } else  {
                    // Only resultAlreadyOwned reaches this branch.
                    showAlreadyPremiumDialog();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{(Void) null});
    }

    public void onPurchaseResult(int resultCode, Intent data) {
        // Only a RESULT_OK response whose purchase JSON names one of the two product ids counts as
        // success.
        boolean result = isValidPurchase(resultCode, data);
        if (result) {
            // Premium is stored before the listener is notified, so listener code that reads Prefs
            // already sees it.
            Prefs.setPremium(1);
            // The listener is called in this order: close the buy screen, hide ads, hide promos,
            // then onStart followed by onStop.
            if (listener != null) {
                listener.closeBuyScreen();
                listener.hideAds();
                listener.hidePromos();
                listener.onStart();
                listener.onStop();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.full_version_thanks));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Not cancelable, so the thank-you message closes only through OK, whose handler does
            // nothing further and never finishes the Activity.
            builder.setCancelable(false);
            builder.show();
        } else  {
            showBillingError("data is not valid");
        }
    }

    /**
     * Example: RESULT_OK with INAPP_PURCHASE_DATA {"productId":"offline_map_access_sale"} gives
     * true. A missing extra, a cancelled result, unparsable JSON or any other productId gives
     * false.
     */
    private boolean isValidPurchase(int resultCode, Intent data) {
        boolean result = false;
        if (data != null && resultCode == Activity.RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (purchaseData != null) {
                LogUtils.debug(TAG, "purchaseData: " + purchaseData);
                try {
                    JSONObject resultJson = new JSONObject(purchaseData);
                    // getString throws JSONException when productId is absent, which lands in the
                    // catch and leaves result false.
                    String resultSku = resultJson.getString("productId");
                    if (resultSku != null) {
                        if (resultSku.equals(fullSkuId) || resultSku.equals(saleSkuId)) {
                            result = true;
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.debug(TAG, "JSONException: " + e.getLocalizedMessage());
                }
            }
        }
        return result;
    }

    private void showBillingError(String error) {
        // The analytics event carries the error text as key and the app id as value, e.g.
        // {"Invalid buy": appId}.
        Settings sett = new Settings();
        Map<String, String> params = new HashMap<>();
        params.put(error, sett.getAppId(context));

        FlurryUtil.logEvent("billing error", params);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Billing error: " + error);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnDismiss) {
                    ((Activity)context).finish();
                }
            }
        });
        // Not cancelable, so the finishOnDismiss handling always runs through OK.
        builder.setCancelable(false);
        builder.show();
    }

    private void showAlreadyPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.you_already_premium));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnDismiss) {
                    ((Activity)context).finish();
                }
            }
        });
        // Left cancelable, so closing it with Back or an outside touch skips onClick and does not
        // finish the Activity even when finishOnDismiss is true.
        builder.show();
    }

    /**
     * Waits one second on the calling thread's Looper, then restores without a dialog. If the
     * service has not connected by then, restorePurchases does nothing. new Handler() needs a
     * Looper on the calling thread.
     */
    public void restorePurchasesDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restorePurchases(null);
            }
        }, 1000);
    }

    /**
     * The dialog, if given and still showing, is dismissed only when a premium product is found.
     */
    public void restorePurchases(final AlertDialog dialog) {
        try {
            // With no bound service nothing happens, and the premium flag is left unchanged.
            if (billingService != null) {
                // Refreshes the stored price first, as a separate synchronous store call on this
                // same thread.
                loadPrice();
                // A null continuation token asks for the first page of owned inapp items.
                Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);

                // A failing store response returns early and keeps whatever premium value was
                // stored before.
                if (ownedItems.getInt("RESPONSE_CODE") != 0) {
                    return;
                }
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                if (purchaseDataList == null) {
                    Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                    return;
                }

                if (ownedSkus == null) {
                    Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                    return;
                }
                // The two lists are parallel, with index i in each describing the same purchase,
                // and the loop stops at the first premium product. Example: owned skus ["other",
                // "offline_map_access1900"] sets premium at i = 1 and returns.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String s = ownedSkus.get(i);
                    if (s == null) continue;
                    if (s.equals(fullSkuId) || s.equals(saleSkuId)) {
                        Prefs.setPremium(1);
                        Log.d(TAG, "User is premium");
                        if(listener != null) {
                            listener.hideAds();
                            listener.hidePromos();
                        }
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        return;
                    }
                }
                // Reached only when the query succeeded and no owned item matched, so premium is
                // revoked locally.
                Prefs.setPremium(0);
            }
        } catch (RemoteException e) {
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queries details for the full product only and stores its price string via Prefs.savePrice.
     * Nothing is stored when the response code is nonzero or DETAILS_LIST is missing.
     */
    private void loadPrice() {
        if (billingService != null) {
            ArrayList<String> skuList = new ArrayList<String>() ;
            skuList.add(fullSkuId);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            try {
                Bundle skuDetails = billingService.getSkuDetails(3,
                        context.getPackageName(), "inapp", querySkus);
                LogUtils.debug(TAG, "bundle: " +  skuDetails);

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");

                    if (responseList != null) {
                        for (String thisResponse : responseList) {
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                if (sku.equals(fullSkuId)) {
                                    Prefs.savePrice(price);
                                }
                            } catch (Exception ex) {
                                LogUtils.debug(TAG, "Exception: " + ex.getMessage());
                                Prefs.savePrice("");
                            }
                        }
                    }
                }
            } catch (RemoteException e) {
                Prefs.savePrice("");
            }
        }
    }

    /**
     * A public field, so that bindService and unbindService receive the same instance; its
     * callbacks arrive on the main thread.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
}
