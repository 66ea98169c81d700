/*
 * Turns the helper's purchase outcome for one sku into BillingListener calls. Success goes to
 * every listener with purchaseFinishedCallback; anything else goes to notifyPurchaseFailed with
 * the sku captured at launch.
 */
package jp.co.obraria.iab;

final class PurchaseResultListener implements PurchaseFinishedListener {
    final String sku;
    final PurchaseManager outer;

    PurchaseResultListener(PurchaseManager purchaseManager, String sku) {
        this.outer = purchaseManager;
        this.sku = sku;
    }

    @Override
    public final void onPurchaseFinished(IabResult iabResult, Purchase purchase) {
        // Success needs a result that isn't a failure, purchaseState 0, a live helper and at least
        // one listener. With no listeners the else branch runs, but it loops over an empty list,
        // so nobody is called.
        boolean succeed = !iabResult.isFailure() && purchase.purchaseState == 0 && this.outer.listeners != null && this.outer.helper != null && this.outer.listeners.size() != 0;
        if(succeed) {
            for(int i = 0; i < this.outer.listeners.size(); ++i) {
                ((BillingListener)this.outer.listeners.get(i)).OnPurchaseSucceed(purchase, PurchaseManager.purchaseFinishedCallback);
            }
        } else {
            this.outer.notifyPurchaseFailed(this.sku);
        }

    }
}
