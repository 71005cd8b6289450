/*
 * Receives purchase results from the Play Billing client and routes them by response code. A
 * successful update is mapped to PurchaseCompat objects and passed to UpdatePurchaseHandler, which
 * validates, records and acknowledges them. Every other code is reported to BillingAnalytics and
 * ends the flow through BillingListener with a matching PurchaseResult. The caller must set
 * currentProductId, currencyCode and analyticsParams before a purchase flow starts, because the
 * callback reads them to label failures and map purchases.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger

class PurchaseUpdatedListener(
    billingAnalytics: BillingAnalytics,
    billingListener: BillingListener,
    purchaseHandler: UpdatePurchaseHandler
) : PurchasesUpdatedListener {
    /**
     * Product id of the flow in progress, used for failure analytics and for the PurchaseInfo sent
     * to the listener; it stays empty until the caller sets it.
     */
    var currentProductId: String = ""
    var currencyCode: String = ""
    /**
     * Analytics values keyed by sku, passed through to the handler on success.
     */
    var analyticsParams: Map<String, Map<String, String>> = emptyMap()

    private val billingAnalytics: BillingAnalytics = billingAnalytics
    private val billingListener: BillingListener = billingListener
    private val purchaseHandler: UpdatePurchaseHandler = purchaseHandler

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        val purchaseInfo = PurchaseInfo(currentProductId)
        Logger.log(this, "onPurchasesUpdated resultCode: " + BillingResponse.getByCode(responseCode).label)
        when(responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null purchase list yields an empty list. Success analytics are sent for every
                // purchase, even one that the mapper turns into null and that is then dropped.
                val purchaseCompats = purchases?.map {
                    billingAnalytics.onPurchaseSucceeded(it.sku, it.orderId, it.purchaseTime, "purchased")
                    PurchaseMapper.mapToDomain(it, currencyCode)
                }?.filterNotNull() ?: emptyList()
                // Actually handle each purchase from the update
                val receivedResultCode = responseCode.toInt()
                // Passing false stops the handler from calling onPurchasesUpdateFinished or the
                // cancel and refund callbacks. Success is reported only after acknowledgement.
                purchaseHandler.handlePurchasesUpdate(receivedResultCode, purchaseCompats, false, analyticsParams)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                billingAnalytics.onPurchaseFailed_UserCanceled(currentProductId)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.USER_CANCELED)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                billingAnalytics.onPurchaseFailedItemOwned(currentProductId)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED)
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                Logger.log(this, "onPurchasesUpdated() got unknown resultCode: " + responseCode)
                billingAnalytics.onPurchaseFailedItemUnavailable(currentProductId)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SKU_INVALID)
            }
            else -> {
                // Any code not matched above ends the flow as FAILED, and the debug message goes
                // to analytics.
                billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, responseCode, billingResult.debugMessage)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED)
            }
        }
    }
}
