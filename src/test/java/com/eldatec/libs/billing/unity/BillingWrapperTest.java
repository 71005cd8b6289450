/*
 * Exercises BillingWrapper's Google Play path as Unity would. Products go into BillingClient's
 * catalog, Init starts the wrapper, and BillingClient.payNextFlow makes the next purchase flow
 * succeed. Every outcome is read back from messages under the "Unity" log tag. await, start and
 * useReceiptServer are shared with other tests in the package. Receipts are checked either by a
 * ReceiptServer addressed through the receipt.verifier.server system property or by a
 * ReceiptVerifierServer handed in through BillingManagerSettings. tearDown destroys and clears the
 * static instance so no billing manager outlives its test.
 */
package com.eldatec.libs.billing.unity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.BillingManagerBuilder;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingManagerSettings;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.google.PurchaseConsumer;
import com.eldatec.libs.billing.google.PurchasedProductsManager;
import com.eldatec.libs.billing.google.RetryHandler;
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer;
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer.Result;
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer.ResultCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.concurrent.Executors;

import receiptserver.ReceiptServer;

@RunWith(RobolectricTestRunner.class)
public class BillingWrapperTest {

    /** Waits until Unity got `count` messages holding `text`; returns them all. */
    static String await(String text, int count) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            StringBuilder all = new StringBuilder();
            int found = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                all.append(item.msg).append('\n');
                if (item.msg.contains(text)) found++;
            }
            if (found >= count) return all.toString();
            Thread.sleep(10);
        }
        fail("Unity never got " + count + " x " + text);
        // Not reached, since fail throws; the return only satisfies the compiler.
        return null;
    }

    static String await(String text) throws InterruptedException {
        return await(text, 1);
    }

    static Activity start(String[] products, String[] whiteList) throws Exception {
        for (String sku : products) {
            // Skus starting with "sub" are listed as subscriptions, all others as in-app products,
            // each with title "T " plus the sku, price 1.00 and currency EUR.
            BillingClient.addToCatalog(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + (sku.startsWith("sub") ? "subs" : "inapp")
                    + "\",\"title\":\"T " + sku + "\",\"price\":\"1.00\",\"description\":\"d\",\"price_currency_code\":\"EUR\"}"));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsWrapper.Init(activity, false, "key");
        BillingWrapper.Init(activity, "publicKey", products, whiteList, false);
        await("onProductsUpdateFinished, true");
        BillingWrapper.UpdatePurchases(); // queued after the start-up query of purchases
        // With a count of one this returns at the first onPurchasesUpdateFinished in the log.
        await("onPurchasesUpdateFinished, true");
        return activity;
    }

    /** A receipt server handed in through the settings; answers every call with the given result. */
    static void useReceiptServer(Activity activity, String[] products, ReceiptVerifierServer server) throws Exception {
        // Keeps UnityBillingListener so the rebuilt manager still reports through the "Unity" log
        // that await reads.
        BillingManagerSettings settings = new BillingManagerSettings(activity, AnalyticsWrapper.instance, new BillingWrapper.UnityBillingListener());
        settings.putProperty("receiptVerifier", server);
        // The manager built by start is destroyed before being replaced, so only the new one
        // answers store events.
        BillingWrapper.instance.onDestroy();
        BillingWrapper.instance = new BillingManagerBuilder(settings).withGoogle("publicKey", Arrays.asList(products))
                .withProducts(Arrays.asList(products)).build();
        // Count two because start already logged one onProductsUpdateFinished; the second comes
        // from the rebuilt manager.
        await("onProductsUpdateFinished, true", 2);
    }

    @After
    public void tearDown() {
        if (BillingWrapper.instance != null) BillingWrapper.instance.onDestroy();
        BillingWrapper.instance = null;
    }

    @Test
    public void unityDrivesProductsAndPurchases() throws Exception {
        Activity activity = start(new String[]{"gems", "sub_vip"}, new String[0]);
        assertTrue(BillingWrapper.IsAvailable());
        // Entries are joined by "|" as sku;title;price;description;currency, with the subscription
        // listed first.
        assertEquals("sub_vip;T sub_vip;1.00;d;EUR|gems;T gems;1.00;d;EUR", BillingWrapper.GetProductsList());
        assertFalse(BillingWrapper.IsPayingUser());

        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        // Without payNextFlow the flow ends as USER_CANCELED and nothing becomes owned.
        await("onPurchaseFinished, gems;;;false;0;USER_CANCELED)");
        assertNull(BillingWrapper.GetPurchase("gems"));

        BillingClient.payNextFlow();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        // Successful purchases carry order ids starting with "GPA.".
        await("onPurchaseFinished, gems;GPA.");
        assertTrue(BillingWrapper.GetPurchase("gems").startsWith("gems;GPA."));
        assertTrue(BillingWrapper.IsPayingUser());

        BillingWrapper.Consume("gems");
        await("onConsumeFinished, gems;GPA.");
        // await returns the whole log, so this checks that the log holds a consume message once
        // some message ends in ";true)".
        assertTrue(await(";true)").contains("onConsumeFinished"));
        BillingWrapper.UpdatePurchases();
        // Count two because start already produced one purchase update message.
        await("onPurchasesUpdateFinished, true", 2);
        assertNull(BillingWrapper.GetPurchase("gems"));
        // After the consume, MarkPayingUser must still leave the user counted as paying.
        BillingWrapper.MarkPayingUser();
        assertTrue(BillingWrapper.IsPayingUser());
    }

    @Test
    public void whiteListedPurchasesAreCheckedByTheReceiptServer() throws Exception {
        ReceiptServer server = ReceiptServer.start();
        // Points the verifier at the local server; cleared in finally so later tests do not
        // inherit it.
        System.setProperty("receipt.verifier.server", server.getAddress());
        try {
            Activity activity = start(new String[]{"gold", "sub_vip"}, new String[]{"gold", "sub_vip"});
            // Read before buying, so it is a lower bound for the purchase time.
            long boughtAfter = System.currentTimeMillis();
            BillingClient.payNextFlow();
            BillingWrapper.BuySubscription(activity, "sub_vip", "shop", null);
            await("onSubscriptionExpirationUpdated, sub_vip;GPA.");
            String unity = await(";SUCCESS)");
            // Cut at the first ";SUCCESS)" in the log; the last ;-separated field before it is the
            // expiry in milliseconds, e.g. "…;false;1234000;SUCCESS)" gives 1234000.
            String expires = unity.substring(0, unity.indexOf(";SUCCESS)"));
            long expiresMillis = Long.parseLong(expires.substring(expires.lastIndexOf(';') + 1));
            assertTrue(unity.contains("onPurchaseFinished, sub_vip;GPA."));
            // One month after the purchase time, in whole seconds.
            assertTrue(expiresMillis >= Instant.ofEpochMilli(boughtAfter).atZone(ZoneOffset.UTC).plusMonths(1).toEpochSecond() * 1000);
            // The upper bound comes from the current time, so the expiry must fall within one
            // calendar month, in UTC, of the span in which the purchase happened.
            assertTrue(expiresMillis <= ZonedDateTime.now(ZoneOffset.UTC).plusMonths(1).toEpochSecond() * 1000);
            assertFalse(BillingWrapper.IsOnFreeTrial());

            Context context = activity.getApplicationContext();
            // The subscription cache's "gbset" entry holds sub_vip after the purchase.
            // ResetSubscriptionExpirations empties it to "{}" once the main looper runs the posted
            // work.
            assertTrue(context.getSharedPreferences("com.topfreegames.billing.subscache", 0).getString("gbset", "").contains("sub_vip"));
            BillingWrapper.ResetSubscriptionExpirations();
            ShadowLooper.idleMainLooper();
            assertEquals("{}", context.getSharedPreferences("com.topfreegames.billing.subscache", 0).getString("gbset", ""));

            BillingClient.payNextFlow();
            BillingWrapper.BuyProduct(activity, "gold", "shop", null);
            // Count two because the subscription purchase already logged one ";SUCCESS)".
            assertTrue(await(";SUCCESS)", 2).contains("onPurchaseFinished, gold;GPA."));
            assertTrue(BillingWrapper.GetPurchase("gold").startsWith("gold;GPA."));
        } finally {
            System.clearProperty("receipt.verifier.server");
            server.stop();
        }
    }

    @Test
    public void purchaseRules() throws Exception {
        Activity activity = start(new String[]{"sword"}, new String[0]);
        // An unknown sku fails, and consuming it reports order_id_not_provided and false.
        BillingWrapper.BuyProduct(activity, "nope", "shop", null);
        await("onPurchaseFinished, nope;;;false;0;FAILED)");
        BillingWrapper.Consume("nope");
        await("onConsumeFinished, nope;order_id_not_provided;false)");

        BillingClient.payNextFlow();
        BillingWrapper.BuyProduct(activity, "sword", "shop", null);
        await("onPurchaseFinished, sword;GPA.");
        BillingClient.payNextFlow();
        BillingWrapper.BuyProduct(activity, "sword", "shop", null);
        // The unconsumed sword is refused as PRODUCT_ALREADY_OWNED even though the next flow would
        // be paid.
        await("onPurchaseFinished, sword;;;false;0;PRODUCT_ALREADY_OWNED)");

        // A second consume of a token is refused while the first is under way.
        PurchasedProductsManager owned = new PurchasedProductsManager();
        owned.addPurchaseInfo(new PurchaseInfo("axe", "order1", "token1"));
        // Built directly, apart from BillingWrapper, around a PurchasedProductsManager that holds
        // one axe purchase.
        PurchaseConsumer consumer = new PurchaseConsumer(BillingClient.newBuilder(activity).build(), new BillingAnalytics(AnalyticsWrapper.instance),
                new BillingWrapper.UnityBillingListener(), owned, new RetryHandler(Executors.newSingleThreadScheduledExecutor()));
        assertNotNull(consumer.getConsumeRunnable("axe"));
        // getConsumeRunnable returns null for a token whose consume is already pending; Unity must
        // then see onConsumeFinished for axe with order1 and false.
        assertNull(consumer.getConsumeRunnable("axe"));
        await("onConsumeFinished, axe;order1;false)");
    }

    @Test
    public void receiptServerAnswersDecideInvalidPurchasesAndFreeTrials() throws Exception {
        Activity activity = start(new String[]{"gold", "sub_trial"}, new String[0]);
        // One hour ahead, in seconds; Result takes seconds, while the Unity message carries the
        // same time in milliseconds.
        long expiresSec = System.currentTimeMillis() / 1000 + 3600;
        // Answers FAILURE for gold, and SUCCESS with the expiry and the true flag for every other
        // sku.
        useReceiptServer(activity, new String[]{"gold", "sub_trial"}, (url, body) -> body.getString("sku").equals("gold")
                ? new Result(ResultCode.FAILURE, null, null, 0, false) : new Result(ResultCode.SUCCESS, null, null, expiresSec, true));
        BillingClient.payNextFlow();
        BillingWrapper.BuyProduct(activity, "gold", "shop", null);
        await("onPurchaseFinished, gold;GPA.");
        // The purchase is first reported with its order id; the server's FAILURE then produces a
        // RECEIPT_INVALID message, and gold is not kept as owned.
        assertTrue(await("RECEIPT_INVALID)").contains(";false;0;RECEIPT_INVALID)"));
        assertNull(BillingWrapper.GetPurchase("gold"));

        assertFalse(BillingWrapper.IsOnFreeTrial());
        BillingClient.payNextFlow();
        BillingWrapper.BuySubscription(activity, "sub_trial", "shop", null);
        // The subscription message ends with true, the expiry × 1000 and SUCCESS, after which
        // IsOnFreeTrial turns true.
        await(";true;" + expiresSec * 1000 + ";SUCCESS)");
        assertTrue(BillingWrapper.IsOnFreeTrial());
    }
}
