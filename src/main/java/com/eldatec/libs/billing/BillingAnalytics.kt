package com.eldatec.libs.billing

import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger

/**
 * This class is responsible for sending billing related events to an [AnalyticsManager]. Use
 * this for convenience in your code when needing to send an event related to billing.
 */
@Suppress("unused")
class BillingAnalytics(private val analyticsManager: AnalyticsManager) {
    /**
     * Set only by onPurchaseInitiated, and stays set until the next purchase is initiated.
     * Consume, acknowledge and flow-completed events reuse it, so they report the source of the
     * latest purchase started.
     */
    private var source: String? = null
    private var currency: String? = null

    /**
     * Maps are merged with Kotlin's plus, so a later map wins on a duplicate key. Custom params
     * can therefore override "productId" or "source", and event params can override "currency".
     * Example: currency "EUR", event {productId: null, source: "menu"}, custom {source: "store"}
     * gives {currency: "EUR", productId: "", source: "store"}.
     */
    private fun createParams(eventParams: Map<String, String?>, customParams: Map<String, String?> = emptyMap()): Map<String, String> {
        // Event params,
        val params: Map<String, String?> =
            // Currency code: only if present
            (if (isCurrencySet) mapOf("currency" to currency) else emptyMap()) +
                // Default purchase params
                eventParams +
                // Custom purchase params
                customParams

        // Make sure all values are non-null
        val nonNullParams = mutableMapOf<String, String>()
        for ((key, value) in params) {
            // A null value becomes an empty string rather than dropping the key, so every event
            // always carries the same key set.
            nonNullParams[key] = value ?: ""
        }

        return nonNullParams
    }
    /**
     * False if currency code is still not set
     */
    val isCurrencySet get() = !currency.isNullOrEmpty()

    fun onConsumeFailed(productId: String?, error: String?) {
        val params = createParams(mapOf("productId" to productId, "source" to source, "error" to error))
        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeFailed", params)
    }
    fun onConsumeRequested(productId: String?) {
        val params = createParams(mapOf("productId" to productId, "source" to source))
        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeRequested", params)
    }
    fun onConsumeSucceeded(productId: String?) {
        val params = createParams(mapOf("productId" to productId, "source" to source))
        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeSucceeded", params)
    }
    fun onPurchaseAcknowledged(productId: String?) {
        val params = createParams(mapOf("productId" to productId, "source" to source))
        analyticsManager.sendEvent(PREFIX + "IAP_04_PurchaseAcknowledged", params)
    }

    /**
     * Unlike onPurchaseAcknowledged, no source is attached here; errorCode is sent as its decimal
     * string.
     */
    fun onPurchaseAcknowledgedFailed(productId: String, errorCode: Int, errorMessage: String) {
        val params = createParams(mapOf(
            "productId" to productId,
            "errorCode" to "$errorCode",
            "error" to errorMessage
        ))
        analyticsManager.sendEvent(
            PREFIX + "IAP_04_FailedToAcknowledge",
            params
        )
    }

    fun onPurchaseFailedItemOwned(productId: String) {
        val params = createParams(mapOf("productId" to productId))
        analyticsManager.sendEvent(PREFIX + "IAP_01_ItemAlreadyOwned", params)
    }
    fun onPurchaseFailedItemUnavailable(productId: String) {
        val params = createParams(mapOf("productId" to productId))
        analyticsManager.sendEvent(PREFIX + "IAP_01_ItemUnavailable", params)
    }
    /**
     * The source parameter shadows the field. It is sent with this event only and does not replace
     * the remembered source.
     */
    fun onPurchaseFailed_AlreadyProcessing(productId: String?, source: String?) {
        val params = createParams(mapOf("productId" to productId, "source" to source))
        analyticsManager.sendEvent(PREFIX + "IAP_01_AlreadyProcessing", params)
    }
    fun onPurchaseFailed_GeneralIssue(productId: String?, errorCode: Int, errorMessage: String?) {
        val params = createParams(mapOf(
            "productId" to productId,
            "errorCode" to "$errorCode",
            "error" to errorMessage
        ))
        analyticsManager.sendEvent(PREFIX + "IAP_02_PaymentFailed", params)
    }

    /**
     * Has the source too
     * @param productId
     * @param source
     */
    fun onPurchaseFailed_ProductNotFound(productId: String?, source: String?) {
        val params = createParams(mapOf("productId" to productId, "source" to source))
        analyticsManager.sendEvent(PREFIX + "IAP_01_ProductNotLoaded", params)
    }

    fun onPurchaseFailed_UserCanceled(productId: String?) {
        val params = createParams(mapOf("productId" to productId))
        analyticsManager.sendEvent(PREFIX + "IAP_01_CancelProduct", params)
    }

    fun onPurchaseFlowCompleted(
        productId: String,
        transactionId: String?,
        customParams: Map<String, String>?
    ) {
        val params = createParams(
            mapOf(
                "productId" to productId,
                "transaction_id" to transactionId,
                "source" to source
            ),
            customParams ?: emptyMap()
        )
        // The product id is part of the event name, so each product gets its own event, e.g.
        // "[TFG_STORE_KIT] IAP_04_TransactionFinishedOK_gems_100". A null transactionId or source
        // is still sent, as "".
        analyticsManager.sendEvent(PREFIX + "IAP_04_TransactionFinishedOK_" + productId, params)
    }
    /**
     * Remembers the source and sends the purchase initiated event.
     *
     * @param productId
     * The id of the product purchased.
     * @param source
     * A string representing the place where the purchase was initiated, like: menu, store, etc.
     * @param customParams
     * Extra parameters to add to the event.
     */
    fun onPurchaseInitiated(
        productId: String?,
        source: String?,
        customParams: Map<String, String>?
    ) {
        // Stored before sending, so this event and every later event that reads the field carry
        // the new source.
        this.source = source
        val params = createParams(
            mapOf("productId" to productId, "source" to source),
            customParams ?: emptyMap()
        )
        analyticsManager.sendEvent(PREFIX + "IAP_01_BuyProduct", params)
    }
    /**
     *
     * @param productId
     * The id of the product purchased.
     * @param transactionId
     * The id of the purchase.
     * @param transactionTimestamp
     * The purchase time in milliseconds; it is sent in seconds.
     * @param transactionState
     * The state of the purchase.
     */
    fun onPurchaseSucceeded(
        productId: String?,
        transactionId: String?,
        transactionTimestamp: Long,
        transactionState: String?
    ) {
        val params = createParams(mapOf(
            "productId" to productId,
            "transaction_id" to transactionId,
            "transaction_date" to (transactionTimestamp / 1000).toString(),
            "transaction_state" to transactionState
        ))
        analyticsManager.sendEvent(PREFIX + "IAP_02_PaymentOK", params)
    }

    /**
     * @param productId
     * The id of the product purchased.
     * @param transactionId
     * The id of the purchase.
     */
    fun onReceiptValidationDenied(productId: String?, transactionId: String?) {
        val params = createParams(mapOf("productId" to productId, "transaction_id" to transactionId))
        analyticsManager.sendEvent(PREFIX + "IAP_03_ReceiptNotValidated", params)
    }

    fun onReceiptValidationFailed(errorMessage: String?) {
        val params = createParams(mapOf("error" to errorMessage))
        analyticsManager.sendEvent(PREFIX + "IAP_03_FailedToValidate", params)
    }

    /**
     * @param productId
     * The id of the product purchased. It is also appended to the event name.
     * @param transactionId
     * The id of the purchase.
     */
    fun onReceiptValidationSucceeded(productId: String, transactionId: String?) {
        val params = createParams(mapOf("productId" to productId, "transaction_id" to transactionId))
        // As with the flow-completed event, the product id is appended to the event name.
        analyticsManager.sendEvent(PREFIX + "IAP_03_ReceiptValidated_" + productId, params)
    }

    fun onRestorePurchasesFailed(errorCode: Int, errorMessage: String?) {
        val params = createParams(mapOf(
            "errorCode" to "$errorCode",
            "error" to errorMessage
        ))
        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreFailed", params)
    }

    fun onRestorePurchasesRequested() {
        // Carries no event-specific params, but currency is still added when it has been set.
        val params = createParams(emptyMap())
        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreRequested", params)
    }

    fun onRestorePurchasesSucceeded() {
        val params = createParams(emptyMap())
        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreCompleted", params)
    }


    /**
     * Set the value used for the currency code parameter. The currency is only added to the
     * events when it is not empty.
     *
     * @param currency an ISO code for your currency.
     */
    fun setCurrency(currency: String) {
        Logger.log(this, "Setting currency code to: $currency")
        // An empty string keeps currency off all events, because isCurrencySet treats empty like
        // null.
        this.currency = currency
    }

    /**
     * Every event name starts with PREFIX, so changing it renames all events sent by this class.
     */
    companion object {
        /**
         * All event names include this prefix
         */
        private const val PREFIX = "[TFG_STORE_KIT] "
    }
}
