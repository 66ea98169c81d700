/*
 * Holds the result of an inventory query in two maps, details and purchases, each backed by a
 * HashMap. Other classes read and fill these fields directly; purchases is looked up by sku and
 * yields Purchase objects.
 */
package jp.co.obraria.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Inventory {

    Map details;
    Map purchases;

    Inventory() {
        this.details = new HashMap();
        this.purchases = new HashMap();
    }

    /**
     * Collects the developer payload of each purchase whose itemType equals the given type, in the
     * map's unspecified iteration order. An empty map gives an empty list.
     */
    final List getPayloads(String itemType) {
        ArrayList payloads = new ArrayList();
        Iterator iterator = this.purchases.values().iterator();

        while(iterator.hasNext()) {
            Purchase purchase = (Purchase)iterator.next();
            if(purchase.itemType.equals(itemType)) {
                payloads.add(purchase.developerPayload);
            }
        }

        return payloads;
    }
}
