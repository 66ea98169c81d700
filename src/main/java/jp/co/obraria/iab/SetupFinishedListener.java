package jp.co.obraria.iab;

/**
 * Told once billing setup ends, successfully or not.
 */
interface SetupFinishedListener {
    /**
     * Called from onServiceConnected; never called if the helper was disposed before the service
     * bound.
     */
    void onSetupFinished(IabResult result);
}
