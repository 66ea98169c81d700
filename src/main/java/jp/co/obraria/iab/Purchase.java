/*
 * Parses one purchase JSON from the store into fields, keeping the original JSON and the signature
 * so the signature can be checked against the exact text.
 */
package jp.co.obraria.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store describes it (INAPP_PURCHASE_DATA), with its item type and the
 * store's signature over that data.
 */
public final class Purchase {
    final String itemType;
    final String orderId;
    final String sku;
    final long purchaseTime;
    final int purchaseState;
    final String developerPayload;
    final String token;
    final String originalJson;
    final String signature;

    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Only malformed JSON throws. The opt getters give "" or 0 for missing keys, so a purchase
        // without purchaseToken gets an empty token, which consume() rejects.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.orderId = o.optString("orderId");
        // productId becomes sku, the key the inventory uses.
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        this.token = o.optString("purchaseToken");
        this.signature = signature;
    }
}
