/*
 * Finishes billing setup once the store's billing service binds. It stores the service in the
 * helper, asks whether in-app items and then subscriptions are supported, marks setup done, and
 * reports the outcome to the setup listener. The listener hears one result per connection, unless
 * the helper was already disposed, in which case nothing is reported.
 */
package jp.co.obraria.iab;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Takes the store's billing service once it is bound, checks that it serves in-app items, and
 * tells the setup listener.
 */
final class BillingServiceConnection implements ServiceConnection {
    final IabHelper helper;
    final SetupFinishedListener listener;

    BillingServiceConnection(IabHelper helper, SetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A helper disposed before the bind completed is left untouched, and the listener is not
        // called.
        if (helper.disposed) {
            return;
        }
        helper.service = IInAppBillingService.Stub.asInterface(binder);
        String packageName = helper.context.getPackageName();
        try {
            // 3 is the billing API version. If the in-app check fails, setup ends with setupDone
            // still false.
            int response = helper.service.isBillingSupported(3, packageName, "inapp");
            if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                helper.subscriptionsSupported = false;
                listener.onSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                return;
            }
            // Subscription support is optional: a non-OK answer only clears
            // subscriptionsSupported, and setup still succeeds.
            response = helper.service.isBillingSupported(3, packageName, "subs");
            helper.subscriptionsSupported = response == IabHelper.BILLING_RESPONSE_RESULT_OK;
            helper.setupDone = true;
        } catch (RemoteException e) {
            // A remote failure in either check reports failure before setupDone is set, so
            // setupDone stays false.
            listener.onSetupFinished(new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
            return;
        }
        listener.onSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service reference is cleared; setupDone and subscriptionsSupported keep their
        // values.
        helper.service = null;
    }
}
