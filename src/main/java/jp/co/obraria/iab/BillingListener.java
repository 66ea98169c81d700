/*
 * Defines the callbacks that PurchaseManager and its result listeners call on every registered
 * listener for purchase, consume and recovery outcomes.
 */
package jp.co.obraria.iab;

public interface BillingListener {
    void OnPurchaseSucceed(Purchase purchase, String callback);

    void OnPurchaseFailed(String sku);

    void OnConsumeSucceed(Purchase purchase);

    void OnConsumeFailed(Purchase purchase);

    void OnRecoverySucceedWithItems(Purchase purchase, String callback);

    void OnRecoverySucceedWithNothing();

    void OnRecoveryFailed();
}
