/*
 * Turns Play's asynchronous acknowledge call into a continuation: the callback passed to
 * acknowledgePurchase runs only on success. Analytics hear of both outcomes of a Play call.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.billing.BillingAnalytics

/**
 * Acknowledges purchases with Play, which refunds purchases left unacknowledged.
 */
class PurchaseAcknowledger(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics
) {
    /**
     * Runs [onAcknowledged] at once for an acknowledged purchase, else once Play has acknowledged
     * it; a failure is only reported to analytics.
     */
    fun acknowledgePurchase(purchase: PurchaseCompat, onAcknowledged: () -> Unit) {
        // Already acknowledged purchases skip the Play call and its analytics.
        if (purchase.isAcknowledged) {
            onAcknowledged()
            return
        }
        // The purchase is identified to Play by its token.
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build()
        billingClient.acknowledgePurchase(params, AcknowledgePurchaseResponseListener { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                billingAnalytics.onPurchaseAcknowledged(purchase.sku)
                onAcknowledged()
            } else {
                // On failure onAcknowledged never runs, so whatever the caller chained after
                // acknowledgement does not happen.
                billingAnalytics.onPurchaseAcknowledgedFailed(purchase.sku, result.responseCode, result.debugMessage)
            }
        })
    }
}
