package com.eldatec.libs.billing

/**
 * A purchase as the billing listeners see it; equal by value.
 */
data class PurchaseInfo @JvmOverloads constructor(
    val sku: String,
    val orderId: String = "",
    val token: String = "",
    val isSubscription: Boolean = false,
    val subscriptionExpireTime: Long = 0
)
