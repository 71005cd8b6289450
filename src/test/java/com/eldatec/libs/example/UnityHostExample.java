/*
 * Runs the library end to end as a Unity game would, printing each step and what comes back. It
 * launches U8UnityActivity and uses analytics and GDPR. It then starts billing for the store named
 * by the store system property, buys and consumes a product, and opens BillingActivity with a deep
 * link. After that it drives the U8 channel through a listener proxy that prints every call, and
 * ends with a native popup. idle() follows most steps because answers arrive both through the main
 * looper and from store threads.
 */
package com.eldatec.libs.example;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import com.beltatia.integrations.u8sdk.U8UATracker;
import com.beltatia.integrations.u8sdk.U8UnityActivity;
import com.beltatia.integrations.u8sdk.U8UnityListener;
import com.beltatia.integrations.u8sdk.U8UnityWrapper;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.androidpopup.NativePopupManager;
import com.eldatec.libs.billing.unity.BillingActivity;
import com.eldatec.libs.billing.unity.BillingWrapper;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.u8.sdk.PayParams;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does Unity's part. Android (Robolectric) launches the activities; this makes the calls
 * a game's scripts make and prints what comes back to Unity. Run with
 * {@code mvn -B test -Dtest=UnityHostExample} (add {@code -Dstore=amazon} for the Amazon store).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static void say(String line) {
        // The ">>> " prefix sets the example's own lines apart from log output on the same stream.
        System.out.println(">>> " + line);
    }

    /** Lets the answers come: some are posted to the main looper, some sent from store threads. */
    private static void idle() throws InterruptedException {
        // Twenty rounds of idling the main looper and sleeping 25 ms, about half a second, give
        // store threads time to answer.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log, including the messages to Unity, to standard output next to the
        // say lines.
        ShadowLog.stream = System.out;
        ActivityController<U8UnityActivity> launch = Robolectric.buildActivity(U8UnityActivity.class).setup();
        U8UnityActivity activity = launch.get();

        say("Analytics and GDPR");
        GDPRHelper gdpr = new GDPRHelper.Builder(activity).build();
        AnalyticsWrapper.Init(activity, true, "example-api-key");
        AnalyticsWrapper.LogEvent("level_start", Collections.singletonMap("level", "1"), false);
        AnalyticsWrapper.TrackScreen("MainMenu");
        idle();
        say("GetSessionCount = " + AnalyticsWrapper.GetSessionCount() + ", consent = " + gdpr.getCurrentConsent());

        say("Billing (" + System.getProperty("store", "google") + ")");
        // Any value other than "amazon", or none, takes the Google Play path.
        boolean amazon = "amazon".equals(System.getProperty("store"));
        String[] products = {"gems_100", "no_ads"};
        String[] subscriptions = {"vip_monthly"};
        for (String sku : products) {
            // what the store's console holds
            if (amazon) {
                // Amazon products are consumables with a dollar price; the Google branch builds
                // SkuDetails JSON of type inapp with a euro price.
                PurchasingService.addToCatalog(new Product(sku, ProductType.CONSUMABLE, "Title of " + sku, "$0.99", sku));
            } else {
                BillingClient.addToCatalog(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\","
                        + "\"price\":\"0,99 €\",\"price_currency_code\":\"EUR\",\"title\":\"Title of " + sku + "\"}"));
            }
        }
        if (amazon) {
            BillingWrapper.InitAmazon(activity, products, subscriptions, true);
        } else {
            BillingWrapper.Init(activity, "example-public-key", products, subscriptions, true);
        }
        idle();
        // Asks for the product list again after start-up.
        BillingWrapper.UpdateProducts();
        idle();
        say("IsAvailable = " + BillingWrapper.IsAvailable() + ", GetProductsList = " + BillingWrapper.GetProductsList());
        // No payNextFlow or payNextPurchase call precedes this buy, so by the tests' behaviour it
        // ends canceled or failed. The map is passed as the last argument.
        BillingWrapper.BuyProduct(activity, "gems_100", "shop", Collections.singletonMap("offer", "starter"));
        idle();
        BillingWrapper.Consume("gems_100");
        idle();
        BillingWrapper.UpdatePurchases();
        idle();

        say("BillingActivity with a deep link");
        Robolectric.buildActivity(BillingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/offer?id=7"))).setup();

        say("U8 channel");
        U8UnityWrapper u8 = activity.getU8Wrapper();
        // The proxy implements every listener method, printing the method name and arguments, and
        // returns null.
        u8.setup((U8UnityListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {U8UnityListener.class}, (proxy, method, args) -> {
                    StringBuilder line = new StringBuilder("U8UnityListener." + method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        line.append(' ').append(arg);
                        // the result objects Unity reads field by field
                        if (arg != null && arg.getClass().getPackage() == U8UnityListener.class.getPackage()) {
                            for (Field field : arg.getClass().getFields()) {
                                line.append(' ').append(field.getName()).append('=').append(field.get(arg));
                            }
                        }
                    }
                    say(line.toString());
                    return null;
                }));
        u8.init();
        idle();
        u8.login();
        idle();
        // Pauses and resumes the activity, as when the game leaves and comes back, before paying.
        launch.pause().resume();
        u8.pay(new PayParams());
        idle();
        u8.showProtocol();
        idle();
        // The latest dialog is the one showProtocol opened.
        say("protocol dialog shown: " + ShadowAlertDialog.getLatestDialog().isShowing());
        u8.exitWithDialog();
        idle();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Presses the exit dialog's positive button; the next line prints whether the activity is
        // finishing afterwards.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        say("exit dialog answered, still running: " + !activity.isFinishing());
        // Role and purchase actions reach the UA tracker with only a few fields set.
        U8UATracker.RoleAction role = new U8UATracker.RoleAction();
        role.roleID = "role-1";
        u8.getUaTracker().enterGame(role);
        U8UATracker.BuyAction buy = new U8UATracker.BuyAction();
        buy.productID = "gems_100";
        buy.success = true;
        u8.getUaTracker().buy(buy);

        say("Native popup");
        // The popup's callback prints each button code; the positive button is pressed right
        // after.
        new NativePopupManager(button -> say("OnPopupClicked(" + button + ")"))
                .ShowDialogPopup("Rate", "Enjoying the game?", "Yes", "No");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
