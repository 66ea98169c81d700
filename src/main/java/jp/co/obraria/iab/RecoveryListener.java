/*
 * Turns the inventory query from restorePurchases into one of three notifications sent to every
 * registered listener: items found, nothing owned, or failure.
 */
package jp.co.obraria.iab;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class RecoveryListener implements InventoryListener {
    final PurchaseManager outer;

    RecoveryListener(PurchaseManager purchaseManager) {
        this.outer = purchaseManager;
    }

    @Override
    public final void onInventoryQueried(IabResult iabResult, Inventory inventory) {
        // A failed query, a disposed helper or an empty listener list all lead to the failure
        // branch. With no listeners that branch calls nobody.
        boolean succeed = !iabResult.isFailure() && this.outer.helper != null && this.outer.listeners != null && this.outer.listeners.size() != 0;
        if(succeed) {
            // The copy follows the HashMap's iteration order, so which purchase counts as first is
            // not fixed by sku or purchase time.
            List purchases = new ArrayList(inventory.purchases.values());
            if(purchases.size() > 0) {
                Iterator iterator = purchases.iterator();
                // Only the first owned purchase is reported
                if(iterator.hasNext()) {
                    Purchase purchase = (Purchase)iterator.next();

                    // Every listener receives the same purchase along with the shared callback
                    // string.
                    for(int i = 0; i < this.outer.listeners.size(); ++i) {
                        ((BillingListener)this.outer.listeners.get(i)).OnRecoverySucceedWithItems(purchase, PurchaseManager.purchaseFinishedCallback);
                    }
                }
            } else {
                for(int i = 0; i < this.outer.listeners.size(); ++i) {
                    ((BillingListener)this.outer.listeners.get(i)).OnRecoverySucceedWithNothing();
                }
            }
        } else {
            for(int i = 0; i < this.outer.listeners.size(); ++i) {
                ((BillingListener)this.outer.listeners.get(i)).OnRecoveryFailed();
            }
        }

    }
}
