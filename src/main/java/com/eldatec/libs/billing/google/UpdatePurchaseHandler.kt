/*
 * Turns a batch of purchases reported by Play Billing into app state. For an OK result, each
 * purchase first gets its cached subscription expiration and then goes through validation. A
 * whitelisted sku must already appear in the receipt verifier's list; otherwise verification is
 * started and the purchase is skipped for now. Each accepted purchase is then handled by its
 * state: bought ones are recorded, acknowledged and reported as successes, while canceled or
 * refunded ones trigger a one-time callback. Cancel and refund flags are kept per product in
 * SharedPreferences, so repeated updates do not notify twice.
 */
package com.eldatec.libs.billing.google

import android.content.SharedPreferences
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.verifier.PurchaseVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.core.Logger

class UpdatePurchaseHandler(
    sharedPrefs: SharedPreferences,
    billingAnalytics: BillingAnalytics,
    billingListener: BillingListener,
    subscriptionVerifier: SubscriptionVerifier,
    purchaseVerifier: PurchaseVerifier,
    validatorSkuWhiteList: List<String>,
    receiptVerifier: ReceiptVerifier,
    purchasedProductsManager: PurchasedProductsManager,
    purchaseAcknowledger: PurchaseAcknowledger
) {
    private val sharedPrefs: SharedPreferences = sharedPrefs
    private val billingAnalytics: BillingAnalytics = billingAnalytics
    private val billingListener: BillingListener = billingListener
    private val subscriptionVerifier: SubscriptionVerifier = subscriptionVerifier
    private val purchaseVerifier: PurchaseVerifier = purchaseVerifier
    private val validatorSkuWhiteList: List<String> = validatorSkuWhiteList
    private val receiptVerifier: ReceiptVerifier = receiptVerifier
    private val purchasedProductsManager: PurchasedProductsManager = purchasedProductsManager
    private val purchaseAcknowledger: PurchaseAcknowledger = purchaseAcknowledger

    // Current Cancel or Refunded States
    private fun isCanceled(productId: String): Boolean {
        // Defaults to true, so a product never stored as bought counts as already canceled, and a
        // later canceled state for it triggers nothing.
        return sharedPrefs.getBoolean(productId + "Cancel", true)
    }

    private fun cancel(productId: String, cancel: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(productId + "Cancel", cancel)
        editor.apply()
    }

    private fun isRefunded(productId: String): Boolean {
        // Has the same default as isCanceled, so unknown products count as already refunded.
        return sharedPrefs.getBoolean(productId + "Refund", true)
    }

    private fun refund(productId: String, refund: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(productId + "Refund", refund)
        editor.apply()
    }

    private fun isOnWhiteList(purchase: PurchaseCompat): Boolean {
        return validatorSkuWhiteList.contains(purchase.sku)
    }

    private fun isValid(purchase: PurchaseCompat, analyticsParams: Map<String, String> ): Boolean {
        // Purchases in state 4 are never valid
        if (purchase.purchaseState == 4) return false

        var isValid = true
        // Skus that are not on the whitelist are accepted without verification.
        if (isOnWhiteList(purchase)) {
            var isAlreadyVerified = false
            val verifiedPurchases = receiptVerifier.getVerifiedPurchases()

            for (verifiedPurchase in verifiedPurchases) {
                if (verifiedPurchase.id == purchase.id) {
                    isAlreadyVerified = true
                    break
                }
            }

            // An unverified whitelisted purchase returns false at once. The verifiers are started
            // and the purchase is left out of this pass; a later pass accepts it only when
            // getVerifiedPurchases includes its id.
            isValid = if (isAlreadyVerified) {
                true
            } else {
                if (purchase.isSubscription) {
                    subscriptionVerifier.validateSubscription(purchase)
                } else {
                    purchaseVerifier.validatePurchase(purchase, analyticsParams)
                }
                false
            }
        }
        return isValid
    }

    private fun handlePurchaseState(
        purchase: PurchaseCompat,
        productId: String,
        shouldCallExternalListener: Boolean
    ) {
        // States other than 0, 1 and 2 have no effect here.
        when (purchase.purchaseState) {
            // purchased
            0 -> {
                val purchaseInfo = PurchaseInfo(productId, purchase.orderId, purchase.token, purchase.isSubscription, purchase.subscriptionExpireTime)
                purchasedProductsManager.addPurchaseInfo(purchaseInfo)
                // Clearing both flags arms the one-time cancel and refund notifications below.
                refund(productId, false)
                cancel(productId, false)
                // Report success once the purchase is acknowledged
                purchaseAcknowledger.acknowledgePurchase(purchase) {
                    billingListener.onPurchaseFinished(
                        purchaseInfo,
                        BillingListener.PurchaseResult.SUCCESS
                    )
                }
            }
            // canceled
            1 -> {
                // Example: after a purchase has stored both flags as false, the first canceled
                // update calls onCancelProduct and sets both flags to true. Later canceled or
                // refunded updates for that product stay silent until it is bought again. The
                // flags are written even when the listener is not called.
                if (!isCanceled(productId)) {
                    if (shouldCallExternalListener) {
                        billingListener.onCancelProduct(productId)
                    }
                    refund(productId, true)
                    cancel(productId, true)
                }
            }
            // refunded
            2 -> {
                if (!isRefunded(productId)) {
                    if (shouldCallExternalListener) {
                        billingListener.onRefundProduct(productId)
                    }
                    refund(productId, true)
                    cancel(productId, true)
                }
            }
        }
    }

    private fun processOKPurchases(
        purchases: List<PurchaseCompat>,
        analyticsParams: Map<String, Map<String, String>>,
        shouldCallExternalListener: Boolean
    ) {
        // Reported once per OK batch, even when the batch is empty or holds a single purchase from
        // the purchase flow.
        billingAnalytics.onRestorePurchasesSucceeded()
        for (purchase in purchases) {
            if (purchase.isSubscription) {
                // Use the locally cached expiration time for subscriptions
                val cachedExpireTime = SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(purchase.sku)
                // This overwrites any expire time already on the purchase. A sku with no cached
                // entry gets 0.
                purchase.subscriptionExpireTime = cachedExpireTime
            }

            // A sku missing from analyticsParams gets an empty map.
            val analyticsValues =  analyticsParams[purchase.sku] ?: mapOf()
            if (isValid(purchase, analyticsValues)) {
                val currentProductId = purchase.sku
                handlePurchaseState(purchase, currentProductId, shouldCallExternalListener)
                // Purchases not on the whitelist also report a completed flow and are added to the
                // manager here, whatever their purchase state.
                if (!isOnWhiteList(purchase)) {
                    billingAnalytics.onPurchaseFlowCompleted(
                            purchase.sku,
                            purchase.orderId,
                            analyticsParams[purchase.sku] ?: mapOf())
                    val purchaseInfo = PurchaseInfo(
                        purchase.sku,
                        purchase.orderId,
                        purchase.token,
                        purchase.isSubscription,
                        purchase.subscriptionExpireTime
                    )
                    purchasedProductsManager.addPurchaseInfo(purchaseInfo)
                }
            }
        }
        // This runs after the whole batch, including purchases skipped as unverified.
        if (shouldCallExternalListener) {
            billingListener.onPurchasesUpdateFinished(true)
        }
    }

    fun handlePurchasesUpdate(
        resultCode: Int,
        purchases: List<PurchaseCompat>,
        shouldCallExternalListener: Boolean,
        analyticsParams: Map<String, Map<String, String>>
    ) {
        Logger.log(this, "handlePurchasesUpdate resultCode: " + BillingResponse.getByCode(resultCode).label)
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            // When we get a OK response, there is a non-null list of purchases made
            // by user.
            processOKPurchases(
                purchases,
                analyticsParams,
                shouldCallExternalListener
            )
        } else {
            // Non-OK codes change no stored state. The external listener hears of the failure only
            // when the caller asked for callbacks.
            billingAnalytics.onRestorePurchasesFailed(resultCode, "failed")
            if (shouldCallExternalListener) {
                billingListener.onPurchasesUpdateFinished(false)
            }
        }
    }
}
