/*
 * The short request overloads equal the long ones with no game location or tracking params. The
 * Amazon store routes them that way, and it treats subscriptions as plain purchases.
 */
package com.eldatec.libs.billing

import android.app.Activity
import com.eldatec.libs.billing.internal.ConsumeOperation

/**
 * A store's billing implementation, driven by [BillingManager].
 */
interface IBilling {
    fun checkIfBillingIsAvailable(): Boolean
    fun consumeProduct(consumeOperation: ConsumeOperation)
    fun getProduct(productId: String): ProductInfo?
    fun getProductsList(): List<ProductInfo>
    fun getPurchase(productId: String): PurchaseInfo?
    fun getPurchases(): List<PurchaseInfo>
    fun onDestroy()
    fun requestPurchase(productId: String, activity: Activity)
    /**
     * gameLocation and customTrackingParams feed purchase analytics, and either may be null.
     */
    fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?)
    fun requestSubscription(productId: String, activity: Activity)
    fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?)
    fun resetSubscriptionExpirations()
    fun updateProductsList()
    fun updatePurchasesList()
}
