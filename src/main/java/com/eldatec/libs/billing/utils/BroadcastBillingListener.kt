/*
 * Fans every BillingListener callback out to each listener in the ListenersWrapper, in the order
 * it holds them. Only onPurchaseFinished does more. When the result is SUCCESS and a
 * BillingManager has been set, it marks the user as paying before the listeners are called. Other
 * results, and successes before setBillingManager, only pass through.
 */
package com.eldatec.libs.billing.utils

import android.content.Context
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingManager
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.ListenersWrapper
import com.eldatec.libs.billing.PurchaseInfo

/**
 * Hands every billing callback to every listener of the wrapper. Once its [BillingManager] is set,
 * a successful purchase marks the user as paying.
 */
class BroadcastBillingListener(
    private val context: Context,
    private val listenersWrapper: ListenersWrapper
) : BillingListener {
    /**
     * It stays null until setBillingManager is called, so early successes mark nobody as paying.
     */
    private var billingManager: BillingManager? = null

    fun setBillingManager(manager: BillingManager) {
        billingManager = manager
    }

    override fun onBillingStarted(success: Boolean) = listenersWrapper.forEach { it.onBillingStarted(success) }

    override fun onProductsUpdateFinished(success: Boolean) = listenersWrapper.forEach { it.onProductsUpdateFinished(success) }

    override fun onRefundProduct(productId: String) = listenersWrapper.forEach { it.onRefundProduct(productId) }

    override fun onCancelProduct(productId: String) = listenersWrapper.forEach { it.onCancelProduct(productId) }

    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) =
        listenersWrapper.forEach { it.onConsumeFinished(consumeInfo, success) }

    override fun onException(e: Exception) = listenersWrapper.forEach { it.onException(e) }

    /**
     * The paying flag is set before the fan-out, so listeners that query the manager in this
     * callback run after it is set.
     */
    override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: BillingListener.PurchaseResult) {
        if (result == BillingListener.PurchaseResult.SUCCESS) {
            billingManager?.setPayingUser(true)
        }
        listenersWrapper.forEach { it.onPurchaseFinished(purchaseInfo, result) }
    }

    override fun onPurchasesUpdateFinished(success: Boolean) = listenersWrapper.forEach { it.onPurchasesUpdateFinished(success) }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) =
        listenersWrapper.forEach { it.onSubscriptionExpirationUpdated(purchaseInfo) }
}
