package com.eldatec.libs.billing

/**
 * Called after during billing events and callbacks
 */
interface BillingListener {
    /**
     * @param success true to everything went ok, false if an error happened
     */
    fun onBillingStarted(success: Boolean)

    /**
     * Called when the results of the update products operation are ready
     * @param success true to everything went ok, false if an error happened
     */
    fun onProductsUpdateFinished(success: Boolean)

    /**
     * Called when the user requests a refund for a particular product
     * @param productId the id of the product that the user asked to be refunded
     */
    fun onRefundProduct(productId: String)

    /**
     * Called when the user had purchased an expiring item but chose not to renew it, for example,
     * on a non renewing subscription. The item will be revoked in a near future.
     * @param productId the id of the product that the user canceled
     */
    fun onCancelProduct(productId: String)

    /**
     * Called when the results of the consume item operation are ready
     * @param consumeInfo the consume object, if consume was successful
     * @param success true to everything went ok, false if an error happened
     */
    fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean)

    /**
     * Called when an uncaught exception happened while working with inventory
     */
    fun onException(e: Exception)

    /**
     * Called when the user completes a purchase operation
     * @param purchaseInfo the PurchaseInfo object generated, with the original signature and
     * data sent from the server. Depending on which product was bought you will get
     * different data for this object, so inspect it accordingly.
     * @param result a result code from the `PurchaseResult` enum. This value will give you
     * the result of the operation. Do not call server validators for failed transactions.
     */
    fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: PurchaseResult)

    /**
     * Called when the results of the query purchases operation are ready
     * @param success true to everything went ok, false if an error happened
     */
    fun onPurchasesUpdateFinished(success: Boolean)

    /**
     * Receives the purchase whose subscription expiration changed. Unlike the other callbacks, it
     * carries no success flag.
     */
    fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo)

    /**
     * Passed to onPurchaseFinished. Only SUCCESS marks a completed transaction; the listener
     * contract says not to call server validators for any other value.
     */
    enum class PurchaseResult {
        // This is the only value for which receipt validation should follow.
        SUCCESS,
        SKU_INVALID,
        FAILED,
        PRODUCT_ALREADY_OWNED,
        RECEIPT_INVALID,
        USER_CANCELED
    }
}
