package jp.co.talsavex.billing;

/**
 * The set-up that Unity hands to InAppBilling: the products it sells.
 */
public class GoogleBillingBuilder {
    public ProductDefinition[] products;

    public GoogleBillingBuilder(ProductDefinition... products) {
        this.products = products;
    }
}
