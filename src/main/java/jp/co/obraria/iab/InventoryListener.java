package jp.co.obraria.iab;

/**
 * Told the owned purchases, on the main thread, once an inventory query ends.
 */
interface InventoryListener {
    /**
     * result can be a failure while inventory still holds the verified purchases that were read.
     */
    void onInventoryQueried(IabResult result, Inventory inventory);
}
