package jp.co.obraria.app.android.lib.iab.v3.util;

/**
 * Represents the product purchase states.
 */
public enum PurchaseState {
    /** State for a purchase that has been successfully performed. */
    PURCHASED,
    /** State for a purchase that has been cancelled by the user. */
    CANCELLED,
    /** State for a purchase that the user asked to be refunded. */
    REFUNDED,
    EXPIRED;

    // Array with all purchase states
    private static final PurchaseState[] sStateArray = PurchaseState.values();

    /**
     * Get the purchase state from its ordinal value passed as parameter. If the value
     * is not a valid ordinal value, the CANCELLED state is returned.
     * @param ord Ordinal value of the purchase state.
     * @return Purchase state enum value.
     */
    public static PurchaseState valueOf(int ord) {
      // Any ordinal outside 0 to 3, including negatives, maps to CANCELLED rather than throwing,
      // so an unknown state reads as not purchased.
      return (ord >= 0 && ord < sStateArray.length) ? sStateArray[ord] : CANCELLED;
    }
}
