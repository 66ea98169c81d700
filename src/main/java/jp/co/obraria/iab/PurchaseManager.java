/*
 * Acts as a singleton front end for in-app billing. setup binds the billing service through an
 * IabHelper, and setupDone becomes true once PurchaseSetupListener sees a successful result. Later
 * calls launch a purchase flow, consume an item, restore purchases or read a price. Most results
 * arrive asynchronously through listener objects that read this instance's helper and listeners
 * fields and call every registered BillingListener. The hosting Activity must pass its activity
 * results to handleActivityResult so the helper can finish a purchase, and dispose drops the
 * helper and clears the singleton.
 */
package jp.co.obraria.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseManager {
    private String publicKey;
    /**
     * This field is static and is set from the iab_RC_REQUEST string resource in setup. It stays 0
     * if that lookup or parse fails on the first setup.
     */
    private static int requestCode;
    private String developerPayload;
    /**
     * Holds the registered BillingListeners, which the listener classes read directly and call in
     * insertion order. Duplicates are kept, so a listener added twice is called twice.
     */
    ArrayList listeners;
    IabHelper helper;
    /**
     * Only PurchaseSetupListener sets this to true, and only on a successful setup result.
     */
    boolean setupDone;
    private Context context;
    private static PurchaseManager instance;

    /**
     * Passed as the callback argument to OnPurchaseSucceed and OnRecoverySucceedWithItems. It is
     * public and mutable, so changing it changes what later notifications carry.
     */
    public static String purchaseFinishedCallback = "onIabPurchaseFinished()";

    private PurchaseManager() {
        this.setupDone = false;
        this.listeners = new ArrayList();
    }

    /**
     * Creates the instance lazily; synchronized so concurrent first calls build only one.
     */
    public static synchronized PurchaseManager getInstance() {
        if (PurchaseManager.instance == null) {
            PurchaseManager.instance = new PurchaseManager();
        }

        return PurchaseManager.instance;
    }

    final void notifyPurchaseFailed(String sku) {
        for(int i = 0; i < this.listeners.size(); ++i) {
            ((BillingListener)this.listeners.get(i)).OnPurchaseFailed(sku);
        }

    }

    /**
     * Before setup completes, listeners get OnPurchaseFailed at once and no flow starts. Otherwise
     * it asks the billing service for a buy intent and starts it for a result under the stored
     * request code. The outcome arrives later through handleActivityResult and the
     * PurchaseResultListener stored on the helper.
     */
    public final void launchPurchaseFlow(Activity activity, String sku, String payload) {
        this.developerPayload = payload;
        if(!this.setupDone) {
            this.notifyPurchaseFailed(sku);
        } else {
            try {
                IabHelper iabHelper = this.helper;
                int requestCode = PurchaseManager.requestCode;
                PurchaseFinishedListener listener = new PurchaseResultListener(this, sku);
                iabHelper.checkNotDisposed();
                iabHelper.checkSetupDone("launchPurchaseFlow");
                // Marks the helper busy. Each branch below that hands the listener an IabResult
                // calls flagEndAsync first, so a later operation can start.
                iabHelper.flagStartAsync("launchPurchaseFlow");
                if("inapp".equals("subs") && !iabHelper.subscriptionsSupported) {
                    IabResult result = new IabResult(-1009, "Subscriptions are not available.");
                    iabHelper.flagEndAsync();
                    listener.onPurchaseFinished(result, null);
                } else {
                    try {
                        String constructingMessage = "Constructing buy intent for " + sku + ", item type: inapp";
                        iabHelper.logDebug();
                        // 3 is the billing API version
                        Bundle buyIntentBundle = iabHelper.service.getBuyIntent(3, iabHelper.context.getPackageName(), sku, "inapp", payload);
                        int response = iabHelper.getResponseCodeFromBundle(buyIntentBundle);
                        // A nonzero response code means no buy intent was issued, so the listener
                        // receives that code with a null purchase.
                        if(response != 0) {
                            iabHelper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
                            iabHelper.flagEndAsync();
                            listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                        } else {
                            PendingIntent buyIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                            String launchingMessage = "Launching buy intent for " + sku + ". Request code: " + requestCode;
                            iabHelper.logDebug();
                            // Stored on the helper before the intent starts, for use when the
                            // activity result comes back.
                            iabHelper.purchaseRequestCode = requestCode;
                            iabHelper.purchaseListener = listener;
                            iabHelper.purchasingItemType = "inapp";
                            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                        }
                    } catch (IntentSender.SendIntentException e) {
                        iabHelper.logError("SendIntentException while launching purchase flow for sku " + sku);
                        e.printStackTrace();
                        iabHelper.flagEndAsync();
                        listener.onPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
                    } catch (RemoteException e) {
                        iabHelper.logError("RemoteException while launching purchase flow for sku " + sku);
                        e.printStackTrace();
                        iabHelper.flagEndAsync();
                        listener.onPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
                    }
                }
            } catch (Exception e) {
                try {
                    if(this.helper != null) {
                        this.helper.dispose();
                    }
                } catch (IabException disposeError) {
                    disposeError.printStackTrace();
                } finally {
                    this.notifyPurchaseFailed(sku);
                }
            }
        }

    }

    /**
     * Reads the public key and request code from string resources found by name at runtime, builds
     * a new IabHelper and binds to the billing service. setupDone changes only later, when the
     * listener given to the service connection is called.
     */
    public final synchronized void setup(Context context) {
        // Keeping the application context means the helper never holds on to an Activity.
        this.context = context.getApplicationContext();

        try {
            Resources resources = context.getResources();
            this.publicKey = context.getString(resources.getIdentifier("iab_base64EncodedPublicKey", "string", context.getPackageName()));
            PurchaseManager.requestCode = Integer.parseInt(context.getString(resources.getIdentifier("iab_RC_REQUEST", "string", context.getPackageName())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.helper = new IabHelper(this.context, this.publicKey);
        IabHelper iabHelper = this.helper;
        SetupFinishedListener listener = new PurchaseSetupListener(this);
        iabHelper.checkNotDisposed();
        if(iabHelper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        iabHelper.logDebug();
        iabHelper.serviceConnection = new BillingServiceConnection(iabHelper, listener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If no service answers the bind intent, the listener is called right away with the
        // unavailable result instead of binding.
        List<ResolveInfo> services = iabHelper.context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if(services != null && !services.isEmpty()) {
            iabHelper.context.bindService(serviceIntent, iabHelper.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Consuming takes two asynchronous steps: an inventory query, then ConsumeSkuListener consumes
     * the matching purchase. Without a helper, or if the query call throws, no listener is told
     * anything.
     */
    public final synchronized void consumeItem(String sku) {
        if(this.helper != null) {
            try {
                this.helper.queryInventoryAsync(new ConsumeSkuListener(this, sku));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public final void addListener(BillingListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns false when there is no helper. Otherwise the helper always processes the result
     * first. For example, resultCode 0 with the stored request code returns false even when the
     * helper handled it, while resultCode -1 returns whatever the helper returned.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.helper == null?false:this.helper.handleActivityResult(requestCode, resultCode, data) && (resultCode != 0 || requestCode != PurchaseManager.requestCode);
    }

    /**
     * Makes a blocking remote call for one inapp sku and returns a map with price and
     * currency_code. The map is empty when the response code is nonzero or no entry matches. It
     * uses helper.service directly, so setup must already have bound the service.
     */
    public final Map getPriceInfo(String sku) throws RemoteException, JSONException {
        IabHelper iabHelper = this.helper;
        Map priceInfo = new HashMap();
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(sku);
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = iabHelper.service.getSkuDetails(3, iabHelper.context.getPackageName(), "inapp", query);
        if(skuDetails.getInt("RESPONSE_CODE") == 0) {
            // Entries for other skus are skipped, and if several entries match, the last one wins.
            for(String detailJson : skuDetails.getStringArrayList("DETAILS_LIST")) {
                JSONObject object = new JSONObject(detailJson);
                String price = object.getString("price");
                if(object.getString("productId").equals(sku)) {
                    priceInfo.put("price", price);
                    priceInfo.put("currency_code", object.getString("price_currency_code"));
                }
            }
        }
        return priceInfo;
    }

    public final boolean isSetupDone() {
        return this.setupDone;
    }

    /**
     * Errors from the helper's dispose are printed and teardown continues. Clearing instance makes
     * the next getInstance build a fresh object with no listeners and setupDone false.
     */
    public final void dispose() {
        if(this.helper != null) {
            try {
                this.helper.dispose();
            } catch (IabException e) {
                e.printStackTrace();
            }
        }

        this.helper = null;
        this.context = null;
        PurchaseManager.instance = null;
    }

    /**
     * Queries the inventory, and RecoveryListener reports the outcome; without a helper nothing is
     * reported.
     */
    public final void restorePurchases() {
        if(this.helper != null) {
            try {
                this.helper.queryInventoryAsync(new RecoveryListener(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
