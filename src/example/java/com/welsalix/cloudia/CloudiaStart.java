package com.welsalix.cloudia;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.talsavex.lastcloudia.auth.GoogleSignInPlugin;
import com.unity3d.player.UnityPlayer;

import jp.co.talsavex.billing.GoogleBillingBuilder;
import jp.co.talsavex.billing.InAppBilling;
import jp.co.talsavex.billing.Product;
import jp.co.talsavex.billing.ProductCollection;
import jp.co.talsavex.billing.ProductDefinition;
import jp.co.talsavex.billing.ProductType;
import jp.co.talsavex.billing.PurchaseProcessingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would for a link, then plays Unity's part: sign-in and billing.
 * Run: mvn -q test -Dtest=CloudiaStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CloudiaStart {
    private static final String CLIENT = "web-client.apps.example";
    private String productJson;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;

        // Android: the link resolves through the manifest to DeepLinkSubActivity, which asks for the next activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudia://open?stage=3"));
        ResolveInfo target = Robolectric.setupActivity(Activity.class).getPackageManager().resolveActivity(link, 0);
        System.out.println("== link resolves to " + target.activityInfo.name);
        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Activity sub = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), link).setup().get();
        Intent next = shadowOf(sub).getNextStartedActivity();
        System.out.println("== it finished: " + sub.isFinishing() + "; it started " + next + " " + next.getExtras());
        Activity unity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("== Unity's current activity: " + UnityPlayer.currentActivity);

        // Unity: sign in with the account on the device, then again silently.
        shadowOf(AccountManager.get(unity)).addAccount(new Account("player@example.com", "com.google"));
        GoogleSignInPlugin.signIn(CLIENT);
        while (ShadowLog.getLogsForTag("Unity").isEmpty()) {
            Thread.sleep(10);
        }
        CountDownLatch silent = new CountDownLatch(1);
        GoogleSignInPlugin.getGoogleIdTokenSilently(CLIENT, new GoogleSignInPlugin.Callback() {
            @Override
            public void onSuccess(String token) {
                System.out.println("== silent sign-in onSuccess: " + token);
                silent.countDown();
            }

            @Override
            public void onFailure(Exception e) {
                System.out.println("== silent sign-in onFailure: " + e);
                silent.countDown();
            }
        });
        silent.await(5, TimeUnit.SECONDS);

        // Unity: set up billing with a consumable and a subscription, then try to buy the consumable.
        InAppBilling billing = InAppBilling.getInstance(unity, unity, new InAppBilling.OnProcessPurchaseListener() {
            @Override
            public int onProcessPurchase(String json) {
                System.out.println("== onProcessPurchase: " + json);
                return PurchaseProcessingResult.COMPLETE.getValue();
            }

            @Override
            public void onUpdateProductInfo(String json) {
                System.out.println("== onUpdateProductInfo: " + json);
            }
        });
        billing.initialized(new InAppBilling.OnInAppBillingInitializeResponseListener() {
            @Override
            public void onSucceed(String products, String subscriptions) {
                System.out.println("== billing onSucceed: " + products + "\n== subscriptions: " + subscriptions);
                productJson = products;
            }

            @Override
            public void onFailure(String errorMessage) {
                System.out.println("== billing onFailure: " + errorMessage);
            }
        }, (json, code) -> System.out.println("== onPurchaseFailed " + code + ": " + json),
                json -> System.out.println("== onPurchaseDeferred: " + json),
                new GoogleBillingBuilder(new ProductDefinition("gems", "gems_100", ProductType.INAPP.getValue()),
                        new ProductDefinition("pass", "monthly_pass", ProductType.SUBS.getValue())));
        shadowOf(Looper.getMainLooper()).idle();
        for (Product product : new Gson().fromJson(productJson, ProductCollection.class).all) {
            if (product.definition.productType == ProductType.INAPP.getValue()) {
                billing.initiatePurchase(product);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
