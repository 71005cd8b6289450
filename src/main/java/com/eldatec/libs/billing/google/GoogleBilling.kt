/*
 * Adapts the Play BillingClient to the IBilling interface. Construction starts a connection, and
 * each successful setup runs setupListener, which reports availability, reloads subscription and
 * then in-app product details into currentProducts, and queries owned purchases. Work that needs
 * the service goes through executeServiceRequest, which runs it on the single-thread executor, or
 * reconnects first when the client is not ready. Purchase and subscription requests store tracking
 * params per product id and pass them to purchaseUpdated, along with the current product id and
 * currency code, before launching the billing flow. Consume and restore paths query purchases
 * first and hand the results to purchaseHandler. Failed connections and product queries go to
 * retryHandler.
 */
package com.eldatec.libs.billing.google

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.core.Logger

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Nothing has to be called to start the service; the init block connects as soon as an instance is
 * built.
 */
class GoogleBilling(
    private val billingClient: BillingClient,
    private val productIds: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    private val purchaseHandler: UpdatePurchaseHandler,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val validator: ReceiptVerifier,
    private val purchaseConsumer: PurchaseConsumer,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHandler: RetryHandler,
    private val debug: Boolean,
    context: Context
) : IBilling {

    /**
     * A single thread runs submitted runnables one at a time in the order they arrive. This is why
     * a reconnect's setupListener finishes before the request queued after it.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Reset to empty at the start of each product refresh and filled by addProducts from the SUBS
     * and INAPP responses. Until those arrive, getProduct returns null and purchase requests fail
     * as product-not-found.
     */
    private var currentProducts = emptySet<SkuDetails>()

    /**
     * Holds one entry per product id, and a later request for the same id overwrites the earlier
     * entry. The map is handed to purchaseUpdated and to every PurchaseQuery.
     */
    private val analyticsParamsByProductId = mutableMapOf<String, Map<String, String>>()

    /**
     * Stays empty until addProducts sees a product with a currency code. PurchaseQuery receives
     * whatever value it holds at the moment queryPurchases is called.
     */
    private var currencyCode: String = ""

    /**
     * Lazy, so one Runnable is built and reused by init and by every reconnect in
     * executeServiceRequest. Purchases found here reach purchaseHandler with the flag false, while
     * defaultQueryListener passes true.
     */
    private val setupListener by lazy {
        Runnable {
            billingListener.onBillingStarted(checkIfBillingIsAvailable())

            if (checkIfBillingIsAvailable()) {
                startProductsListUpdate()
                queryPurchases(object : OnQueryPurchasesListener {
                    override fun onPurchasesUpdate(
                        resultCode: Int,
                        purchases: List<PurchaseCompat>,
                        analyticsParams: Map<String, Map<String, String>>
                    ) {
                        purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                    }
                })
            }
        }
    }

    init {
        // The subscription cache is initialised before the first connection attempt. onDestroy and
        // resetSubscriptionExpirations later act on this same cache.
        SubscriptionCache.Init(context, debug)
        startServiceConnection(setupListener)
    }

    /**
     * Appends to the current set rather than replacing it. The currency comes from the first
     * element of the whole set, not of the new batch, so after SUBS returns USD products, an INAPP
     * batch added later leaves the code unchanged.
     */
    internal fun addProducts(productsAvailable: List<SkuDetails>) {
        currentProducts += productsAvailable

        // getting currency code ("USD" for example)
        val product = currentProducts.firstOrNull()
        product?.priceCurrencyCode?.let { newCode ->
            if (!billingAnalytics.isCurrencySet) {
                billingAnalytics.setCurrency(newCode)
            }
            setCurrencyCode(newCode)
        }
        Logger.log(this, "Adding ${productsAvailable.size} products, " +
                "totalling ${currentProducts.size} products")
    }

    /**
     * When the client is not ready, the request waits for a new connection. That connection first
     * reruns setupListener, which refreshes products and purchases, and then queues the request on
     * the executor behind it.
     */
    private fun executeServiceRequest(runnable: Runnable) {
        // execute if billing is available
        if (checkIfBillingIsAvailable()) {
            executor.execute(runnable)
        } else {
            // else:
            // establish connection and execute callback
            retryHandler.resetWaitTime()
            startServiceConnection(Runnable {
                setupListener.run()
                executor.execute(runnable)
            })
        }
    }

    private fun isProductAvailable(productId: String): Boolean {
        return getProduct(productId) != null
    }

    /**
     * Callers check isProductAvailable first. If sku were missing from currentProducts, the
     * builder would get no SkuDetails.
     */
    private fun launchBillingFlow(sku: String, activity: Activity,
                                  purchaseInfo: PurchaseInfo? = null) {
        val flowBuilder = BillingFlowParams.newBuilder()
        currentProducts.firstOrNull{ p -> p.sku == sku }?.let { flowBuilder.setSkuDetails(it) }
        // When purchaseInfo is given, its sku and token mark the subscription that the new
        // purchase replaces.
        purchaseInfo?.let {
            flowBuilder.setOldSku(purchaseInfo.sku, purchaseInfo.token)
        }
        val resultCode = billingClient.launchBillingFlow(activity, flowBuilder.build())
        // Only a launch failure is reported here. An OK response means the flow was shown, and its
        // outcome is not handled in this method.
        if (resultCode.responseCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onPurchaseFailed_GeneralIssue(sku, resultCode.responseCode,
                resultCode.debugMessage)
            billingListener.onPurchaseFinished(PurchaseInfo(sku), BillingListener.PurchaseResult.FAILED)
        }
    }

    internal fun queryPurchases(listener: OnQueryPurchasesListener) {
        // Each query gets its own RetryHandler backed by a new one-thread scheduled pool, separate
        // from the class-level retryHandler.
        executeServiceRequest(PurchaseQuery(billingClient, billingAnalytics, listener, currencyCode,
                RetryHandler(Executors.newScheduledThreadPool(1)), purchasedProductsManager,
                analyticsParamsByProductId))
    }

    /**
     * Get the product details for the list of skus provided
     */
    internal fun querySkuDetailsAsync(itemType: String, skuList: List<String>,
                                      listener: SkuDetailsResponseListener) {
        // Returns without calling the listener when the client is not ready. A product refresh
        // started in that state then ends with no onProductsUpdateFinished call.
        if (!checkIfBillingIsAvailable()) { return }
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build()
        billingClient.querySkuDetailsAsync(params, object: SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                listener.onSkuDetailsResponse(billingResult, skuDetailsList)
            }
        })
    }

    private fun sendProductNotFoundEvent(productId: String, gameLocation: String?) {
        billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation)
        billingListener.onPurchaseFinished(PurchaseInfo(productId), BillingListener.PurchaseResult.FAILED)
    }

    private fun setCurrencyCode(value: String) {
        this.currencyCode = value
        purchaseUpdated.currencyCode = currencyCode
    }

    private fun startConsumeFlow(productId: String) {
        val consumeRunnable = purchaseConsumer.getConsumeRunnable(productId) ?: return
        executeServiceRequest(consumeRunnable)
    }

    /**
     * Runs two chained queries over the same productIds: SUBS first, then INAPP from inside the
     * SUBS callback. Only an OK INAPP response calls onProductsUpdateFinished(true). With an empty
     * productIds, the list is just cleared and the listener is not told.
     */
    internal fun startProductsListUpdate() {
        currentProducts = emptySet()

        if (productIds.isNotEmpty()) {
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, productIds, object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                    val resultCode = billingResult.responseCode
                    Logger.log(this@GoogleBilling, "onSkuDetailsResponse(SUBS) resultCode: ${BillingResponse.getByCode(resultCode).label}")
                    if (resultCode == BillingClient.BillingResponseCode.OK) {
                        addProducts(skuDetailsList ?: emptyList())
                    } else {
                        // A failed SUBS response schedules a retry of the whole update, yet the
                        // INAPP query below still runs for this attempt.
                        retryHandler.retry {
                            startProductsListUpdate()
                        }
                    }

                    // Start in-app product query after subscription query response
                    querySkuDetailsAsync(BillingClient.SkuType.INAPP, productIds, object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                            val resultCode = billingResult.responseCode
                            Logger.log(this@GoogleBilling, "onSkuDetailsResponse(INAPP) resultCode: ${BillingResponse.getByCode(resultCode).label}")
                            if (resultCode == BillingClient.BillingResponseCode.OK) {
                                retryHandler.resetWaitTime()
                                addProducts(skuDetailsList ?: emptyList())
                                billingListener.onProductsUpdateFinished(true)
                            } else {
                                retryHandler.retry {
                                    startProductsListUpdate()
                                }
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * The same executeOnSuccess is kept across retries and disconnects. After the service drops
     * and reconnects, the runnable runs again on the executor.
     */
    internal fun startServiceConnection(executeOnSuccess: Runnable) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val resultCode = billingResult.responseCode
                Logger.log(this@GoogleBilling, "onBillingSetupFinished resultCode: ${BillingResponse.getByCode(resultCode).label}")
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    retryHandler.resetWaitTime()
                    // The callback's runnable is queued on the executor rather than run inline, so
                    // it is serialised with other service requests.
                    executor.execute(executeOnSuccess)
                } else {
                    retryHandler.retry {
                        startServiceConnection(executeOnSuccess)
                    }
                }
            }

            // A disconnect goes through the same retry path as a failed setup and reconnects with
            // the original runnable.
            override fun onBillingServiceDisconnected() {
                retryHandler.retry {
                    startServiceConnection(executeOnSuccess)
                }
            }
        })
    }

    fun consumeAllPurchases() {
        queryPurchases(object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>,
                                           analyticsParams: Map<String, Map<String, String>>) {
                // The list is handled once, then each purchase's consumption is requested and logged.
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                // Every returned purchase is consumed by its sku, whatever resultCode was.
                // startConsumeFlow does nothing when purchaseConsumer has no runnable for a sku,
                // but the consume request is still logged to analytics.
                for (purchase in purchases) {
                    startConsumeFlow(purchase.sku)
                    billingAnalytics.onConsumeRequested(purchase.sku)
                }
            }
        })
    }

    /**
     * The consume is logged before purchases are refreshed. Consumption starts after the refresh
     * reaches purchaseHandler, regardless of its result code.
     */
    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val productId = consumeOperation.productId
        billingAnalytics.onConsumeRequested(productId)
        Logger.log(this, "Consuming product; productId=%s", productId)
        queryPurchases(object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>,
                                           analyticsParams: Map<String, Map<String, String>>) {
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases,false, analyticsParams)
                startConsumeFlow(productId)
            }
        })
    }

    override fun getProduct(productId: String): ProductInfo? {
        Logger.log(this, "Retrieving product; productId=$productId")
        // Linear search over a copy of the set, building a new ProductInfo on each hit. Returns
        // null when the product has not been loaded yet.
        return currentProducts.toList().firstOrNull { p -> p.sku == productId }?.let { ProductInfo(it) }
    }

    override fun getProductsList(): List<ProductInfo> {
        return currentProducts.toList().map { p ->  ProductInfo(p)}
    }

    override fun getPurchase(productId: String): PurchaseInfo? {
        return purchasedProductsManager.getPurchase(productId)
    }

    override fun getPurchases(): List<PurchaseInfo> {
        return purchasedProductsManager.getPurchasedProducts()
    }

    /**
     * Synchronized on this instance, so two calls cannot stop the verifier and destroy the cache
     * at the same time.
     */
    @Synchronized override fun onDestroy() {
        // stop the verifier and destroy the subscription cache
        validator.stopVerifier()
        SubscriptionCache.destroy()
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        requestPurchase(productId, activity, null, emptyMap())
    }

    override fun requestPurchase(productId: String, activity: Activity, gameLocation: String?,
                                 customTrackingParams: Map<String, String>?) {
        Logger.log(this, "Requesting purchase; productId=$productId")
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)

        // A null params map is stored as an empty one, so lookups by product id always find a map
        // after a request.
        analyticsParamsByProductId[productId] = customTrackingParams ?: emptyMap()
        purchaseUpdated.analyticsParams = analyticsParamsByProductId
        if (!isProductAvailable(productId)) {
            // Only the purchase path resets the retry wait here before reporting the missing
            // product. The subscription path reports it without a reset.
            retryHandler.resetWaitTime()
            sendProductNotFoundEvent(productId, gameLocation)
        } else {
            // Recording the product id before launching lets purchaseUpdated match the flow's
            // result to this request.
            purchaseUpdated.currentProductId = productId
            launchBillingFlow(productId, activity)
        }
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        requestSubscription(productId, activity, null, emptyMap(), null)
    }

    override fun requestSubscription(productId: String, activity: Activity, gameLocation: String?,
                                     customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?) {
        Logger.log(this, "Requesting subscription; productId=$productId")
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)

        analyticsParamsByProductId[productId] = customTrackingParams ?: emptyMap()
        purchaseUpdated.analyticsParams = analyticsParamsByProductId

        if (!isProductAvailable(productId)) {
            sendProductNotFoundEvent(productId, gameLocation)
        } else {
            purchaseUpdated.currentProductId = productId
            Logger.log(this, "Google billing launching purchase")
            // This synchronous query runs on the calling thread. Only the first id in idsToReplace
            // is matched against owned subscriptions. For idsToReplace ["monthly"] with "monthly"
            // owned, the flow gets that sku and its purchase token as the old sku. A null or empty
            // array, or no match, launches a plain purchase.
            val queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            val subscriptionToReplace = queryPurchases.purchasesList?.firstOrNull{ p -> p.sku == idsToReplace?.getOrNull(0) }
            val oldSku = subscriptionToReplace?.let { PurchaseInfo(subscriptionToReplace.sku, subscriptionToReplace.orderId, subscriptionToReplace.purchaseToken) }
            launchBillingFlow(productId, activity, oldSku)
        }
    }

    override fun resetSubscriptionExpirations() {
        // In debug builds a failure is rethrown wrapped in RuntimeException. Otherwise it is only
        // logged as a warning.
        try {
            validator.removeAllSubscriptions()
            SubscriptionCache.getInstance().resetSubscriptionExpirations()
        } catch (e: Exception) {
            if (debug) {
                throw RuntimeException(e)
            }
            Logger.warn(this, e)
        }
    }

    override fun checkIfBillingIsAvailable(): Boolean {
        // Readiness is judged only by the client's isReady flag, with no connection attempt.
        return billingClient.isReady
    }

    /**
     * Set the AdId passed to the receipt verifier.
     *
     * @param adId The new AdId to set.
     */
    fun setAdId(adId: String?) {
        validator.adId = adId
    }

    /**
     * Set the Custom Player Identifier provider used by the receipt verifier.
     *
     * @param provider The provider for the Custom Player Identifier
     */
    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(provider)
    }

    /**
     * Set the payloadBuilder used by the receipt and subscription verifiers
     *
     * @param payloadBuilder The new payloadBuilder to set.
     */
    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        // The same builder, possibly null, is set on both the receipt verifier and the
        // subscription verifier.
        validator.setPayloadBuilder(payloadBuilder)
        subscriptionVerifier.setPayloadBuilder(payloadBuilder)
    }

    override fun updateProductsList() {
        Logger.log(this, "Updating product list")

        // The retry wait is reset before this caller-triggered refresh, as requestPurchase does
        // for a missing product.
        retryHandler.resetWaitTime()
        startProductsListUpdate()
    }

    override fun updatePurchasesList() {
        Logger.log(this, "Updating purchases")

        // asynchronously update purchases, notify when done
        billingAnalytics.onRestorePurchasesRequested()
        // Purchases found here reach purchaseHandler with the flag true, unlike setupListener and
        // the consume paths.
        queryPurchases(defaultQueryListener)
    }

    /**
     * Lazy, so a single listener instance serves every updatePurchasesList call.
     */
    private val defaultQueryListener by lazy {
        object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>,
                                           analyticsParams: Map<String, Map<String, String>>) {
                // update handler got an updated list of purchases, update our cache too
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases, true, analyticsParams)
            }
        }
    }
}
