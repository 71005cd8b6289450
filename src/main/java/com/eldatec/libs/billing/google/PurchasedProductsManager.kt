/*
 * Keeps an in-memory set of PurchaseInfo records that the purchase handler fills as purchases are
 * confirmed. Callers can look records up by sku or read a snapshot copy.
 */
package com.eldatec.libs.billing.google

import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger

class PurchasedProductsManager {
    private val purchasedProducts: MutableSet<PurchaseInfo> = mutableSetOf()

    fun getPurchasedProducts(): List<PurchaseInfo> {
        return purchasedProducts.toList()
    }

    fun addPurchaseInfo(purchaseInfo: PurchaseInfo) {
        purchasedProducts.add(purchaseInfo)
    }

    fun removePurchaseInfo(purchaseInfo: PurchaseInfo) {
        purchasedProducts.remove(purchaseInfo)
    }

    fun clearPurchases() {
        purchasedProducts.clear()
    }

    fun getPurchase(productId: String): PurchaseInfo? {
        Logger.log(this, "Getting purchase with id: ${productId}")
        // Returns the earliest added match, because mutableSetOf keeps insertion order. Returns
        // null when no sku matches.
        return purchasedProducts.firstOrNull { it.sku == productId }
    }
}
