/*
 * Passes the end of a consume call to every BillingListener registered on the PurchaseManager,
 * reached through the ConsumeSkuListener that created it, calling the succeed or failed method
 * once per listener.
 */
package jp.co.obraria.iab;

final class ConsumeResultListener implements ConsumeFinishedListener {
    final ConsumeSkuListener outer;

    ConsumeResultListener(ConsumeSkuListener consumeSkuListener) {
        this.outer = consumeSkuListener;
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, IabResult iabResult) {
        // A null result counts as failure, so listeners then get OnConsumeFailed with the
        // purchase.
        boolean succeed = iabResult != null && iabResult.isSuccess();

        for(int i = 0; i < this.outer.outer.listeners.size(); ++i) {
            if(succeed) {
                ((BillingListener)this.outer.outer.listeners.get(i)).OnConsumeSucceed(purchase);
            } else {
                ((BillingListener)this.outer.outer.listeners.get(i)).OnConsumeFailed(purchase);
            }
        }
    }
}
