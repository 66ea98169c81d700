/*
 * Runs on a worker thread and consumes each purchase in list order through IabHelper.consume,
 * posting each outcome to the listener through the handler's thread. A failure on one purchase
 * does not stop the rest. When the loop ends, it clears the helper's async-in-progress flag.
 */
package jp.co.obraria.iab;

import android.os.Handler;

import java.util.List;

/**
 * Consumes each purchase by its token off the main thread, then answers each result through the
 * handler.
 */
final class ConsumeTask implements Runnable {
    final IabHelper helper;
    /**
     * A raw list; each element is cast to Purchase.
     */
    final List purchases;
    final ConsumeFinishedListener listener;
    final Handler handler;

    ConsumeTask(IabHelper helper, List purchases, ConsumeFinishedListener listener, Handler handler) {
        this.helper = helper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        for (Object item : purchases) {
            final Purchase purchase = (Purchase) item;
            IabResult consumed;
            try {
                helper.consume(purchase);
                consumed = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.sku);
            } catch (IabException e) {
                // A store refusal or missing token keeps the helper's own code and message.
                consumed = e.result;
            } catch (Exception e) {
                // Any other failure, including RemoteException, is reported with the
                // remote-exception code.
                consumed = new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
            }
            // Copied to a final local so the posted Runnable can capture it.
            final IabResult result = consumed;
            handler.post(new Runnable() {
                public void run() {
                    listener.onConsumeFinished(purchase, result);
                }
            });
        }
        // Called once all posts are queued, so the flag can clear before the listener has heard
        // every result.
        helper.flagEndAsync();
    }
}
