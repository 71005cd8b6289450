/*
 * Startup is a chain of service callbacks. Registering the listener and asking for user data
 * leads, on success, to a product data request and a silent full purchase-history request.
 * Products and purchases are cached in maps keyed by SKU; the IBilling getters read these maps and
 * consumeProduct drains the purchases. Each request returns a RequestId. Purchase requests are
 * matched back to their product through purchaseRequests, and a purchase-update request's id in
 * reportedUpdates decides whether the listener hears of it.
 */
package com.eldatec.libs.billing.amazon

import android.app.Activity
import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.core.Logger

/**
 * Billing on the Amazon Appstore's purchasing service. It reports through the same
 * [BillingListener] and [BillingAnalytics] calls as the Google billing. The service answers on
 * the main thread, where the wrapper also calls in.
 */
class AmazonBilling(
    context: Context,
    private val productIds: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener
) : IBilling {

    /** Set once the service gave the user data; billing is available from then on. */
    private var userData: UserData? = null

    /**
     * Replaced whole on each successful product data response, and keyed by SKU.
     */
    private var products = emptyMap<String, Product>()

    /**
     * One entry per SKU: a later receipt for the same SKU replaces the earlier one.
     */
    private val purchases = mutableMapOf<String, PurchaseInfo>()

    /**
     * Filled at request time and read when the purchase succeeds, so a second request for the same
     * product overwrites the params of the first.
     */
    private val analyticsParamsByProductId = mutableMapOf<String, Map<String, String>>()

    /** The product asked for by each purchase request. */
    private val purchaseRequests = mutableMapOf<RequestId, String>()

    /** Purchase update requests whose end the listener hears of (not the silent one at start). */
    private val reportedUpdates = mutableSetOf<RequestId>()

    private val purchasingListener = object : PurchasingListener {
        override fun onUserDataResponse(response: UserDataResponse) {
            // The listener hears of startup either way, before the follow-up requests are made.
            val success = response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL
            if (success) {
                userData = response.userData
                Logger.log(this@AmazonBilling, "Amazon user; userId=${response.userData.userId}")
            }
            billingListener.onBillingStarted(success)
            if (success) {
                updateProductsList()
                // Silent and with reset true, so the full purchase history is loaded without
                // reporting cancellations or a finish to the listener.
                requestPurchaseUpdates(false, true)
            }
        }

        override fun onProductDataResponse(response: ProductDataResponse) {
            val success = response.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL
            if (success) {
                products = response.productData.toMap()
            }
            // A failed response keeps the previous products but is still reported, with false.
            billingListener.onProductsUpdateFinished(success)
        }

        override fun onPurchaseResponse(response: PurchaseResponse) {
            // Responses to requests not made here are ignored, and removing the entry means each
            // request is answered only once.
            val sku = purchaseRequests.remove(response.requestId) ?: return
            val status = response.requestStatus
            Logger.log(this@AmazonBilling, "onPurchaseResponse; productId=$sku, status=$status")
            when (status) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                    val receipt = response.receipt
                    billingAnalytics.onPurchaseSucceeded(sku, receipt.receiptId, receipt.purchaseDate.time, "purchased")
                    // store runs before the listener is called, so getPurchase already returns the
                    // purchase inside the callback.
                    billingListener.onPurchaseFinished(store(receipt), BillingListener.PurchaseResult.SUCCESS)
                    billingAnalytics.onPurchaseFlowCompleted(sku, receipt.receiptId, analyticsParamsByProductId[sku])
                }
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                    billingAnalytics.onPurchaseFailedItemOwned(sku)
                    billingListener.onPurchaseFinished(PurchaseInfo(sku), BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED)
                }
                PurchaseResponse.RequestStatus.INVALID_SKU -> {
                    billingAnalytics.onPurchaseFailedItemUnavailable(sku)
                    billingListener.onPurchaseFinished(PurchaseInfo(sku), BillingListener.PurchaseResult.SKU_INVALID)
                }
                else -> {
                    // Other statuses are reported with their enum ordinal and name as the error
                    // code and message.
                    billingAnalytics.onPurchaseFailed_GeneralIssue(sku, status.ordinal, status.name)
                    billingListener.onPurchaseFinished(PurchaseInfo(sku), BillingListener.PurchaseResult.FAILED)
                }
            }
        }

        override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
            // True only for requests made with report set, e.g. from updatePurchasesList. The
            // entry is removed because each later page gets a new id.
            val report = reportedUpdates.remove(response.requestId)
            val status = response.requestStatus
            // On failure no cached purchase changes, and only a reported request tells the
            // listener.
            if (status != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                billingAnalytics.onRestorePurchasesFailed(status.ordinal, status.name)
                if (report) billingListener.onPurchasesUpdateFinished(false)
                return
            }
            for (receipt in response.receipts) {
                // A canceled receipt drops the cached purchase for its SKU.
                if (receipt.isCanceled) {
                    purchases.remove(receipt.sku)
                    if (report) billingListener.onCancelProduct(receipt.sku)
                } else {
                    store(receipt)
                }
            }
            if (response.hasMore()) {
                // The next page keeps the report flag but not reset, so it continues from this
                // page. For example, a reported restore over two pages calls
                // onPurchasesUpdateFinished(true) once, after the second page.
                requestPurchaseUpdates(report, false)
            } else {
                // Analytics hears of every completed restore, silent ones included.
                billingAnalytics.onRestorePurchasesSucceeded()
                if (report) billingListener.onPurchasesUpdateFinished(true)
            }
        }
    }

    init {
        // Registered before getUserData so that the first response has a listener.
        PurchasingService.registerListener(context, purchasingListener)
        PurchasingService.getUserData()
    }

    private fun requestPurchaseUpdates(report: Boolean, reset: Boolean) {
        // Reset true asks for the whole history, and false asks for the next page.
        val requestId = PurchasingService.getPurchaseUpdates(reset)
        if (report) reportedUpdates += requestId
    }

    /** The receipt id serves as both order id and token. */
    private fun store(receipt: Receipt): PurchaseInfo {
        // Expiry times are not tracked on this store and stay 0.
        val purchaseInfo = PurchaseInfo(receipt.sku, receipt.receiptId, receipt.receiptId,
            receipt.productType == ProductType.SUBSCRIPTION, 0)
        purchases[receipt.sku] = purchaseInfo
        return purchaseInfo
    }

    /**
     * False until a successful user data response; a failed response leaves it false.
     */
    override fun checkIfBillingIsAvailable(): Boolean = userData != null

    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val productId = consumeOperation.productId
        billingAnalytics.onConsumeRequested(productId)
        Logger.log(this, "Consuming product; productId=%s", productId)
        // Removed before the fulfillment notice, so a second consume of the same purchase fails as
        // unknown.
        val purchase = purchases.remove(productId)
        if (purchase == null) {
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase")
            // With no stored purchase there is no receipt id, so a fixed order id text is reported
            // instead.
            billingListener.onConsumeFinished(ConsumeInfo(productId, "order_id_not_provided"), false)
            return
        }
        // Fulfillment is reported with the receipt id that store kept as the order id.
        PurchasingService.notifyFulfillment(purchase.orderId, FulfillmentResult.FULFILLED)
        billingAnalytics.onConsumeSucceeded(productId)
        billingListener.onConsumeFinished(ConsumeInfo(productId, purchase.orderId), true)
    }

    override fun getProduct(productId: String): ProductInfo? {
        // The currency code is left empty on this store.
        return products[productId]?.let { ProductInfo(it.title, it.price, it.description, it.sku, "") }
    }

    override fun getProductsList(): List<ProductInfo> = products.keys.mapNotNull { getProduct(it) }

    override fun getPurchase(productId: String): PurchaseInfo? = purchases[productId]

    override fun getPurchases(): List<PurchaseInfo> = purchases.values.toList()

    override fun onDestroy() {
        // The purchasing service holds nothing to release.
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        // Same as the long form, with no game location and empty tracking params.
        requestPurchase(productId, activity, null, emptyMap())
    }

    override fun requestPurchase(productId: String, activity: Activity, gameLocation: String?,
                                 customTrackingParams: Map<String, String>?) {
        Logger.log(this, "Requesting purchase; productId=$productId")
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)
        // Stored even when the product turns out to be unknown below.
        analyticsParamsByProductId[productId] = customTrackingParams ?: emptyMap()
        // Checked against the cached product data, so any purchase asked for before the first
        // successful product response fails at once without calling the service.
        if (!products.containsKey(productId)) {
            billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation)
            billingListener.onPurchaseFinished(PurchaseInfo(productId), BillingListener.PurchaseResult.FAILED)
        } else {
            // The request id links the later purchase response back to this product.
            purchaseRequests[PurchasingService.purchase(productId)] = productId
        }
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        // Subscriptions take the purchase path, and the product type on the receipt marks them
        // later.
        requestPurchase(productId, activity)
    }

    /** Ids to replace have no meaning on this store. */
    override fun requestSubscription(productId: String, activity: Activity, gameLocation: String?,
                                     customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?) {
        requestPurchase(productId, activity, gameLocation, customTrackingParams)
    }

    override fun resetSubscriptionExpirations() {
        // No subscription expirations are cached on this store.
    }

    override fun updateProductsList() {
        Logger.log(this, "Updating product list")
        // Asks for exactly the product ids given at construction.
        PurchasingService.getProductData(productIds.toSet())
    }

    override fun updatePurchasesList() {
        Logger.log(this, "Updating purchases")
        billingAnalytics.onRestorePurchasesRequested()
        // Unlike the silent startup request, this one is reported: its last page ends in
        // onPurchasesUpdateFinished.
        requestPurchaseUpdates(true, true)
    }
}
