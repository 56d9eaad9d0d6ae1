/* Stand-in for Play Billing's ConsumeResponseListener: receives the result of consuming a purchase. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
