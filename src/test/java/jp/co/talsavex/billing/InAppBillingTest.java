package jp.co.talsavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest implements InAppBilling.OnInAppBillingInitializeResponseListener, InAppBilling.OnProcessPurchaseListener,
        InAppBilling.OnPurchaseFailedListener, InAppBilling.OnPurchaseDeferredListener {
    private final List<String> got = new ArrayList<>();
    private final Gson gson = new Gson();
    /**
     * Returned by onProcessPurchase for every purchase; it stays PENDING, and the paid-purchase
     * test confirms explicitly.
     */
    private int processResult = PurchaseProcessingResult.PENDING.getValue();
    private Activity activity;

    @Override
    public void onSucceed(String productJson, String subscriptionDetailsJson) {
        got.add("ready " + productJson);
    }

    @Override
    public void onFailure(String errorMessage) {
        got.add("setup failed " + errorMessage);
    }

    @Override
    public int onProcessPurchase(String productJson) {
        got.add("process " + productJson);
        return processResult;
    }

    @Override
    public void onUpdateProductInfo(String productJson) {
        got.add("update " + productJson);
    }

    @Override
    public void onPurchaseFailed(String productJson, int errorcode) {
        got.add("failed " + errorcode + " " + productJson);
    }

    @Override
    public void onPurchaseDeferred(String productJson) {
        got.add("deferred " + productJson);
    }

    @Before
    public void setUp() throws Exception {
        // Nulling the static singleton lets getInstance build a new object bound to this test's
        // activity.
        Field instance = InAppBilling.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PaidStore.unpaid();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InAppBilling setUpBilling(ProductDefinition... definitions) {
        InAppBilling billing = InAppBilling.getInstance(activity, activity, this);
        billing.initialized(this, this, this, new GoogleBillingBuilder(definitions));
        // Runs the posted setup work so that the ready or failed callback has arrived on return.
        idle();
        return billing;
    }

    private Product loaded(String storeId) {
        // Reads the newest line, which must come from onSucceed; the "ready " prefix is stripped
        // before parsing.
        ProductCollection products = gson.fromJson(got.get(got.size() - 1).substring("ready ".length()), ProductCollection.class);
        for (Product product : products.all) {
            if (product.definition.storeId.equals(storeId)) {
                return product;
            }
        }
        throw new AssertionError(storeId + " not loaded");
    }

    private String last() {
        return got.get(got.size() - 1);
    }

    @Test
    public void setUpLoadsEachDefinedProductFromTheStore() {
        setUpBilling(new ProductDefinition("gems", "gems_100", ProductType.INAPP.getValue()),
                new ProductDefinition("pass", "monthly_pass", ProductType.SUBS.getValue()),
                new ProductDefinition("gone", "not_in_store", ProductType.INAPP.getValue()));
        assertEquals(1, got.size());
        assertEquals(2, gson.fromJson(last().substring(6), ProductCollection.class).all.length);
        Product gems = loaded("gems_100");
        assertEquals("gems", gems.definition.id);
        assertEquals("¥120", gems.metadata.price);
        // Prices are in micros: ¥120 is 120 × 1,000,000 = 120000000, and 610 gives 610000000
        // below.
        assertEquals(120000000L, gems.metadata.priceAmountMicros);
        assertEquals("JPY", loaded("monthly_pass").metadata.priceCurrencyCode);
        assertEquals(610000000L, loaded("monthly_pass").metadata.priceAmountMicros);
    }

    @Test
    public void setUpFailsWithoutProductsOrConnection() {
        setUpBilling();
        // With no definitions at all, setup fails with a fixed code, compared as given.
        assertEquals("setup failed -402041956", last());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the second setup fail.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        setUpBilling(new ProductDefinition("gems", "gems_100", ProductType.INAPP.getValue()));
        assertEquals(2, got.size());
        // The int 2 is appended to the string, so the expected prefix is "-8588288192", and any
        // text after it is allowed.
        assertTrue(last().startsWith("setup failed -858828819" + 2));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndUnloadedProductFails() {
        InAppBilling billing = setUpBilling(new ProductDefinition("gems", "gems_100", ProductType.INAPP.getValue()));
        Product gems = loaded("gems_100");
        // With the default unpaid checkout, the purchase screen ends without a purchase and is
        // reported as USER_CANCELLED with the product's JSON.
        billing.initiatePurchase(gems);
        idle();
        assertEquals("failed " + PurchaseFailureReason.USER_CANCELLED.getValue() + " " + gson.toJson(gems), last());

        // This product was never loaded from the store, so it fails as UNKNOWN right away, without
        // idle.
        Product unloaded = new Product(new ProductDefinition("gone", "not_in_store", 0), null, "", false, "", true);
        billing.initiatePurchase(unloaded);
        assertEquals("failed " + PurchaseFailureReason.UNKNOWN.getValue() + " " + gson.toJson(unloaded), last());
    }

    @Test
    public void paidPurchaseIsProcessedAndConfirmedByConsuming() {
        InAppBilling billing = setUpBilling(new ProductDefinition("gems", "gems_100", ProductType.INAPP.getValue()));
        // From now on, each checkout returns one purchase in PURCHASED state with an order id of
        // the form GPA.NNNN.
        PaidStore.buyerPays(Purchase.PurchaseState.PURCHASED);
        billing.initiatePurchase(loaded("gems_100"));
        idle();
        assertTrue(last().startsWith("process "));
        Product bought = gson.fromJson(last().substring(8), Product.class);
        // The order counter is static and counts across tests, so only the GPA. prefix is fixed.
        assertTrue(bought.transactionID.startsWith("GPA."));
        // The receipt is GoogleReceipt JSON whose json field holds the purchase JSON, which
        // includes the order id.
        GoogleReceipt receipt = gson.fromJson(bought.receipt, GoogleReceipt.class);
        assertTrue(receipt.json.contains(bought.transactionID));

        // The logs are cleared so that the confirm messages can be found counted from the end.
        ShadowLog.reset();
        billing.confirmPurchase(bought);
        idle();
        // With nothing pending any more, confirming again does nothing.
        int heard = got.size();
        billing.confirmPurchase(bought);
        idle();
        assertEquals(heard, got.size());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("InAppBilling");
        // The third-from-last log line is the consumable-purchase success message, and the last
        // line comes from the second confirm, which finds no purchase.
        assertTrue(logs.get(logs.size() - 3).msg.endsWith("消費アイテムの購入の承認に成功"));
        assertEquals("[InAppBilling.confirmPurchase] purchase is null.", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void pendingPurchaseIsDeferred() {
        InAppBilling billing = setUpBilling(new ProductDefinition("gems", "gems_100", ProductType.INAPP.getValue()));
        // A purchase in PENDING state goes to onPurchaseDeferred instead of being processed.
        PaidStore.buyerPays(Purchase.PurchaseState.PENDING);
        billing.initiatePurchase(loaded("gems_100"));
        idle();
        assertTrue(last().startsWith("deferred "));
        // substring(9) strips "deferred ".
        assertTrue(gson.fromJson(last().substring(9), Product.class).transactionID.startsWith("GPA."));
    }
}
