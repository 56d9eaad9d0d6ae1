package jp.co.talsavex.billing;

/**
 * All subscriptions' details, as sent to Unity after set-up.
 */
public class SubscriptionDetailsCollection {
    public SubscriptionProductDetails[] all;
}
