/*
 * Drives BillingWrapper's Amazon path the way Unity scripts would and checks the messages it sends
 * back, read from the "Unity" log tag. Products are added to PurchasingService's catalog before
 * InitAmazon. A purchase succeeds only after PurchasingService.payNextPurchase; otherwise it
 * fails. expect() consumes log entries in order through the seen counter, so every message must be
 * expected exactly once, group by group. tearDown clears the static BillingWrapper.instance so no
 * wrapper carries over into the next test.
 */
package com.eldatec.libs.billing.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.unity.BillingWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
    /**
     * Prefix of every logged Unity message. expect cuts it and the final character to leave
     * "method, argument", e.g. "onPurchasesUpdateFinished, true".
     */
    private static final String TO = "UnitySendMessage(TFGBillingManagerBinding, ";
    private Activity activity;
    /**
     * Number of Unity log entries already matched; expect only reads entries after this index.
     */
    private int seen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsWrapper.Init(activity, false, "key");
        // Clearing the log here lines seen, which starts at 0 in each new instance, up with the
        // first billing message.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        BillingWrapper.instance = null;
    }

    /** Runs the posted work, then compares the next messages Unity gets (each from its own thread). */
    private void expect(String... messages) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 5 s for enough new entries. If fewer arrive, the subList below throws rather
        // than comparing a short list.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("Unity").size() < seen + messages.length && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        List<String> got = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").subList(seen, seen + messages.length)) {
            got.add(item.msg.substring(TO.length(), item.msg.length() - 1));
        }
        seen += messages.length;
        List<String> want = new ArrayList<>(Arrays.asList(messages));
        // Sorting both lists makes the check order-free within one call, since each message comes
        // from its own thread and may arrive in any order.
        Collections.sort(got);
        Collections.sort(want);
        assertEquals(want, got);
    }

    private void start(String sku, ProductType type) throws InterruptedException {
        PurchasingService.addToCatalog(new Product(sku, type, "Gems", "$0.99", "100 gems"));
        BillingWrapper.InitAmazon(activity, new String[]{sku}, new String[0], false);
        // InitAmazon must report both the start and the product update before a test goes on.
        expect("onBillingStarted, true", "onProductsUpdateFinished, true");
    }

    @Test
    public void buysConsumesAndUpdatesAsUnityCalls() throws InterruptedException {
        start("job.gems", ProductType.CONSUMABLE);
        assertTrue(BillingWrapper.IsAvailable());
        // Product list entry format: sku;title;price;description followed by a trailing separator.
        assertEquals("job.gems;Gems;$0.99;100 gems;", BillingWrapper.GetProductsList());

        BillingWrapper.BuyProduct(activity, "job.gems", "shop", null);
        // With no payNextPurchase call yet, the purchase fails: empty receipt fields, false, 0 and
        // FAILED.
        expect("onPurchaseFinished, job.gems;;;false;0;FAILED");

        PurchasingService.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "job.gems", "shop", null);
        shadowOf(Looper.getMainLooper()).idle();
        // GetPurchase returns "sku;receipt;…", so element 1 is the receipt the store issued. The
        // success message carries it in both receipt fields.
        String receipt = BillingWrapper.GetPurchase("job.gems").split(";")[1];
        expect("onPurchaseFinished, job.gems;" + receipt + ";" + receipt + ";false;0;SUCCESS");

        BillingWrapper.Consume("job.gems");
        expect("onConsumeFinished, job.gems;" + receipt + ";true");
        BillingWrapper.UpdatePurchases();
        expect("onPurchasesUpdateFinished, true");
        // After the consume and a fresh purchase query, the product is no longer owned.
        assertNull(BillingWrapper.GetPurchase("job.gems"));
    }

    @Test
    public void refusesUnknownProductOwnedProductAndUnknownConsume() throws InterruptedException {
        start("rule.sword", ProductType.ENTITLED);
        // A sku missing from the catalog fails right away.
        BillingWrapper.BuyProduct(activity, "rule.none", null, null);
        expect("onPurchaseFinished, rule.none;;;false;0;FAILED");

        PurchasingService.payNextPurchase();
        // Only one purchase is paid. The first buy of the entitled product succeeds and the second
        // is refused as PRODUCT_ALREADY_OWNED. expect's sorting hides the order in which the two
        // arrive.
        BillingWrapper.BuyProduct(activity, "rule.sword", null, null);
        BillingWrapper.BuyProduct(activity, "rule.sword", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        expect("onPurchaseFinished, " + BillingWrapper.GetPurchase("rule.sword") + ";false;0;SUCCESS",
                "onPurchaseFinished, rule.sword;;;false;0;PRODUCT_ALREADY_OWNED");

        // Consuming a sku with no purchase reports order_id_not_provided and false.
        BillingWrapper.Consume("rule.none");
        expect("onConsumeFinished, rule.none;order_id_not_provided;false");
    }
}
