/*
 * Turns the collected settings into one IBilling: NONE gives no billing, AMAZON needs only product
 * ids, and GOOGLE wires a graph of helpers around one Play billing client. In that graph the
 * acknowledger, verifiers, purchase handler and consumer share one analytics object, one listener
 * and one purchased-products record. The client's purchase updates reach the handler through a
 * listener that is assigned only after the client exists. Settings properties are read by string
 * key and cast back.
 */
package com.eldatec.libs.billing

import android.content.Context
import android.os.Build
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.billing.amazon.AmazonBilling
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.GoogleBilling
import com.eldatec.libs.billing.google.PurchaseAcknowledger
import com.eldatec.libs.billing.google.PurchaseConsumer
import com.eldatec.libs.billing.google.PurchaseUpdatedListener
import com.eldatec.libs.billing.google.PurchasedProductsManager
import com.eldatec.libs.billing.google.RetryHandler
import com.eldatec.libs.billing.google.UpdatePurchaseHandler
import com.eldatec.libs.billing.google.verifier.PurchaseVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import java.util.concurrent.Executors

/**
 * Builds the store implementation the settings ask for.
 */
object BillingManagerFactory {

    fun createBillingManager(settings: BillingManagerSettings): IBilling? = when (settings.type) {
        BillingManagerType.NONE -> null
        BillingManagerType.GOOGLE -> createGoogleBilling(settings)
        // The unchecked cast checks only that the value is a List, not its elements; a missing
        // value gives no products.
        BillingManagerType.AMAZON -> @Suppress("UNCHECKED_CAST") AmazonBilling(settings.context,
            settings.getProperty("productsKey") as? List<String> ?: emptyList(),
            BillingAnalytics(settings.analyticsManager), settings.billingListener)
    }

    @Suppress("UNCHECKED_CAST")
    private fun createGoogleBilling(settings: BillingManagerSettings): IBilling {
        val context = settings.context
        val debug = settings.debug
        val listener = settings.billingListener
        val productIds = settings.getProperty("productsKey") as? List<String> ?: emptyList()
        val skuWhiteList = settings.getProperty("skuWhiteList") as? List<String> ?: emptyList()
        // Unlike the other properties this one is required: a missing or wrongly typed value makes
        // the cast throw.
        val server = settings.getProperty("receiptVerifier") as ReceiptVerifierServer
        val playerIdProvider = settings.getProperty("customPlayerIdProvider") as? CustomPlayerIdProvider

        // The client reports purchases to the listener built below, which needs the client first.
        lateinit var purchaseUpdated: PurchaseUpdatedListener
        val billingClient = BillingClient.newBuilder(context)
            .setListener(PurchasesUpdatedListener { result, purchases -> purchaseUpdated.onPurchasesUpdated(result, purchases) })
            .enablePendingPurchases()
            .build()

        val billingAnalytics = BillingAnalytics(settings.analyticsManager)
        val purchasedProductsManager = PurchasedProductsManager()
        // A single-thread scheduler, so retries run one at a time.
        val retryHandler = RetryHandler(Executors.newScheduledThreadPool(1))
        val purchaseAcknowledger = PurchaseAcknowledger(billingClient, billingAnalytics)
        // Receipts are sent with the device model and the first install id, which
        // AnalyticsInfoRetriever records on this call if it is not stored yet.
        val receiptVerifier = ReceiptVerifier(context, server, AnalyticsInfoRetriever.getFirstInstallId(context),
            Build.MODEL, debug, null, playerIdProvider)
        val purchaseVerifier = PurchaseVerifier(billingAnalytics, listener, purchasedProductsManager,
            purchaseAcknowledger, receiptVerifier)
        // One preferences file, shared by the free-trial record and the purchase handler.
        val prefs = context.getSharedPreferences(BillingManager.PREFS_NAME, Context.MODE_PRIVATE)
        val subscriptionVerifier = SubscriptionVerifier(billingAnalytics, listener, purchasedProductsManager,
            purchaseAcknowledger, receiptVerifier, FreeTrialHandler(prefs))
        val purchaseHandler = UpdatePurchaseHandler(prefs, billingAnalytics, listener, subscriptionVerifier,
            purchaseVerifier, skuWhiteList, receiptVerifier, purchasedProductsManager, purchaseAcknowledger)
        // Completes the loop that the client's listener closes over.
        purchaseUpdated = PurchaseUpdatedListener(billingAnalytics, listener, purchaseHandler)
        val purchaseConsumer = PurchaseConsumer(billingClient, billingAnalytics, listener,
            purchasedProductsManager, retryHandler)

        // The listener, handler, verifiers and consumer built here are all handed to GoogleBilling
        // as well.
        return GoogleBilling(billingClient, productIds, billingAnalytics, listener, purchaseUpdated,
            purchaseHandler, subscriptionVerifier, receiptVerifier, purchaseConsumer,
            purchasedProductsManager, retryHandler, debug, context)
    }
}
