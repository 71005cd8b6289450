// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.PurchasingService (the Appstore
// purchasing service can't be had here). No network: answers are posted to the registered listener
// on the main thread; products come from the catalog a caller registered (the store's console
// setup), none otherwise; a purchase ends FAILED (unpaid) unless a caller's payNextPurchase() made
// it pay (each purchase request uses that call up, whatever it answers), and a paid one gets a
// receipt with a generated id and stays owned until a consumable is fulfilled.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    private static final Map<String, Product> catalog = new HashMap<>();
    /** Owned receipts by sku. */
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();
    private static final UserData user = new UserData(UUID.randomUUID().toString());
    private static PurchasingListener listener;
    private static boolean paysNext;

    private PurchasingService() {
    }

    /** Stand-in only: sets up a product in the store's catalog. */
    public static void addToCatalog(Product product) {
        catalog.put(product.getSku(), product);
    }

    /** Stand-in only: the next purchase is paid. */
    public static void payNextPurchase() {
        paysNext = true;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        answer(() -> listener.onUserDataResponse(
                new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> found = new HashMap<>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                found.put(sku, catalog.get(sku));
            }
        }
        answer(() -> listener.onProductDataResponse(
                new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        Receipt receipt = null;
        boolean pays = paysNext;
        paysNext = false;
        PurchaseResponse.RequestStatus status;
        if (!catalog.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (owned.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (!pays) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, catalog.get(sku).getProductType(), new Date(), null);
            owned.put(sku, receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        PurchaseResponse response = new PurchaseResponse(id, status, receipt);
        answer(() -> listener.onPurchaseResponse(response));
        return id;
    }

    /** All owned receipts, in one page. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(owned.values()), false);
        answer(() -> listener.onPurchaseUpdatesResponse(response));
        return id;
    }

    /** A fulfilled consumable is no longer owned. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        owned.values().removeIf(r -> r.getReceiptId().equals(receiptId) && r.getProductType() == ProductType.CONSUMABLE);
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
