package jp.co.talsavex.billing;

/**
 * Why a purchase failed, as the code that Unity receives.
 */
public enum PurchaseFailureReason {
    UNKNOWN(0),
    USER_CANCELLED(1),
    ERROR(2);

    private final int value;

    PurchaseFailureReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
