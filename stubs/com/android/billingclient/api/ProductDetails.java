/* Stand-in for Play Billing's ProductDetails: one entry of the stand-in store's catalogue (catalogue.json). */
package com.android.billingclient.api;

import java.util.List;

/**
 * Offer details depend only on the type field: an in-app type gives a one-time offer built anew
 * from price, currency and micros on each call, a subscription type gives the stored offer list,
 * and any other type, null included, gives null from both.
 */
public final class ProductDetails {
    private String id;
    private String type;
    private String title;
    private String name;
    private String description;
    private String price;
    private String currency;
    private long micros;
    private List<SubscriptionOfferDetails> offers;

    public String getProductId() {
        return id;
    }

    public String getProductType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The one-time price of an in-app product; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(type) ? new OneTimePurchaseOfferDetails(price, currency, micros) : null;
    }

    /** The offers of a subscription; null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(type) ? offers : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String price;
        private final String currency;
        private final long micros;

        OneTimePurchaseOfferDetails(String price, String currency, long micros) {
            this.price = price;
            this.currency = currency;
            this.micros = micros;
        }

        public String getFormattedPrice() {
            return price;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }

        public long getPriceAmountMicros() {
            return micros;
        }
    }

    public static final class SubscriptionOfferDetails {
        private String token;
        private List<PricingPhase> phases;

        public String getOfferToken() {
            return token;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(phases);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static final class PricingPhase {
        private String price;
        private String currency;
        private long micros;

        public String getFormattedPrice() {
            return price;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }

        public long getPriceAmountMicros() {
            return micros;
        }
    }
}
