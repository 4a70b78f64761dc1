package jp.co.obraria.android.lib.social.billing;

/**
 * This enum represents the state of a particular purchase.
 */
public enum PurchaseState {

    /** Purchase PAID. */
    PURCHASED,
    /** Purchase was cancelled. */
    CANCELLED,
    /** Purchase was refunded. */
    REFUNDED,
    /** Purchase has expired. */
    EXPIRED;

    /**
     * Converts a PurchaseState enum from its ordinal value.
     *
     * @param index the ordinal value of an PurchaseState
     * @return the PurchaseState corresponding to the specified ordinal value,
     *     or CANCELLED if the ordinal value is not recognized.
     */
    public static PurchaseState valueOf(int index) {
        // Any ordinal outside 0 to values().length - 1 maps to CANCELLED instead of throwing. With
        // four states, index 4 or -1 both yield CANCELLED.
        PurchaseState[] states = PurchaseState.values();
        if (index < 0 || index >= states.length) {
            return CANCELLED;
        }
        return states[index];
    }
}
