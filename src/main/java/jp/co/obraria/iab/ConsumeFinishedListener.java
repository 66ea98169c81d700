package jp.co.obraria.iab;

/**
 * Told the outcome of consuming one purchase.
 */
interface ConsumeFinishedListener {
    /**
     * Called through the task's handler once per purchase, with OK or the error that stopped that
     * purchase.
     */
    void onConsumeFinished(Purchase purchase, IabResult result);
}
