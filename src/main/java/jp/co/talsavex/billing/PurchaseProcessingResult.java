package jp.co.talsavex.billing;

/**
 * Unity's answer to a purchase: COMPLETE lets it be confirmed at once, PENDING leaves it for confirmPurchase.
 */
public enum PurchaseProcessingResult {
    COMPLETE(0),
    PENDING(1);

    private final int value;

    PurchaseProcessingResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
