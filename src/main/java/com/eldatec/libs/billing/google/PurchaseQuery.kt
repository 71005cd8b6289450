/*
 * Restores the owned purchases. run resets the retry back-off and starts queryPurchases, which
 * asks the billing client for in-app purchases and, when the device supports them, subscriptions.
 * Each result is mapped to PurchaseCompat with the configured currency code. A non-OK response
 * code raises PurchaseQueryFailedException, which is reported to analytics and schedules the whole
 * query again through retryHandler. On success the stored purchases are cleared, and the listener
 * receives the combined list with an OK code and the analytics parameters.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.core.Logger

class PurchaseQuery(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val listener: OnQueryPurchasesListener,
    private val currencyCode: String,
    private val retryHandler: RetryHandler,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val analyticsParams: Map<String, Map<String, String>>
) : Runnable {

    /**
     * Carries the failing response code to the catch in queryPurchases; the message names the
     * query type and the code's label.
     */
    private inner class PurchaseQueryFailedException(
        queryType: String,
        val responseCode: Int
    ) :
        Exception("Failed to query $queryType code:${BillingResponse.getByCode(responseCode).label}")


    /**
     * Any code other than OK counts as unsupported, and then the subscription request is skipped.
     */
    private fun areSubscriptionsSupported(): Boolean {
        val responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
        Logger.log(this, "areSubscriptionsSupported resultCode: ${BillingResponse.getByCode(responseCode).label}")
        return responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Runs only after both requests succeeded and before the listener is called. Whatever the
     * listener stores from the new list is therefore not cleared.
     */
    private fun cleanUp() {
        retryHandler.resetWaitTime()
        purchasedProductsManager.clearPurchases()
    }

    /**
     * A null list is reported to analytics and treated as empty; requestByType still checks the
     * response code.
     */
    private fun getPurchasesList(purchasesResult: Purchase.PurchasesResult): List<Purchase> {
        if (purchasesResult.purchasesList == null) {
            billingAnalytics.onRestorePurchasesFailed(
                purchasesResult.responseCode,
                "PurchasesResult.getPurchasesList null response!"
            )
        }

        return purchasesResult.purchasesList ?: emptyList()
    }

    private fun queryPurchases() {
        // Holding the lock on this keeps two runs of the query, such as a retry and a new run,
        // from interleaving.
        synchronized(this) {
            try {
                // In-app is requested first; if it fails, the exception skips the subscription
                // request, and the retry repeats both. For example, 2 in-app and 1 subscription
                // purchase give a list of 3, in-app first.
                val purchases =
                    requestByType(BillingClient.SkuType.INAPP) + if (areSubscriptionsSupported()) {
                        requestByType(BillingClient.SkuType.SUBS)
                    } else {
                        emptyList()
                    }

                cleanUp()
                Logger.warn(this, "Query inventory was successful.")
                listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK, purchases, analyticsParams)
            } catch (e: PurchaseQueryFailedException) {
                Logger.warn(this, e.message)
                billingAnalytics.onRestorePurchasesFailed(e.responseCode, e.message)
                retryHandler.retry { queryPurchases() }
            }
        }
    }

    private fun requestByType(@BillingClient.SkuType type: String): List<PurchaseCompat> {
        val time = System.currentTimeMillis()
        val purchasesResult = billingClient.queryPurchases(type)
        val res = getPurchasesList(purchasesResult)
        Logger.log(this, "Querying $type elapsed time: ${System.currentTimeMillis() - time} ms")
        Logger.log(
            this,
            "Querying $type result code: ${BillingResponse.getByCode(purchasesResult.responseCode).label} res: ${res.size}"
        )

        // The check comes after logging, so failed requests still record their timing and count.
        if (purchasesResult.responseCode != BillingClient.BillingResponseCode.OK) {
            throw PurchaseQueryFailedException(type, purchasesResult.responseCode)
        }

        // The SkuType is passed as the item type, so resolveItemType never falls back to the JSON
        // kind here. Purchases whose JSON fails to parse are dropped.
        return res.mapNotNull { PurchaseMapper.mapToDomain(it, currencyCode, type) }
    }

    override fun run() {
        retryHandler.resetWaitTime()
        queryPurchases()
    }

}
