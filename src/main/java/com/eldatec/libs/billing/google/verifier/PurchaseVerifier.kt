/*
 * Starts in-app purchase verification by passing a purchase to the ReceiptVerifier with a fresh
 * PurchaseValidationListener. The listener gets this verifier, so it can reach the analytics,
 * listener, products manager and acknowledger kept as public properties.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.google.PurchaseAcknowledger
import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.billing.google.PurchasedProductsManager

/**
 * Verifies in-app purchases with the [ReceiptVerifier]; [PurchaseValidationListener] reports the
 * answer.
 */
class PurchaseVerifier(
    val billingAnalytics: BillingAnalytics,
    val billingListener: BillingListener,
    val purchasedProductsManager: PurchasedProductsManager,
    val purchaseAcknowledger: PurchaseAcknowledger,
    private val receiptVerifier: ReceiptVerifier
) {
    /**
     * analyticsParams travel only inside the listener, which gets one new instance per call.
     */
    fun validatePurchase(purchase: PurchaseCompat, analyticsParams: Map<String, String>) {
        receiptVerifier.verifyReceipt(purchase, PurchaseValidationListener(this, analyticsParams))
    }
}
