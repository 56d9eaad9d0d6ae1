package jp.co.talsavex.billing;

import com.android.billingclient.api.BillingClient;

/**
 * A product as the game defines it: its own id, its id in the store and its ProductType value.
 */
public class ProductDefinition {
    public String id;
    public String storeId;
    public int productType;

    public ProductDefinition(String id, String storeId, int productType) {
        this.id = id;
        this.storeId = storeId;
        this.productType = productType;
    }

    /** The store's product type for this product's type. */
    public String getProductTypeString() {
        return productType == ProductType.SUBS.getValue() ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
    }
}
