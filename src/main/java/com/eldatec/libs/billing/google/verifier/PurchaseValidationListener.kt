/*
 * Turns receipt-verification outcomes into billing-layer results and analytics events, using the
 * analytics, listener, product store and acknowledger held by a PurchaseVerifier. Both receipt
 * outcomes copy the purchase into a PurchaseInfo. An invalid receipt is reported as
 * RECEIPT_INVALID at once. A valid receipt is stored, logged and acknowledged before SUCCESS is
 * reported.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.PurchaseCompat

/**
 * The listener wrapper for handling the callbacks from the [ReceiptVerifier].
 */
internal class PurchaseValidationListener(
    private val verifier: PurchaseVerifier,
    private val analyticsParams: Map<String, String>
) : ReceiptVerifier.ReceiptValidatorListener {

    override fun onException(e: Exception) {
        verifier.billingAnalytics.onReceiptValidationFailed(e.message)
        verifier.billingListener.onException(e)
    }

    override fun onInvalidReceipt(purchase: PurchaseCompat) {
        val info = PurchaseInfo(
            purchase.sku,
            purchase.orderId,
            purchase.token,
            purchase.isSubscription,
            purchase.subscriptionExpireTime,
        )

        // The analyticsParams map is sent only with the purchase-flow-completed event of a valid
        // receipt, not with this denial.
        verifier.billingAnalytics.onReceiptValidationDenied(purchase.sku, purchase.orderId)

        verifier.billingListener.onPurchaseFinished(info, BillingListener.PurchaseResult.RECEIPT_INVALID)
    }

    override fun onValidReceipt(purchase: PurchaseCompat) {
        val info = PurchaseInfo(
            purchase.sku,
            purchase.orderId,
            purchase.token,
            purchase.isSubscription,
            purchase.subscriptionExpireTime,
        )

        verifier.purchasedProductsManager.addPurchaseInfo(info)

        verifier.billingAnalytics.onReceiptValidationSucceeded(purchase.sku, purchase.orderId)
        verifier.billingAnalytics.onPurchaseFlowCompleted(purchase.sku, purchase.orderId, analyticsParams)

        // SUCCESS reaches the billing listener only inside the acknowledgement callback. By then
        // the purchase is already stored and both analytics events are sent.
        verifier.purchaseAcknowledger.acknowledgePurchase(purchase) {
            verifier.billingListener.onPurchaseFinished(info, BillingListener.PurchaseResult.SUCCESS)
        }
    }

}
