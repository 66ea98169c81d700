package jp.co.obraria.iab;

/**
 * Told the outcome of a purchase flow; purchase is null unless it succeeded.
 */
interface PurchaseFinishedListener {
    /**
     * Called once per handled activity result, on the thread that delivered that result.
     */
    void onPurchaseFinished(IabResult result, Purchase purchase);
}
