/*
 * Marks the PurchaseManager as set up when the result is a success and the helper still exists, so
 * a result arriving after dispose is ignored.
 */
package jp.co.obraria.iab;

final class PurchaseSetupListener implements SetupFinishedListener {
    final PurchaseManager outer;

    PurchaseSetupListener(PurchaseManager purchaseManager) {
        outer = purchaseManager;
    }

    @Override
    public final void onSetupFinished(IabResult iabResult) {
        if(iabResult.isSuccess() && this.outer.helper != null) {
            this.outer.setupDone = true;
        }

    }
}
