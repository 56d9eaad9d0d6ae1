/*
 * Wraps the Play Billing client for in-app products and subscriptions, and reports results to
 * callers as JSON strings made with Gson. initialized() stores the product definitions and the
 * failure and deferred listeners, then connects. It then queries product details one definition at
 * a time, and then queries owned purchases of both types before reporting success. Every purchase
 * result goes through one PurchasesUpdatedListener, whether it comes from a live billing flow or
 * from the startup query. That listener updates the shared productHashMap and parks unfinished
 * purchases in pendingPurchaseHashMap until confirmPurchase consumes or acknowledges them.
 * initialized() must run before initiatePurchase or confirmPurchase, because those rely on the
 * maps and listeners it fills in.
 */
package jp.co.talsavex.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.Gson;
import com.xshield.dc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class InAppBilling {
    /**
     * Holds the single shared instance; volatile so the double-checked locking in getInstance sees
     * a fully built object.
     */
    private static volatile InAppBilling instance;
    /**
     * Only the first call's activity, context and listener are used; later calls return the
     * existing instance and ignore their arguments.
     */
    public static InAppBilling getInstance(Activity activity, Context context, OnProcessPurchaseListener onProcessPurchaseListener) {
        if (instance == null) {
            synchronized (InAppBilling.class) {
                if (instance == null) {
                    instance = new InAppBilling(activity, context, onProcessPurchaseListener);
                }
            }
        }

        return instance;
    }

    private BillingClient billingClient;
    private Activity activity;
    private Context context;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Set only once both purchase queries have answered; the connection success path checks it so
     * a reconnect does not rerun the product and purchase queries.
     */
    private boolean isInitialized;
    private boolean isQueriedInappPurchases;
    private boolean isQueriedSubsPurchases;
    /**
     * Remembered by initiatePurchase and confirmPurchase, so failure callbacks that have no
     * matching product can still report which product was being bought.
     */
    private Product currentPurchasingProduct;
    private OnPurchaseFailedListener onPurchaseFailedListener;
    private OnPurchaseDeferredListener onPurchaseDeferredListener;

    /**
     * Keyed by storeId; filled in initialized() and emptied one entry at a time as each
     * definition's details query succeeds, so it is empty once loading finishes.
     */
    private HashMap<String,ProductDefinition> productDefinitionHashMap;
    /**
     * Keyed by the store's product id; launchBillingFlow looks up details here, so only products
     * whose details were loaded can be bought.
     */
    private HashMap<String, ProductDetails> productDetailsHashMap;

    /**
     * Keyed by storeId and shared by every callback; each purchase event writes its transaction id
     * and receipt into the matching Product here.
     */
    private HashMap<String,Product> productHashMap;
    private HashMap<String,SubscriptionProductDetails> subscriptionProductDetailsHashMap;
    /**
     * Keyed by order id; holds purchases that are bought but not yet consumed or acknowledged, for
     * confirmPurchase to find later.
     */
    private HashMap<String,Purchase> pendingPurchaseHashMap;

    /**
     * Lazily creates the map; a product with the same storeId replaces the earlier entry, and null
     * products are ignored.
     */
    private void setProductHashMap(Product product) {
        if (product == null)
            return;

        if (productHashMap == null) {
            productHashMap = new HashMap<>();
        }

        String productId = product.definition.storeId;
        productHashMap.put(productId, product);
    }

    /**
     * Same lazy creation and replace-by-key rule as setProductHashMap, keyed by the subscription's
     * productId.
     */
    private void setSubscriptionProductDetailsHashMap(SubscriptionProductDetails subscriptionProductDetails) {
        if (subscriptionProductDetails == null)
            return;

        if (subscriptionProductDetailsHashMap == null) {
            subscriptionProductDetailsHashMap = new HashMap<>();
        }

        String productId = subscriptionProductDetails.productId;
        subscriptionProductDetailsHashMap.put(productId, subscriptionProductDetails);
    }


    /**
     * Builds the billing client and its purchase listener, but connects nothing; no query runs
     * until initialized() starts the connection.
     */
    public InAppBilling(Activity activity, Context context, OnProcessPurchaseListener onProcessPurchaseListener) {
        Logger.printLn(dc.ǓƓʎʌ(-858833099));
        this.activity = activity;
        this.context = context;

        purchasesUpdatedListener=  new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Handles both live billing results and the lists passed in by
                // queryPurchasesAsync, so restored purchases follow the same path as new ones.
                Logger.printLn(dc.ǓƓʎʌ(-858827507) + billingResult.getResponseCode());
                int responseCode = billingResult.getResponseCode();
                String productJson = "";
                // Starts as UNKNOWN, but every failure callback in this listener first sets it to
                // ERROR or USER_CANCELLED.
                PurchaseFailureReason failureReason = PurchaseFailureReason.UNKNOWN;
                Gson gson = new Gson();

                if(responseCode == BillingClient.BillingResponseCode.OK) {
                    // 購入成功
                    if (pendingPurchaseHashMap == null) {
                        // Created lazily here, so confirmPurchase finds it only after at least one
                        // OK result has arrived.
                        pendingPurchaseHashMap = new HashMap<>();
                    }

                    for (Purchase purchase: purchases) {
                        Logger.printLn(dc._̔ɏƌȍ(-444181878) + purchase.getPurchaseState());
                        Logger.printLn(dc._͑_̌ǎ(302307745) + purchase.getOriginalJson());

                        // The receipt is Gson JSON of the purchase's original JSON and signature,
                        // stored on the product so callers can check it.
                        String receiptData = gson.toJson(new GoogleReceipt(purchase.getOriginalJson(), purchase.getSignature()));
                        String transactionId = purchase.getOrderId();

                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            List<String> products = purchase.getProducts();
                            // A purchased entry with no product ids cannot be matched to a
                            // Product, so it is reported as an ERROR failure against the product
                            // being bought.
                            if (products == null || products.size() == 0) {
                                Logger.printLn(dc._̔ɏƌȍ(-444178534));
                                failureReason = PurchaseFailureReason.ERROR;
                                productJson = gson.toJson(currentPurchasingProduct);
                                onPurchaseFailedListener.onPurchaseFailed(productJson, failureReason.getValue());
                                continue;
                            }

                            // One purchase can name several product ids; ids not present in
                            // productHashMap are skipped without any callback.
                            for (String productId : products) {
                                Product product = productHashMap.get(productId);
                                if (product != null) {
                                    // 購入済みにしてMapに戻す
                                    product.setTransactionInfo(transactionId, receiptData);
                                    productHashMap.put(productId, product);

                                    // Acknowledged purchases need no further work, so the caller
                                    // only gets an info update and nothing is parked in the
                                    // pending map.
                                    if (purchase.isAcknowledged()) {
                                        onProcessPurchaseListener.onUpdateProductInfo(productJson);
                                        continue;
                                    }

                                    // ここから先は購入できたが未消費アイテム
                                    productJson = gson.toJson(product);

                                    // 未消費のアイテムを保存する用のmap(あとから消費するため保存)
                                    pendingPurchaseHashMap.put(transactionId, purchase);

                                    // The caller decides whether the purchase is done; if it
                                    // returns COMPLETE the purchase is finished at once, otherwise
                                    // it stays in pendingPurchaseHashMap until the caller calls
                                    // confirmPurchase.
                                    int processPurchaseResult = onProcessPurchaseListener.onProcessPurchase(productJson);
                                    if (processPurchaseResult == PurchaseProcessingResult.COMPLETE.getValue()) {
                                        Logger.printLn(dc._̔ɏƌȍ(-444179182));
                                        // 未消費のアイテムを消費して次に移る
                                        confirmPurchase(product);
                                    }
                                }
                            }
                        }
                        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            // A pending purchase (for example, one paid later) has the same
                            // no-products check, but matched products go to the deferred listener
                            // and are not parked for consuming.
                            List<String> products = purchase.getProducts();
                            if (products == null || products.size() == 0) {
                                Logger.printLn(dc._̔ɏƌȍ(-444178534));
                                failureReason = PurchaseFailureReason.ERROR;
                                productJson = gson.toJson(currentPurchasingProduct);
                                onPurchaseFailedListener.onPurchaseFailed(productJson, failureReason.getValue());
                                continue;
                            }

                            for (String productId : products) {
                                Product product = productHashMap.get(productId);
                                if (product != null) {
                                    // 取引情報を設定してMapに戻す
                                    product.setTransactionInfo(transactionId, receiptData);
                                    productHashMap.put(productId, product);

                                    productJson = gson.toJson(product);
                                    onPurchaseDeferredListener.onPurchaseDeferred(productJson);
                                }
                            }
                        }
                        else {
                            // Any other purchase state in an OK result is reported as an ERROR
                            // failure for the current purchasing product.
                            failureReason = PurchaseFailureReason.ERROR;
                            productJson = gson.toJson(currentPurchasingProduct);
                            onPurchaseFailedListener.onPurchaseFailed(productJson, failureReason.getValue());
                        }
                    }
                }
                else {
                    // USER_CANCELED maps to USER_CANCELLED; every other non-OK code maps to ERROR.
                    if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        failureReason = PurchaseFailureReason.USER_CANCELLED;
                    }
                    else {
                        failureReason = PurchaseFailureReason.ERROR;
                    }

                    // Defaults to the product being bought; if the result carries purchases, the
                    // last matching product below replaces it in the single failure callback.
                    productJson = gson.toJson(currentPurchasingProduct);

                    if (purchases != null) {
                        for (Purchase purchase: purchases) {
                            // 受領データ（レシート）を取得
                            String receiptData = gson.toJson(new GoogleReceipt(purchase.getOriginalJson(), purchase.getSignature()));
                            String transactionId = purchase.getOrderId();
                            for (String productId : purchase.getProducts()) {
                                Product product = productHashMap.get(productId);
                                if (product != null) {
                                    product.setTransactionInfo(transactionId, receiptData);
                                    productHashMap.put(productId, product);

                                    productJson = gson.toJson(product);
                                }
                            }
                        }
                    }

                    // Exactly one failure callback is sent for a non-OK result, however many
                    // purchases the list holds.
                    onPurchaseFailedListener.onPurchaseFailed(productJson, failureReason.getValue());
                }
            }
        };

        // Pending purchases are enabled so that purchases paid later can reach the PENDING branch
        // above.
        billingClient = BillingClient.newBuilder(this.context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Order is fixed: reset flags and listeners, index definitions by storeId, connect, load
     * details, then query purchases; onFailure fires at the first step that fails.
     */
    public void initialized(OnInAppBillingInitializeResponseListener onInAppBillingInitializeResponseListener, OnPurchaseFailedListener onPurchaseFailedListener, OnPurchaseDeferredListener onPurchaseDeferredListener, GoogleBillingBuilder builder)
    {
        Logger.printLn("[InAppBilling.initialized] 初期化開始");
        // Clearing the flags lets a repeated call run the full load again and report success once
        // more.
        isInitialized = false;
        isQueriedInappPurchases = false;
        isQueriedSubsPurchases = false;
        this.onPurchaseFailedListener = onPurchaseFailedListener;
        this.onPurchaseDeferredListener = onPurchaseDeferredListener;
        this.productDefinitionHashMap = new HashMap<>();
        // Definitions with the same storeId overwrite each other, so each store id is queried
        // once.
        if (builder != null && builder.products != null) {
            for (ProductDefinition product : builder.products) {
                Logger.printLn(dc.Ȍ̏ǌȏ(1488482640) + product.id + dc._̒ʓ͓͒(-402057068) + product.productType + dc.ʍ͎̌ˌ(1755580367) + product.storeId);
                productDefinitionHashMap.put(product.storeId, product);
            }
        }

        startBillingConnection(new OnStartBillingConnectionListener() {
            @Override
            public void onSucceed() {
                Logger.printLn(dc.Ȍ̏ǌȏ(1488460064));
                // Skipped after initialization has finished, so a reconnect after a dropped
                // connection does not reload products.
                if (!isInitialized) {
                    // 設定からproductDetailsを取得(Async)
                    OnQueryProductDetailsListener onQueryProductDetailsListener = new OnQueryProductDetailsListener() {
                        @Override
                        public void onSucceed() {
                            // 最後に課金アイテムの最新情報（未消費分）を取得（ProductCollection等）
                            Logger.printLn(dc._̔ɏƌȍ(-444184990));
                            queryPurchases(onInAppBillingInitializeResponseListener);
                        }
                        @Override
                        public void onFailure(String errorMessage) {
                            Logger.printLn(dc._ˎȎʍ(-1686051365) + errorMessage);
                            onInAppBillingInitializeResponseListener.onFailure(errorMessage);
                        }
                    };

                    queryProductDetails(onQueryProductDetailsListener);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Logger.printLn(dc.ǓƓʎʌ(-858831347) + errorMessage);
                onInAppBillingInitializeResponseListener.onFailure(errorMessage);
            }
        });
    }

    /**
     * Each disconnect starts a new connection with the same listener, so the listener's onSucceed
     * can run more than once.
     */
    public void startBillingConnection(OnStartBillingConnectionListener onStartBillingConnectionListener) {
        Logger.printLn(dc.ȌȎ_̒(-1967703570));
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Logger.printLn(dc.Ȍ̏ǌȏ(1488459064) + responseCode);
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    onStartBillingConnectionListener.onSucceed();
                } else {
                    // Any non-OK setup code goes to onFailure with the code inside the message; no
                    // retry is made here.
                    onStartBillingConnectionListener.onFailure(dc.ǓƓʎʌ(-858828819) + responseCode + dc.ʍ͎̌ˌ(1755587247));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.printLn(dc.ʍ͎̌ˌ(1755590615));
                // ★TODO：一定時間後に再度接続処理を試みてもよい
                startBillingConnection(onStartBillingConnectionListener);
            }
        });
    }

    /**
     * Queries details one definition at a time: each success removes that definition and starts
     * the next, until the map is empty and the listener's onSucceed fires.
     */
    private void queryProductDetails(OnQueryProductDetailsListener onQueryProductDetailsListener) {
        Logger.printLn(dc.ǓƓʎʌ(-858840923));

        // With no definitions left, for example on a second call after a full load drained the
        // map, this reports failure instead of success.
        if (productDefinitionHashMap == null || productDefinitionHashMap.size() <= 0) {
            onQueryProductDetailsListener.onFailure(dc._̒ʓ͓͒(-402041956));
            return;
        }

        if (productDetailsHashMap != null) {
            productDetailsHashMap.clear();
        }
        // A fresh map is made on every run, so details from an earlier load are dropped before the
        // new results arrive.
        productDetailsHashMap = new HashMap<>();

        OnProductDetailsResponseListener onProductDetailsResponseListener = new OnProductDetailsResponseListener() {


            @Override
            public void onSucceed(ProductDefinition productDefinition, List<Product> products, List<SubscriptionProductDetails> subscriptionProductDetails) {
                if (products != null) {
                    for (Product product: products) {
                        setProductHashMap(product);
                    }
                }
                if (subscriptionProductDetails != null) {
                    for (SubscriptionProductDetails productDetails: subscriptionProductDetails) {
                        setSubscriptionProductDetailsHashMap(productDetails);
                    }
                }

                // Removing the finished definition is what moves the chain forward; without it the
                // same definition would be queried again and again.
                productDefinitionHashMap.remove(productDefinition.storeId);

                if (productDefinitionHashMap == null || productDefinitionHashMap.size() <= 0) {
                    onQueryProductDetailsListener.onSucceed();
                }
                else {
                    // 再帰的に繰り返し処理
                    List<String> keyList = new ArrayList<>(productDefinitionHashMap.keySet());
                    // Passes this same listener on, so each response starts the next query until
                    // none remain.
                    queryProductDetailsAsync(productDefinitionHashMap.get(keyList.get(0)), this);
                }

                return;
            }

            @Override
            public void onFailure(String errorMessage) {
                // Any single failed query stops the chain; definitions not yet queried stay in the
                // map.
                onQueryProductDetailsListener.onFailure(errorMessage);
            }
        };

        List<String> keyList = new ArrayList<>(productDefinitionHashMap.keySet());
        // HashMap key order is unspecified, so the order in which definitions are queried is not
        // fixed.
        queryProductDetailsAsync(productDefinitionHashMap.get(keyList.get(0)), onProductDetailsResponseListener);
    }

    /**
     * Asks the store about one storeId with its product type and turns each returned
     * ProductDetails into a Product and, for the type tested below, a SubscriptionProductDetails.
     */
    private void queryProductDetailsAsync(ProductDefinition productDefinition, OnProductDetailsResponseListener onProductDetailsResponseListener) {
        Logger.printLn(dc.ȌȎ_̒(-1967706106));

        String storeId = productDefinition.storeId;
        String productTypeString = productDefinition.getProductTypeString();
        Logger.printLn(dc.ǓƓʎʌ(-858840075) + storeId + dc.Ȍ̏ǌȏ(1488483592) + productTypeString);

        // 商品
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(
                QueryProductDetailsParams.Product.newBuilder()
                        // コンソールに登録した商品ID
                        .setProductId(storeId)
                        // 購入商品のタイプを入力（定期購入 or 消費型or 非消費型）
                        .setProductType(productTypeString)
                        .build()
        );

        // 複数の商品を含めることができる
        QueryProductDetailsParams queryDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(queryDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Logger.printLn(dc.ȌȎ_̒(-1967695050) + responseCode);

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An empty reply still counts as success with null lists, so the definition is
                    // dropped and loading goes on without that product.
                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                        // 取得したアイテムが1つも無い
                        Logger.printLn(dc._̔ɏƌȍ(-444189310));
                        onProductDetailsResponseListener.onSucceed(productDefinition, null, null);
                        return;
                    }

                    if (productDetailsList != null) {
                        List<Product> productList = new ArrayList<>();
                        List<SubscriptionProductDetails> subscriptionProductDetailsList = new ArrayList<>();

                        for(final ProductDetails details: productDetailsList) {
                            Logger.printLn(dc.Ȍ̏ǌȏ(1488458312) + details.getProductId());
                            Logger.printLn(dc._̒ʓ͓͒(-402044948) + details.getName());

                            // Stored before any parsing, so launchBillingFlow can later find the
                            // raw details by product id.
                            productDetailsHashMap.put(details.getProductId(), details);
                            String price = "";
                            String priceCurrencyCode = "";
                            // Price in micro-units of the currency, where one unit equals
                            // 1,000,000 micros; for example, a price of 120 gives 120000000.
                            long priceAmountMicros = 0;
                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
                            if (oneTimePurchaseOfferDetails != null) {
                                price = oneTimePurchaseOfferDetails.getFormattedPrice();
                                priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                                priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                            }

                            // When subscription offers exist, each pricing phase overwrites the
                            // one-time price, so the last phase of the last offer wins; with
                            // offers [A: p1, p2] and [B: p3], the values from p3 are kept.
                            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = details.getSubscriptionOfferDetails();
                            if (subscriptionOfferDetailsList != null) {
                                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList) {
                                    ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                                    if (pricingPhases != null) {
                                        List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                                        if (pricingPhaseList != null) {
                                            for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                                                price = pricingPhase.getFormattedPrice();
                                                priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                                                priceAmountMicros = pricingPhase.getPriceAmountMicros();
                                            }
                                        }
                                    }
                                }
                            }

                            String productId = details.getProductId();
                            String title = details.getTitle();
                            String name = details.getName();
                            String description = details.getDescription();

                            ProductMetadata productMetadata = new ProductMetadata(price, title, description, priceCurrencyCode, priceAmountMicros);
                            Boolean availableToPurchase = false;
                            String transactionID = "";
                            String receipt = "";
                            Boolean enabled = true;
                            // The definition is looked up before onSucceed removes it from the
                            // map, so it is still present; new products start with empty
                            // transaction and receipt, not available, and enabled.
                            Product product = new Product(productDefinitionHashMap.get(productId), productMetadata, transactionID, availableToPurchase, receipt, enabled);
                            productList.add(product);

                            // Only details whose type equals the dc._͑_̌ǎ(302300617) string also
                            // get a subscription details entry with their offer list.
                            if (details.getProductType().equals(dc._͑_̌ǎ(302300617))) {
                                SubscriptionProductDetails subscriptionProductDetails = new SubscriptionProductDetails(productId, productDefinition.productType, title, name, description, subscriptionOfferDetailsList);
                                subscriptionProductDetailsList.add(subscriptionProductDetails);
                            }
                        }

                        onProductDetailsResponseListener.onSucceed(productDefinition, productList, subscriptionProductDetailsList);
                        return;

                    }
                } else {
                    // A non-OK code fails the whole details load through the listener chain, with
                    // the code and debug message in the text.
                    onProductDetailsResponseListener.onFailure(dc.ǓƓʎʌ(-858828819) + responseCode + dc.ʍ͎̌ˌ(1755532655) + debugMessage);
                }
            }
        });

    }

    /**
     * Returns a result instead of throwing: missing details give a made-up ERROR result, which
     * initiatePurchase reports as an UNKNOWN failure.
     */
    private BillingResult launchBillingFlow(String productId) {
        Logger.printLn(dc._̔ɏƌȍ(-444188606) + productId);

        ProductDetails productDetails = productDetailsHashMap.get(productId);
        if (productDetails == null) {
            Logger.printLn(dc._ˎȎʍ(-1686070485) + productId);
            BillingResult billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build();
            return billingResult;
        }

        BillingFlowParams.ProductDetailsParams productDetailsParams;

        // The same type test as in the details query decides whether an offer token is needed.
        if (productDetails.getProductType().equals(dc._͑_̌ǎ(302300617))) {
            String offerToken = "";
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
            // Every offer token is logged, but the loop keeps overwriting offerToken, so the last
            // offer in the list is the one used.
            for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList) {
                Logger.printLn(dc._̔ɏƌȍ(-444193782) + subscriptionOfferDetails.getOfferToken());
                offerToken = subscriptionOfferDetails.getOfferToken();
            }

            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build();
        }
        else {
            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
        }

        // 複数の商品アイテムも対応可能
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParams);
        // Only one product per flow is sent, though the list type allows more.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // 購入のための画面を起動
        return billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Finishes a parked purchase: in-app purchases are consumed, and subscription purchases are
     * acknowledged if still needed; failed consumes are reported to the listener.
     */
    private void consumeAsync(Purchase purchase, OnConfirmPurchaseListener onConfirmPurchaseListener) {
        Logger.printLn(dc.ǓƓʎʌ(-858834867) + purchase.getOrderId() + dc._͑_̌ǎ(302297401) + purchase.getPurchaseState());
        // Defaults to INAPP; if the purchase names several known products, the last one found sets
        // the type.
        int productType = ProductType.INAPP.getValue();

        for (String productId : purchase.getProducts()) {
            Product product = productHashMap.get(productId);
            if (product != null) {
                productType = product.definition.productType;
            }
        }

        Gson gson = new Gson();
        // receipt and transactionID are built here but not used by either branch below.
        String receipt = gson.toJson(new GoogleReceipt(purchase.getOriginalJson(), purchase.getSignature()));

        String transactionID = purchase.getOrderId();
        if (productType == ProductType.INAPP.getValue()) {
            // 消費アイテムの時の処理
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> {
                Logger.printLn(dc._̔ɏƌȍ(-444189782) + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.printLn("[InAppBilling.ConsumeResponseListener onConsumeResponse] 消費アイテムの購入の承認に成功");
                    // Only a successful consume removes the purchase from pendingPurchaseHashMap,
                    // by the same order id used as its key.
                    pendingPurchaseHashMap.remove(purchase.getOrderId());
                } else {
                    Logger.printLn("[InAppBilling.ConsumeResponseListener onConsumeResponse] 消費アイテムの購入の承認に 失敗");
                    // Only consume failures reach the listener; confirmPurchase uses that callback
                    // to retry.
                    onConfirmPurchaseListener.onConsumeFailed();
                }
            };

            billingClient.consumeAsync(consumeParams, consumeResponseListener);
        }
        else if (productType == ProductType.SUBS.getValue()){
            // 非消費アイテム、定期購入の承認処理(消費不可アイテムの購入の承認処理を行うことができます)
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                // Runs only for purchased, not yet acknowledged purchases; the purchase is left in
                // pendingPurchaseHashMap whatever the outcome.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledge result is only logged; no listener is told about success or
                // failure.
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = (billingResult) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Logger.printLn("[InAppBilling.AcknowledgePurchaseResponseListener onAcknowledgePurchaseResponse] 消費不可アイテムの購入の承認に成功");
                    }
                    else {
                        Logger.printLn("[InAppBilling.AcknowledgePurchaseResponseListener onAcknowledgePurchaseResponse] 消費不可アイテムの購入の承認に失敗");
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }

        }

    }

    // 未消費のデータを取得する
    public void queryPurchases(OnInAppBillingInitializeResponseListener onInAppBillingInitializeResponseListener) {
        Logger.printLn(dc._ˎȎʍ(-1686072301));
        // Both queries run at the same time; queryPurchasesAsync reports initialization success
        // only once both have answered.
        queryPurchasesAsync(dc._̒ʓ͓͒(-402043052), purchasesUpdatedListener, onInAppBillingInitializeResponseListener);
        queryPurchasesAsync(dc._͑_̌ǎ(302300617), purchasesUpdatedListener, onInAppBillingInitializeResponseListener);
    }

    /**
     * Queries owned purchases of one type, writes their receipts onto the matching products, marks
     * that type as queried, and then replays the list through the purchase listener.
     */
    private void queryPurchasesAsync(String typeString, PurchasesUpdatedListener purchasesUpdatedListener, OnInAppBillingInitializeResponseListener onInAppBillingInitializeResponseListener) {
        Logger.printLn(dc._͑_̌ǎ(302294625) + typeString);
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(typeString)
                .build();

        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Logger.printLn(dc._̒ʓ͓͒(-402046516) + billingResult.getResponseCode());
                Gson gson = new Gson();

                // ここに来たらレシートの有効性を検証すべき
                for (Purchase purchase: list) {
                    // 新形式のpurchaseは１つのpurchaseに複数のproduct情報を保有する
                    List<String> products = purchase.getProducts();
                    // Purchases without product ids cannot be matched, so they are skipped here.
                    if (products == null || products.size() == 0)
                        continue;

                    String receiptData = gson.toJson(new GoogleReceipt(purchase.getOriginalJson(), purchase.getSignature()));
                    String transactionId = purchase.getOrderId();

                    for (String productId: products) {
                        Product product = productHashMap.get(productId);
                        if (product != null) {
                            product.setTransactionInfo(transactionId, receiptData);
                            productHashMap.put(productId, product);
                        }
                    }
                }

                // The type string chooses which flag to set; any other string sets neither, so
                // initialization would never finish.
                if (typeString.equals(dc._̒ʓ͓͒(-402043052))) {
                    isQueriedInappPurchases = true;
                } else if (typeString.equals(dc._͑_̌ǎ(302300617))) {
                    isQueriedSubsPurchases = true;
                }

                // Initialization success fires on whichever reply comes second, before that
                // reply's purchases are replayed through the purchase listener below. Products
                // still carry the transaction info written above.
                if (isQueriedInappPurchases && isQueriedSubsPurchases) {
                    isInitialized = true;
                    ProductCollection productCollection = new ProductCollection();
                    if (productHashMap != null && productHashMap.size() > 0) {
                        Collection<Product> collection = productHashMap.values();
                        // The arrays stay unset when a map is empty, so the collections serialize
                        // without product entries.
                        productCollection.all = new Product[collection.size()];
                        productCollection.all = collection.toArray(productCollection.all);
                    }

                    SubscriptionDetailsCollection subscriptionDetailsCollection = new SubscriptionDetailsCollection();
                    if (subscriptionProductDetailsHashMap != null && subscriptionProductDetailsHashMap.size() > 0) {
                        Collection<SubscriptionProductDetails> collection = subscriptionProductDetailsHashMap.values();
                        subscriptionDetailsCollection.all = new SubscriptionProductDetails[collection.size()];
                        subscriptionDetailsCollection.all = collection.toArray(subscriptionDetailsCollection.all);
                    }

                    String productJson = new Gson().toJson(productCollection);
                    String subscriptionDetailsJson = new Gson().toJson(subscriptionDetailsCollection);
                    onInAppBillingInitializeResponseListener.onSucceed(productJson, subscriptionDetailsJson);
                }

                // 呼び出し元のPurchasesUpdatedListener
                purchasesUpdatedListener.onPurchasesUpdated(billingResult, list);
            }
        };

        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    // プロダクト購入処理開始
    // ★TODO：ライフサイクルイベント（app close等）を含め、購入中の状態を保存する
    public void initiatePurchase(Product product) {
        // The result of the flow arrives later through purchasesUpdatedListener; this method only
        // handles a flow that could not start.
        Logger.printLn(dc.ǓƓʎʌ(-858838731) + product.definition.storeId);
        // Stored first so that failure callbacks from the listener can name this product.
        currentPurchasingProduct = product;
        int billingResultCode =  launchBillingFlow(product.definition.storeId).getResponseCode();

        if (billingResultCode != BillingClient.BillingResponseCode.OK) {
            // 正常処理部以外の場合の処理
            String productJson = "";
            PurchaseFailureReason failureReason = PurchaseFailureReason.UNKNOWN;
            // Here non-OK codes other than USER_CANCELED are reported as UNKNOWN, while the
            // purchase listener reports them as ERROR.
            if (billingResultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                failureReason = PurchaseFailureReason.USER_CANCELLED;
            }

            Gson gson = new Gson();
            productJson = gson.toJson(product);
            onPurchaseFailedListener.onPurchaseFailed(productJson, failureReason.getValue());
        }
    }

    // プロダクトの確定処理のスタート(未消費の商品の処理)
    public void confirmPurchase(Product product) {
        // Looks up the parked purchase by the product's transactionID, which the purchase listener
        // set to the order id used as the pending map key.
        Logger.printLn(dc._ˎȎʍ(-1686073341) + product.transactionID);
        currentPurchasingProduct = product;
        Purchase purchase = pendingPurchaseHashMap.get(product.transactionID);
        // Returns quietly if nothing is parked, for example when the product was never processed
        // or was already consumed.
        if (purchase == null) {
            Logger.printLn("[InAppBilling.confirmPurchase] purchase is null.");
            return;
        }

        consumeAsync(purchase, new OnConfirmPurchaseListener() {
            @Override
            public void onConsumeFailed() {
                Logger.printLn(dc.ʍ͎̌ˌ(1755599719));
                // Retries by calling itself right away, with no delay and no limit, for as long as
                // the client stays connected; once disconnected, it stops.
                if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                    confirmPurchase(product);
                }
            }
        });
    }

    /**
     * Receives JSON for all products and subscription details once loading finishes, or a message
     * at the first failing step.
     */
    public interface OnInAppBillingInitializeResponseListener {
        void onSucceed(String productJson, String subscriptionDetailsJson);
        void onFailure(String errorMessage);
    }

    public interface OnStartBillingConnectionListener {
        void onSucceed();
        void onFailure(String errorMessage);
    }

    public interface OnQueryProductDetailsListener {
        void onSucceed();
        void onFailure(String errorMessage);
    }

    /**
     * Used inside the details chain; onSucceed gets the definition that was just queried so it can
     * be removed from the pending map.
     */
    public interface OnProductDetailsResponseListener {
        void onSucceed(ProductDefinition productDefinition, List<Product> products, List<SubscriptionProductDetails> subscriptionProductDetails);
        void onFailure(String errorMessage);
    }

    public interface OnPurchaseFailedListener {
        /**
         * errorcode carries the value of a PurchaseFailureReason.
         */
        void onPurchaseFailed(String productJson, int errorcode);
    }

    // 未消費の商品を消費処理する
    public interface OnConfirmPurchaseListener {
        void onConsumeFailed();
    }

    public interface OnProcessPurchaseListener {
        /**
         * Must return an int; only the value of PurchaseProcessingResult.COMPLETE makes the
         * purchase get confirmed at once.
         */
        int onProcessPurchase(String productJson);
        void onUpdateProductInfo(String productJson);
    }

    public interface OnPurchaseDeferredListener {
        /**
         * Called for each matched product of a purchase in the PENDING state, with that product's
         * JSON.
         */
        void onPurchaseDeferred(String productJson);
    }

}
