package jp.co.talsavex.billing;

/**
 * Kind of a product: consumable in-app item or subscription.
 */
public enum ProductType {
    INAPP(0),
    SUBS(1);

    private final int value;

    ProductType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
