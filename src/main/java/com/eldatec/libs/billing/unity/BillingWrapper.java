/*
 * Bridges Unity calls to one static BillingManager. Init or InitAmazon builds the manager once
 * through CreateBuilder, which also creates the main-thread Handler. Purchase, update and consume
 * calls are posted to that handler, so they return at once, and results reach Unity later through
 * UnityBillingListener as strings delimited by semicolons. Query methods call the manager on the
 * caller's thread and flatten its objects to strings. Before a successful init, instance and
 * handler are null.
 */
package com.eldatec.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.BillingManagerBuilder;
import com.eldatec.libs.billing.BillingManagerSettings;
import com.eldatec.libs.billing.ConsumeInfo;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

public class BillingWrapper {

    /**
     * Null until Init or InitAmazon runs. Validate stops a second build.
     */
    public static BillingManager instance;

    private static boolean debug;

    private static Handler handler;

    /**
     * Returned to the manager by the payload builder each time it asks, so SetCustomPayload can
     * change it after init. It may be null.
     */
    private static Map<String, String> customPayload;

    private static BillingManagerBuilder CreateBuilder(Activity activity, boolean debug) {

        BillingWrapper.debug = debug;

        // Main-looper handler that the Buy, Update and Consume methods post through.
        handler = new Handler(Looper.getMainLooper());

        if (debug) {
            Logger.setEnabled(true);
        }

        // AnalyticsWrapper.instance is read at this moment, so it is null here if analytics was
        // not initialized first.
        return new BillingManagerBuilder(new BillingManagerSettings(activity, AnalyticsWrapper.instance, new UnityBillingListener()))
                .withPayloadBuilder(new PayloadBuilder() {
                    @Override
                    public Map<String, String> onPayloadRequested() {
                        return BillingWrapper.customPayload;
                    }
                })
                .withDebug(debug);
    }

    /**
     * Splits on ";": field 0 becomes the fourth constructor argument and fields 1 and 2 the first
     * two. For example, "x;y;z" gives ProductInfo("y","z","","x",""). Fields after the third are
     * ignored, and fewer than three throw ExceptionInInitializerError.
     */
    private static ProductInfo DecodeProductString(String productString) {
        String[] details = productString.split(";");

        if (details.length < 3) {
            throw new ExceptionInInitializerError("Wrong product string for xiaomi");
        }

        return new ProductInfo(details[1], details[2], "", details[0], "");
    }

    private static ProductInfo[] DecodeProductsArray(String[] productsString) {
        // A null input gives an empty array instead of failing.
        if (productsString == null) {
            return new ProductInfo[0];
        }

        ProductInfo[] products = new ProductInfo[productsString.length];

        for (int i = 0; i < products.length; i++) {
            products[i] = DecodeProductString(productsString[i]);
        }

        return products;
    }

    /**
     * Logs and returns false once instance is set, which makes repeated init calls do nothing.
     */
    private static boolean Validate() {
        if (instance != null) {
            Logger.warn(BillingWrapper.class, "Already initialized");
            return false;
        }

        return true;
    }

    public static void Init(Activity activity, String androidKey, String[] productsString, String[] subscriptionsString, boolean debug) {
        if (!Validate()) {
            return;
        }

        Logger.log(activity, "Initializing Google Billing");

        // Both arrays pass through Arrays.asList, which needs non-null arrays.
        instance = CreateBuilder(activity, debug)
                .withGoogle(androidKey, Arrays.asList(subscriptionsString))
                .withProducts(Arrays.asList(productsString))
                .build();
    }

    public static void InitAmazon(final Activity activity, String[] productsString, String[] subscriptionsString, boolean debug) {
        if (!Validate()) {
            return;
        }

        Logger.log(activity, "Initializing Amazon Billing");

        // Only the product list reaches the builder on this path.
        instance = CreateBuilder(activity, debug)
                .withAmazon()
                .withProducts(Arrays.asList(productsString))
                .build();
    }

    public static void BuyProduct(final Activity activity, final String productId, final String gameLocation, final Map<String, String> customDataMap) {
        // Posting moves the purchase request onto the main thread. The outcome arrives later
        // through onPurchaseFinished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestPurchase(productId, activity, gameLocation, customDataMap);
            }
        });
    }

    public static void BuySubscription(final Activity activity, final String productId, final String gameLocation, final Map<String, String> customDataMap) {
        // Passing null means no existing subscriptions are replaced.
        BuySubscription(activity, productId, gameLocation, customDataMap, null);
    }

    public static void BuySubscription(final Activity activity, final String productId, final String gameLocation, final Map<String, String> customDataMap, final String[] subscriptionIdsToReplace) {
        Log.d("Unity wrapper", "Calling buy subscription");
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestSubscription(productId, activity, gameLocation, customDataMap, subscriptionIdsToReplace);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, unlike the posted calls.
     */
    public static boolean IsAvailable() {
        return instance.checkIfBillingIsAvailable();
    }

    public static void UpdateProducts() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updateProductsList();
            }
        });
    }

    public static void UpdatePurchases() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updatePurchasesList();
            }
        });
    }

    public static void Consume(final String productId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.consumeProduct(productId);
            }
        });
    }

    public static String GetProduct(final String productId) {
        ProductInfo productInfo = instance.getProduct(productId);

        // Null when the manager has no product with this id.
        if (productInfo == null) {
            return null;
        }

        return productInfo.toBuilderString();
    }

    public static String GetPurchase(final String productId) {
        PurchaseInfo purchaseInfo = instance.getPurchase(productId);

        if (purchaseInfo == null) {
            return null;
        }

        // Returns sku;orderId;token.
        return purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken();
    }

    public static String GetProductsList() {
        StringBuilder builder = new StringBuilder();

        // Entries are each product's GetProduct string, joined by "|" with none after the last.
        // Two products give "A|B", and an empty list gives "".
        Iterator<ProductInfo> iterator = instance.getProductsList().iterator();

        while (iterator.hasNext()) {
            ProductInfo productInfo = iterator.next();

            builder.append(GetProduct(productInfo.getSku()));

            if (iterator.hasNext()) {
                builder.append("|");
            }
        }

        return builder.toString();
    }

    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    public static void MarkPayingUser() {
        instance.setPayingUser(true);
    }

    public static void SetCustomPayload(Map<String, String> payload) {
        customPayload = payload;
    }

    public static boolean IsPayingUser() {
        return instance.isPayingUser();
    }

    public static boolean IsOnFreeTrial() {
        return instance.isOnFreeTrial();
    }

    public static void SetCustomPlayerId(final String customPlayerId) {
        // The closure captures the id. Each call installs a new provider in place of the previous
        // one.
        CustomPlayerIdProvider provider = new CustomPlayerIdProvider() {
            @Override
            public String onCustomPlayerIdRequested() {
                return customPlayerId;
            }
        };

        instance.setCustomPlayerIdProvider(provider);
    }

    static class UnityBillingListener implements BillingListener {

        /**
         * Name of the Unity GameObject that UnitySendMessage targets.
         */
        public static final String TARGET_CLASS = "TFGBillingManagerBinding";

        private void sendUnityEvent(final String functionName, final String parameters) {
            // Each message goes out from its own new thread, so a listener callback never waits on
            // Unity. Separate threads do not guarantee that messages arrive in the order they were
            // sent.
            Thread thread = Executors.defaultThreadFactory().newThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(TARGET_CLASS, functionName, parameters);
                }
            });

            thread.start();
        }

        @Override
        public void onBillingStarted(boolean successful) {
            Logger.log(this, "onBillingStarted; success=%b", successful);

            sendUnityEvent("onBillingStarted", Boolean.toString(successful));
        }

        @Override
        public void onException(@NotNull Exception e) {
            Logger.warn(this, "onException", e);
        }

        @Override
        public void onRefundProduct(@NotNull final String productId) {
            Logger.log(this, "onRefundProduct; productId=%s", productId);

            sendUnityEvent("onRefundProduct", productId);
        }

        @Override
        public void onCancelProduct(@NotNull final String productId) {
            Logger.log(this, "onCancelProduct; productId=%s", productId);

            sendUnityEvent("onCancelProduct", productId);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo info) {

            Logger.log(this, "onSubscriptionExpirationUpdated", info.getSku(), info.getSubscriptionExpireTime());

            // Sends sku;orderId;token;expireTime.
            sendUnityEvent("onSubscriptionExpirationUpdated", "" + info.getSku() + ";" + info.getOrderId() + ";" + info.getToken() + ";" + info.getSubscriptionExpireTime());
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo result, @NotNull BillingListener.PurchaseResult resultCode) {
            Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", result, resultCode);

            StringBuilder data = new StringBuilder();

            // With a result, Unity gets six fields:
            // sku;orderId;token;isSubscription;expireTime;code. With a null result, it gets only
            // the code name.
            if (result != null) {
                data.append(result.getSku()).append(';')
                        .append(result.getOrderId()).append(';')
                        .append(result.getToken()).append(';')
                        .append(result.isSubscription()).append(';')
                        .append(result.getSubscriptionExpireTime()).append(';');
            }

            data.append(resultCode.name());

            sendUnityEvent("onPurchaseFinished", data.toString());
        }

        @Override
        public void onConsumeFinished(ConsumeInfo info, boolean successful) {
            Logger.log(this, "onConsumeFinished; productId=%s, orderId=%s success=%b", info.getProductId(), info.getOrderId(), successful);
            // Sends productId;orderId;true or false.
            sendUnityEvent("onConsumeFinished", info.getProductId() + ";" + info.getOrderId() + ";" + successful);
        }

        @Override
        public void onPurchasesUpdateFinished(boolean allPurchasesFound) {
            Logger.log(this, "onPurchasesUpdateFinished; success=%b", allPurchasesFound);

            sendUnityEvent("onPurchasesUpdateFinished", Boolean.toString(allPurchasesFound));
        }

        @Override
        public void onProductsUpdateFinished(boolean allProductsFound) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", allProductsFound);
            sendUnityEvent("onProductsUpdateFinished", Boolean.toString(allProductsFound));
        }
    }


}
