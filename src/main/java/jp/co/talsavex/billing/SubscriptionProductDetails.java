/*
 * Carries one subscription's store details as an entry of SubscriptionDetailsCollection, keeping
 * the offers as the billing library's own SubscriptionOfferDetails objects. The constructor only
 * stores its arguments.
 */
package jp.co.talsavex.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * A subscription's details from the store, with its offers.
 */
public class SubscriptionProductDetails {
    public String productId;
    public int productType;
    public String title;
    public String name;
    public String description;
    /**
     * The constructor assigns the list reference as given, so changes made to the caller's list
     * show here too.
     */
    public List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails;

    public SubscriptionProductDetails(String productId, int productType, String title, String name, String description, List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.name = name;
        this.description = description;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }
}
