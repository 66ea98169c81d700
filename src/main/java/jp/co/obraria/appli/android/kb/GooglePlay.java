/*
 * Connects in-app billing to native code through static state that every call shares. initIab must
 * run first. It builds _sGooglePlayItemIDs from a comma-separated SKU string and registers a
 * listener that offers those SKUs as the only consumables. It then starts the billing helper and
 * sets _sInitIab, so later calls do nothing. Each consumable purchase the helper returns goes to
 * the native onPurchaseFinished, while non-consumable and subscription results are dropped.
 */
package jp.co.obraria.appli.android.kb;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities.OnResultReturnedListener;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

public class GooglePlay {
    /**
     * Consumable SKUs with no duplicates. It is null until initIab runs, so addItemID and the
     * listener both need that call to come first.
     */
    public static List _sGooglePlayItemIDs;
    public static boolean _sInitIab = false;

    /**
     * Adds an SKU only if it is absent, then has the helper reset its consumable SKUs. A repeated
     * ID changes nothing and causes no reset.
     */
    public static void addItemID(String productID){
        if (!_sGooglePlayItemIDs.contains(productID)) {
            _sGooglePlayItemIDs.add(productID);
            IabUtilities.getUtilitiesObj().resetConsumableSkus();
        }
    }
 
    public static void buyPoint(Activity pActivity, String pID, String pToken) {
        // A null or empty token skips the purchase silently, with no callback.
        if ((pToken != null) && !pToken.equals("")) {
            IabUtilities.getUtilitiesObj().buyItem(pActivity, pID, pToken);
        }
    }
  
    public static void removePurchaseInfoFromDB(String ItemId) {
        IabUtilities.getUtilitiesObj().updateSharedPref(ItemId);
    }
    
    public static void initIab(Activity pActivity, String consumeSkus) {
        if (!_sInitIab) {

            // The set removes duplicates and also loses the input order. For example, "b,a,b"
            // gives a two-element list in HashSet order.
            final String[] arraySkus  = consumeSkus.split(",");
            final List list = Arrays.asList(arraySkus);
            Set set = new HashSet<String>();
            set.addAll(list);
            _sGooglePlayItemIDs = new ArrayList<String>();
            _sGooglePlayItemIDs.addAll(set);
         
            IabUtilities.getUtilitiesObj().setResultReturnedListener(
              new OnResultReturnedListener(){

                  @Override
                  public String[] getAllConsumableSkus() {
                      String[] clone = (String[]) _sGooglePlayItemIDs.toArray(new String[0]).clone();
                      return clone;
                  }

                  @Override
                  public String[] getAllNonConsumableSkus() {
                      return null;
                  }

                  @Override
                  public String[] getAllSubscriptionSkus() {
                      return null;
                  }

                @Override
                public void OnItemsReturned(
                        Purchase consumable, final String error) {
                       // The purchase token goes into the fifth argument, the parameter named
                       // pItemId.
                       onPurchaseFinished(consumable.getDeveloperPayload(), consumable.getSignature(), consumable.getOrderId(),
                               consumable.getOriginalJson(), consumable.getToken(), consumable.getSku(), consumable.getPurchaseState());
                }

                @Override
                public void OnNonConsumableItemsReturned(
                        Purchase subscription, String error) {
                }

                @Override
                public void OnSubscriptionReturned(
                        ArrayList subscriptionReturned, ArrayList itemReturned,
                        ArrayList failedNonConsumable, ArrayList failedConsumable
                        ) {
                }

              });
            IabUtilities.getUtilitiesObj().initiation(pActivity);
            // Set only after initiation returns, so if initiation throws, the flag stays false and
            // a later call runs the setup again.
            _sInitIab = true;
      }

    }
  
  static native void onPurchaseFinished(String pPayload, String pSignature, String orderId,
    String json, String pItemId, String sku,final int purchaseState);
}
