/*
 * Stand-in for Play Billing's BillingClient: a local store that serves the products of catalogue.json
 * beside it and answers unpaid (every purchase screen ends with the buyer backing out).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    /** What the buyer ends the purchase screen with; no purchase means the buyer backed out. */
    interface Checkout {
        List<Purchase> complete(Activity activity, ProductDetails details, String offerToken);
    }

    /**
     * By default every purchase screen ends with no purchase, so the listener hears USER_CANCELED;
     * Play Billing instead shows Google Play's purchase screen and reports what the buyer did.
     */
    static Checkout checkout = (activity, details, offerToken) -> Collections.emptyList();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> heldPurchases = new LinkedHashMap<>();
    private final List<ProductDetails> catalogue;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
        // Products come only from catalogue.json beside this class, read once at construction,
        // while Play Billing asks Google Play for them.
        try (Reader reader = new InputStreamReader(BillingClient.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            catalogue = new Gson().fromJson(reader, new TypeToken<List<ProductDetails>>() { }.getType());
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json unreadable", e);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Connects when the device has a network connection. */
    public void startConnection(BillingClientStateListener listener) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Setup depends only on an active network here, while Play Billing binds to the Play
        // Store's billing service; this stub never calls onBillingServiceDisconnected.
        if (network != null && network.isConnected()) {
            connectionState = ConnectionState.CONNECTED;
            answer(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
        } else {
            answer(() -> listener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_UNAVAILABLE, "No network connection")));
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = find(product.productId);
            if (connectionState == ConnectionState.CONNECTED && details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        BillingResult result = connectedResult();
        answer(() -> listener.onProductDetailsResponse(result, found));
    }

    /** Shows the purchase screen for a catalogue product; how it ends goes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        if (connectionState != ConnectionState.CONNECTED) {
            return connectedResult();
        }
        if (find(item.productDetails.getProductId()) == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product");
        }
        List<Purchase> purchases = checkout.complete(activity, item.productDetails, item.offerToken);
        if (purchases.isEmpty()) {
            answer(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User backed out"), null));
        } else {
            for (Purchase purchase : purchases) {
                heldPurchases.put(purchase.getPurchaseToken(), purchase);
            }
            answer(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        }
        return result(BillingResponseCode.OK, "");
    }

    /** The purchases held for products of the given type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : heldPurchases.values()) {
            ProductDetails details = find(purchase.getProducts().get(0));
            if (connectionState == ConnectionState.CONNECTED && details != null && details.getProductType().equals(params.productType)) {
                found.add(purchase);
            }
        }
        BillingResult result = connectedResult();
        answer(() -> listener.onQueryPurchasesResponse(result, found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = heldPurchases.get(params.purchaseToken);
        boolean owned = purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        if (owned) {
            heldPurchases.remove(params.purchaseToken);
        }
        BillingResult result = owned ? connectedResult() : result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned");
        answer(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = heldPurchases.get(params.purchaseToken);
        boolean owned = purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        if (owned) {
            try {
                String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                heldPurchases.put(params.purchaseToken, new Purchase(json, purchase.getSignature()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        BillingResult result = owned ? connectedResult() : result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned");
        answer(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private ProductDetails find(String productId) {
        for (ProductDetails details : catalogue) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    private BillingResult connectedResult() {
        return connectionState == ConnectionState.CONNECTED
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /** Listeners are called later on the main thread, as the store's answers arrive. */
    private void answer(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are always reported. */
        public Builder enablePendingPurchases() {
            // The call is ignored here, while Play Billing's build() throws
            // IllegalArgumentException if pending purchases were not enabled.
            return this;
        }

        /**
         * No listener is required here, while Play Billing's build() throws
         * IllegalArgumentException without one.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTED = 2;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
