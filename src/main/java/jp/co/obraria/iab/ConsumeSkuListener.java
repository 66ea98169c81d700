/*
 * Receives the inventory query started by PurchaseManager.consumeItem and looks up the owned
 * purchase for its sku. It then starts a background ConsumeTask on the helper for that one
 * purchase, and the outcome goes to a ConsumeResultListener.
 */
package jp.co.obraria.iab;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

final class ConsumeSkuListener implements InventoryListener {
    final String sku;
    final PurchaseManager outer;

    ConsumeSkuListener(PurchaseManager purchaseManager, String sku) {
        this.outer = purchaseManager;
        this.sku = sku;
    }

    @Override
    public final void onInventoryQueried(IabResult iabResult, Inventory inventory) {
        // If the query failed, the helper was disposed or no listener is registered, nothing
        // happens and no listener is told anything.
        boolean succeed = !iabResult.isFailure() && this.outer.helper != null && this.outer.listeners != null && this.outer.listeners.size() != 0;
        if(succeed) {
            try {
                IabHelper iabHelper = this.outer.helper;
                String sku = this.sku;
                // The purchases map is keyed by sku. An sku that isn't owned yields null, and that
                // null is what goes into the list.
                Purchase purchase = (Purchase)inventory.purchases.get(sku);
                ConsumeFinishedListener listener = new ConsumeResultListener(this);
                iabHelper.checkNotDisposed();
                iabHelper.checkSetupDone("consume");
                List purchases = new ArrayList();
                purchases.add(purchase);
                // new Handler() binds to the Looper of the thread delivering this callback, so
                // that thread must have one.
                Handler handler = new Handler();
                // Marks the helper busy before the worker thread starts.
                iabHelper.flagStartAsync("consume");
                new Thread(new ConsumeTask(iabHelper, purchases, listener, handler)).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
