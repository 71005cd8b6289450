/*
 * Wraps a Play purchase, or one rebuilt from storage, as plain fields that the verifiers read and
 * pass on. Only subscriptionExpireTime and isFreeTrial can change, and they are set once a receipt
 * is verified.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.Purchase

/**
 * A Play purchase, or one restored from storage, with its JSON fields parsed. Equal by its parsed
 * values, so the same purchase queried twice is one key.
 */
class PurchaseCompat(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    val isAcknowledged: Boolean,
    val token: String,
    val originalJson: String,
    val originalPurchase: Purchase?
) {
    /**
     * The purchase token is what identifies a purchase here.
     */
    val id get() = token

    val isSubscription get() = itemType == "subs"

    /**
     * Milliseconds; 0 when unknown.
     */
    var subscriptionExpireTime: Long = 0

    var isFreeTrial = false

    /**
     * Leaves out the two mutable fields, so setting them after verification never changes the hash
     * code of a purchase already used as a key.
     */
    private fun values() = listOf(signature, itemType, orderId, packageName, sku, purchaseTime,
        purchaseState, developerPayload, isAcknowledged, token)

    override fun equals(other: Any?) = other is PurchaseCompat && values() == other.values()

    override fun hashCode() = values().hashCode()

    override fun toString() = "PurchaseCompat(sku=$sku, orderId=$orderId, itemType=$itemType)"
}
