/*
 * The values are display strings as the store gives them, so the price stays formatted text.
 */
package com.eldatec.libs.billing

import com.android.billingclient.api.SkuDetails

/**
 * A product offered by the store.
 */
class ProductInfo(
    val title: String,
    val price: String,
    val description: String,
    val sku: String,
    val currencyCode: String
) {
    /**
     * Maps the Play SkuDetails fields one to one, taking the currency from priceCurrencyCode.
     */
    constructor(skuDetails: SkuDetails) : this(
        skuDetails.title,
        skuDetails.price,
        skuDetails.description,
        skuDetails.sku,
        skuDetails.priceCurrencyCode
    )

    /**
     * "sku;title;price;description;currencyCode", whose first three fields BillingWrapper reads
     * back.
     */
    fun toBuilderString() = "$sku;$title;$price;$description;$currencyCode"
}
