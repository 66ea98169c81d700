/*
 * Stand-in for the store's billing service (Google Play's, API version 3), which can't run here.
 * It keeps a catalogue and the owned purchases (none unless a test's own call adds one), consumes
 * by token, and answers every buy unpaid. install() is the host's part: it registers the service
 * with Robolectric's package manager and service binding, so that PurchaseManager.setup binds it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Billing service for API version 3 that runs in the test's own process. install registers it with
 * Robolectric so that binding to the bind action yields this object. The catalogue and owned maps,
 * guarded by the object's lock, answer the interface calls. A token from addOwned is listed by
 * getPurchases until consumePurchase removes it.
 */
public final class Store extends IInAppBillingService.Stub {
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String STORE_PACKAGE = "com.android.vending";
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Application application;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by token: the purchase data and the signature the store gave it. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private int nextOrder = 1;

    private Store(final Application application) {
        this.application = application;
    }

    /** Registers a new store for the application's billing bind intent, and returns it. */
    public static Store install(final Application application) {
        final Store store = new Store(application);
        final ComponentName component = new ComponentName(STORE_PACKAGE, STORE_PACKAGE + ".billing.InAppBillingService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND_ACTION));
        final Intent bind = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, component, store);
        return store;
    }

    /** Puts a product in the catalogue. */
    public synchronized void addProduct(final String sku, final String price, final String currencyCode) {
        try {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", price).put("price_currency_code", currencyCode));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds an owned purchase of sku with the given signature; returns its token. */
    public synchronized String addOwned(final String sku, final String signature) {
        final String token = "token-" + sku + "-" + nextOrder;
        try {
            final String data = new JSONObject().put("orderId", "order-" + nextOrder++)
                    .put("packageName", application.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", "").put("purchaseToken", token).toString();
            owned.put(token, new String[] {sku, data, signature});
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return token;
    }

    /** The tokens of the owned purchases. */
    public synchronized ArrayList<String> ownedTokens() {
        return new ArrayList<String>(owned.keySet());
    }

    /** The buy screen that the buyer's last buy intent opened closes, unpaid. */
    public static void answerBuyUnpaid(final Activity buyer) {
        final ShadowActivity.IntentSenderRequest request = shadowOf(buyer).getLastIntentSenderRequest();
        final Intent answer = new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        shadowOf(buyer).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, answer);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Google Play also answers OK for "subs" where subscriptions are supported, but this stub
        // accepts only "inapp" at version 3.
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku).toString());
            }
        }
        final Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        final Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        final Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(STORE_PACKAGE)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        final ArrayList<String> skus = new ArrayList<String>();
        final ArrayList<String> data = new ArrayList<String>();
        final ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        final Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
