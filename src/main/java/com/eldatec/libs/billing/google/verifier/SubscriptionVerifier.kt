/*
 * Verifies subscriptions through the ReceiptVerifier and turns its answer into billing events.
 * Before each check it asks SubscriptionCache to drop stale verification times. A valid receipt
 * stores the expiry, records the check and updates free-trial state and owned products. The
 * purchase is then acknowledged, and SUCCESS is reported only when that acknowledgement calls
 * back.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.PurchaseAcknowledger
import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.billing.google.PurchasedProductsManager
import com.eldatec.libs.billing.google.SubscriptionCache

/**
 * Verifies subscriptions with the [ReceiptVerifier] and keeps their expirations.
 */
class SubscriptionVerifier(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger,
    private val receiptVerifier: ReceiptVerifier,
    private val freeTrialHandler: FreeTrialHandler
) {
    /**
     * It stays null until setPayloadBuilder is called, and the cache reset is handed whatever
     * value it holds at that time.
     */
    private var payloadBuilder: PayloadBuilder? = null

    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        this.payloadBuilder = payloadBuilder
    }

    fun validateSubscription(purchase: PurchaseCompat) {
        // A changed payload makes the earlier verification times stale.
        SubscriptionCache.getInstance().resetSubscriptionCacheIfNecessary(payloadBuilder)
        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
            override fun onException(e: Exception) {
                billingAnalytics.onReceiptValidationFailed(e.message)
                billingListener.onException(e)
            }

            override fun onInvalidReceipt(purchase: PurchaseCompat) {
                billingAnalytics.onReceiptValidationDenied(purchase.sku, purchase.orderId)
                billingListener.onPurchaseFinished(info(purchase), BillingListener.PurchaseResult.RECEIPT_INVALID)
            }

            // The expiry and verification time are cached before anyone is told, so listeners of
            // onSubscriptionExpirationUpdated already see the cached values.
            override fun onValidReceipt(purchase: PurchaseCompat) {
                val cache = SubscriptionCache.getInstance()
                cache.cacheSubscriptionExpirationTime(purchase.sku, purchase.subscriptionExpireTime)
                cache.updateLastSubscriptionVerificationTimestamp(purchase.sku)
                freeTrialHandler.onSubscriptionVerified(purchase)
                val info = info(purchase)
                purchasedProductsManager.addPurchaseInfo(info)
                billingAnalytics.onReceiptValidationSucceeded(purchase.sku, purchase.orderId)
                billingListener.onSubscriptionExpirationUpdated(info)
                // The final SUCCESS waits for this callback, so if acknowledgement never calls
                // back, no purchase-finished event follows a valid receipt.
                purchaseAcknowledger.acknowledgePurchase(purchase) {
                    billingListener.onPurchaseFinished(info, BillingListener.PurchaseResult.SUCCESS)
                }
            }
        })
    }

    /**
     * The expiry comes in milliseconds from subscriptionExpireTime, and it is 0 when the server
     * gave none.
     */
    private fun info(purchase: PurchaseCompat) = PurchaseInfo(purchase.sku, purchase.orderId,
        purchase.token, purchase.isSubscription, purchase.subscriptionExpireTime)
}
