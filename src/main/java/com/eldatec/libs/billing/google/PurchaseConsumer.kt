/*
 * Consumes stored purchases through the Play Billing client. getConsumeRunnable looks up the
 * purchase by id and passes it to consumeAsync, which rejects a token that is already being
 * consumed. Otherwise it records the token and returns a Runnable; the consume request starts only
 * when the caller runs it. The response listener frees the token in every case. On an OK code it
 * removes the stored purchase and reports success to analytics and the listener; on any other code
 * it asks retryHandler to repeat the consume. Each failed lookup or duplicate request is reported
 * as a failed consume.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger

class PurchaseConsumer(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHandler: RetryHandler
) {

    /**
     * Tokens whose consume was scheduled but not yet answered. A token is added when a runnable is
     * built and removed by the response listener, whatever the result.
     */
    private val tokensToBeConsumed = mutableSetOf<String>()

    /**
     * Synchronized so that the duplicate check and the add of the token happen as one step. Two
     * requests for the same token therefore give one runnable and one failure report. The retry
     * wait time is reset so this new consume starts from a fresh back-off.
     */
    @Synchronized
    private fun consumeAsync(purchaseInfo: PurchaseInfo): Runnable? {

        if (isAlreadyConsuming(purchaseInfo.token, purchaseInfo.sku, purchaseInfo.orderId)) return null

        tokensToBeConsumed.add(purchaseInfo.token)
        retryHandler.resetWaitTime()

        val onConsumeListener = getConsumeListener(purchaseInfo)
        return Runnable {
            consumePurchase(purchaseInfo.token, onConsumeListener)
        }
    }

    private fun consumePurchase(purchaseToken: String, onConsumeListener: ConsumeResponseListener) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient.consumeAsync(params, onConsumeListener)
    }

    private fun getConsumeListener(purchaseInfo: PurchaseInfo): ConsumeResponseListener = object : ConsumeResponseListener {
        override fun onConsumeResponse(billingResult: BillingResult, token: String) {
            val resultCode = billingResult.responseCode
            Logger.log(purchaseInfo, "onConsumeResponse resultCode: ${BillingResponse.getByCode(resultCode).label}")

            // The token is freed before the result is checked. While a retry is pending, a new
            // request for the same purchase is therefore not reported as a duplicate.
            tokensToBeConsumed.remove(purchaseInfo.token)

            val consumeFinishedSuccessfully = (billingResult.responseCode == BillingClient.BillingResponseCode.OK)

            // Only an OK code drops the purchase from the stored ones and notifies success; any
            // other code keeps it.
            if (consumeFinishedSuccessfully) {
                purchasedProductsManager.removePurchaseInfo(purchaseInfo)
                billingAnalytics.onConsumeSucceeded(purchaseInfo.sku)
                val consumeInfo = ConsumeInfo(purchaseInfo.sku, purchaseInfo.orderId)
                billingListener.onConsumeFinished(consumeInfo, consumeFinishedSuccessfully)
            } else {
                // The retry builds a new listener. Each repeated consume then goes through this
                // same check again, until an OK code ends it.
                Logger.log(purchaseInfo, "consume failed reason:${billingResult.debugMessage}")
                // Retry.
                retryHandler.retry { consumePurchase(purchaseInfo.token, getConsumeListener(purchaseInfo)) }
            }
        }
    }


    /**
     * A duplicate is reported to analytics and to the listener as a failed consume. Returning true
     * makes consumeAsync return null.
     */
    private fun isAlreadyConsuming(purchaseToken: String, sku: String, orderId: String): Boolean {
        if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...")
            val consumeInfo = ConsumeInfo(sku, orderId)
            //consume failure
            billingAnalytics.onConsumeFailed(sku, "Already scheduled to be consumed")
            billingListener.onConsumeFinished(consumeInfo, false)
            return true
        }
        return false
    }


    /**
     * For an unknown id this reports a failure at once and returns null, passing the id as the sku
     * together with a fixed order id text. Otherwise it returns the result of consumeAsync, which
     * is also null for a duplicate token.
     */
    fun getConsumeRunnable(purchaseId: String): Runnable? {

        // check if product id was purchased
        val purchaseInfo = purchasedProductsManager.getPurchase(purchaseId)
        return if (purchaseInfo != null) {
            consumeAsync(purchaseInfo)
        } else {
            //consume failure unknown purchaseId
            billingAnalytics.onConsumeFailed(purchaseId, "Unknown or invalid purchase")
            val consumeInfo = ConsumeInfo(purchaseId, "order_id_not_provided")
            billingListener.onConsumeFinished(consumeInfo, false)

            null
        }
    }

}
