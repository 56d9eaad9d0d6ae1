package com.android.billingclient.api;

import java.util.Collections;

/** Test-only buyer for the billing stand-in: sets whether its purchase screens end in a purchase. */
public final class PaidStore {
    private static final BillingClient.Checkout UNPAID = BillingClient.checkout;
    private static int orders;

    /** Every purchase screen ends with a purchase in the given Purchase.PurchaseState. */
    public static void buyerPays(int purchaseState) {
        BillingClient.checkout = (activity, details, offerToken) -> {
            int n = ++orders;
            String json = String.format("{\"orderId\":\"GPA.%04d\",\"productId\":\"%s\",\"purchaseToken\":\"token-%d\",\"purchaseState\":%d}",
                    n, details.getProductId(), n, purchaseState);
            try {
                return Collections.singletonList(new Purchase(json, "signature-" + n));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public static void unpaid() {
        BillingClient.checkout = UNPAID;
    }
}
