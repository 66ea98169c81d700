/*
 * Wraps the store's billing service for in-app items. BillingServiceConnection completes setup by
 * filling service and setupDone. Inventory queries run on a worker thread and answer on the
 * caller's Looper. Purchase results arrive through handleActivityResult, and consume is a blocking
 * call that ConsumeTask makes. Only one async operation may run at a time, tracked by
 * flagStartAsync and flagEndAsync. Purchases whose signature fails are left out of the inventory
 * and reported as verification failures. dispose() unbinds, and afterwards queries, consumes and
 * matching activity results throw.
 */
package jp.co.obraria.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the store's billing service (API version 3) for PurchaseManager. A purchase counts only
 * when the store's signature over its data verifies against the app's public key.
 */
final class IabHelper {
    /**
     * Store codes are 0 and up, while the helper's own codes sit below -1000, so getResponseDesc
     * can tell the two tables apart.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Each entry is "code:text", and getResponseDesc matches on that prefix.
     */
    private static final String[] STORE_RESPONSES = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    private static final String[] HELPER_RESPONSES = ("0:OK/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/"
            + "-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
            + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

    private static final String TAG = "IabHelper";

    /**
     * Holds the application context, so an activity is not kept alive through it; dispose() clears
     * it.
     */
    Context context;
    /**
     * Set by BillingServiceConnection on bind, and cleared on disconnect or by dispose().
     */
    IInAppBillingService service;
    BillingServiceConnection serviceConnection;
    boolean setupDone = false;
    boolean subscriptionsSupported = false;
    boolean disposed = false;
    /**
     * Changed only through the synchronized flag methods, which allow at most one async operation
     * at a time.
     */
    boolean asyncInProgress = false;
    private String asyncOperation = "";
    /**
     * Base64 of an X.509 RSA public key; an empty or null key makes every verification fail.
     */
    private final String publicKey;

    /**
     * Read by handleActivityResult: results with another request code are ignored, and a new
     * Purchase takes purchasingItemType as its item type.
     */
    int purchaseRequestCode;
    PurchaseFinishedListener purchaseListener;
    String purchasingItemType;

    IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    static String getResponseDesc(int code) {
        // Codes above -1000 look up the store table: 7 gives "7:Item Already Owned" and -1005
        // gives "-1005:User cancelled". A code in neither table, such as 42, gives "42:Unknown".
        String[] table = code > -1000 ? STORE_RESPONSES : HELPER_RESPONSES;
        for (String entry : table) {
            if (entry.startsWith(code + ":")) {
                return entry;
            }
        }
        return code + ":Unknown";
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Logs and throws for any operation that needs the service before setup has succeeded.
     */
    void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws rather than waits when another operation is running. flagEndAsync must run on every
     * path that follows, or every later operation fails here.
     */
    synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * Its callers build their debug message but hand none on, so there is nothing to write.
     */
    void logDebug() {
    }

    void logError(String message) {
        Log.e(TAG, "In-app billing error: " + message);
    }

    /**
     * RESPONSE_CODE of a store answer; the store leaves it out when it is OK.
     */
    int getResponseCodeFromBundle(Bundle bundle) {
        // bundle.get returns the raw value, so both Integer and Long answers are accepted.
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            // A Long is narrowed to int, keeping its low 32 bits.
            return (int) ((Long) code).longValue();
        }
        logError("Unexpected type for bundle response code: " + code.getClass().getName());
        // Any other type is treated as a malformed answer and throws an unchecked exception.
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * Reads the owned purchases off the main thread and answers on it.
     */
    void queryInventoryAsync(final InventoryListener listener) {
        // The Handler binds to the calling thread's Looper, so that thread must have one, and the
        // listener is called back on it.
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Throws if another async operation is running; the worker clears the flag before posting
        // its result.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult queried;
                try {
                    queried = queryPurchases(inventory, "inapp");
                } catch (RemoteException e) {
                    queried = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    queried = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult result = queried;
                // The flag is cleared before posting, so the listener may start another async
                // operation from its callback.
                flagEndAsync();
                // After dispose() the result is dropped, and the listener never hears it.
                if (!disposed) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onInventoryQueried(result, inventory);
                        }
                    });
                }
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            // 3 is the API version, and a null continueToken asks for the first page.
            Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A page lacking any of the three lists ends the query with BAD_RESPONSE, even if
            // earlier pages already filled the inventory.
            if (skus == null || purchases == null || signatures == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            // Entries at the same index in the three lists belong together, and the loop runs over
            // the data list.
            for (int i = 0; i < purchases.size(); ++i) {
                if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(itemType, purchases.get(i), signatures.get(i));
                    // Purchases are keyed by sku, so a later purchase of the same sku replaces an
                    // earlier one.
                    inventory.purchases.put(purchase.sku, purchase);
                } else {
                    logError("Purchase signature verification FAILED for sku " + skus.get(i));
                    // A bad signature skips only that purchase; the loop and later pages go on,
                    // and the failure is reported once at the end.
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        // A verification failure overrides success, even though the verified purchases are already
        // in the inventory.
        if (verificationFailed) {
            return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (querying owned items).");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Answers purchaseListener with the store's reply to the buy intent; false when the request
     * code is not the purchase's.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests are left to the caller.
        if (requestCode != purchaseRequestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The purchase flow is over whatever the outcome, so the async flag is cleared before any
        // answer is sent.
        flagEndAsync();
        PurchaseFinishedListener listener = purchaseListener;
        if (listener == null) {
            return true;
        }
        if (data == null) {
            logError("Null data in IAB activity result.");
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Missing extras count as an empty bundle, which reads as OK.
        int response = getResponseCodeFromBundle(data.getExtras() == null ? new Bundle() : data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // RESULT_OK with a store OK goes on to parse and verify. RESULT_OK with a store error
        // passes that code on, so RESPONSE_CODE 7 gives "7:Item Already Owned". RESULT_CANCELED
        // becomes USER_CANCELLED whatever the store sent. Any other result code becomes
        // UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                logError("BUG: either purchaseData or dataSignature is null.");
                listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // The Purchase is built before verifying, so a failed verification can still name
                // its sku.
                purchase = new Purchase(purchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, signature)) {
                logError("Purchase signature verification FAILED for sku " + purchase.sku);
                // The unverified purchase is still handed over, together with the failure result.
                listener.onPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.sku), purchase);
                return true;
            }
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(response));
            listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Consumes one owned purchase by its token.
     */
    void consume(Purchase purchase) throws IabException, RemoteException {
        checkNotDisposed();
        checkSetupDone("consume");
        // Checked before any remote call: a null purchase or an empty token throws MISSING_TOKEN.
        if (purchase == null || TextUtils.isEmpty(purchase.token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
                    + (purchase == null ? null : purchase.sku));
        }
        // A blocking remote call, which ConsumeTask makes from its worker thread.
        int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error consuming sku " + purchase.sku);
        }
    }

    /**
     * True only when signature is the store's SHA1withRSA signature of data under the app's public
     * key (X.509, in base64).
     */
    boolean verifyPurchase(String data, String signature) {
        // Any empty input fails verification without attempting it.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed afresh on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string as received, so the
            // string must not be rebuilt from parsed fields.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Purchase could not be verified: " + e);
            return false;
        }
    }

    /**
     * Unbinds from the store; the helper can't be used afterwards.
     */
    void dispose() throws IabException {
        // The context and connection are saved before their fields are cleared, because unbinding
        // still needs them.
        Context boundContext = context;
        BillingServiceConnection connection = serviceConnection;
        setupDone = false;
        // Set before unbinding, so a bind callback that arrives now sees disposed and returns.
        disposed = true;
        context = null;
        serviceConnection = null;
        service = null;
        purchaseListener = null;
        // There is nothing to unbind if no connection was recorded. A second dispose() finds
        // context null and does nothing.
        if (connection != null && boundContext != null) {
            try {
                boundContext.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // unbindService throws IllegalArgumentException when the service is not bound. The
                // helper is already marked disposed when this IabException is thrown.
                throw new IabException(IABHELPER_UNKNOWN_ERROR, "Billing service was not bound: " + e.getMessage());
            }
        }
    }
}
