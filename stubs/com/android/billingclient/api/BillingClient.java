// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served here.
// A local store with no network: it sells the products registered in its catalog (the store
// console's setup) and ends every purchase flow unpaid, unless a caller's own payNextFlow() made
// the next flow pay.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    private static boolean payNextFlow;

    /** The store console: makes a product (with its "type") available to every client. */
    public static synchronized void addToCatalog(SkuDetails product) {
        catalog.put(product.getSku(), product);
    }

    /** Makes the next purchase flow end paid instead of canceled. */
    public static synchronized void payNextFlow() {
        payNextFlow = true;
    }

    private static synchronized boolean takePayment() {
        boolean pay = payNextFlow;
        payNextFlow = false;
        return pay;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private final Map<String, String> ownedTypes = new LinkedHashMap<>();
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = catalog.get(sku);
                if (details != null && details.getType().equals(params.getSkuType())) found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        if (details == null) return result(BillingResponseCode.DEVELOPER_ERROR);
        List<Purchase> purchases = new ArrayList<>();
        boolean pays = takePayment();
        int code;
        synchronized (this) {
            if (SkuType.INAPP.equals(details.getType()) && owns(details.getSku())) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (!pays) {
                code = BillingResponseCode.USER_CANCELED;
            } else {
                Purchase purchase = newPurchase(details);
                String oldToken = params.getOldPurchaseToken();
                if (oldToken != null) {
                    owned.remove(oldToken);
                    ownedTypes.remove(oldToken);
                }
                owned.put(purchase.getPurchaseToken(), purchase);
                ownedTypes.put(purchase.getPurchaseToken(), details.getType());
                purchases.add(purchase);
                code = BillingResponseCode.OK;
            }
        }
        listener.onPurchasesUpdated(result(code), code == BillingResponseCode.OK ? purchases : null);
        return result(BillingResponseCode.OK);
    }

    private boolean owns(String sku) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSku().equals(sku)) return true;
        }
        return false;
    }

    private Purchase newPurchase(SkuDetails details) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            if (SkuType.SUBS.equals(details.getType())) json.put("kind", "androidpublisher#subscriptionPurchase");
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (ownedTypes.get(entry.getKey()).equals(skuType)) list.add(entry.getValue());
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean wasOwned;
        synchronized (this) {
            wasOwned = owned.remove(token) != null;
            ownedTypes.remove(token);
        }
        responseListener.onConsumeResponse(result(wasOwned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (this) {
            Purchase purchase = owned.get(token);
            if (purchase != null) {
                try {
                    owned.put(token, new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), purchase.getSignature()));
                    code = BillingResponseCode.OK;
                } catch (JSONException e) {
                    code = BillingResponseCode.ERROR;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(code));
    }
}
