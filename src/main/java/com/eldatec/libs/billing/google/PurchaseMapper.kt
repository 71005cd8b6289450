/*
 * Converts between Play Billing purchases, the PurchaseCompat model and a JSON string form of it.
 * mapToDomain and mapFromString both funnel into createPurchase. That method parses the purchase's
 * original JSON and reads order, product, time, state, payload, acknowledgement and token from it;
 * an unparseable original JSON gives null. mapToString writes only the original JSON, signature
 * and item type, and mapFromString reads those back, so the other fields are rebuilt from the
 * original JSON each time.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.Purchase
import com.eldatec.libs.core.Logger
import org.json.JSONException
import org.json.JSONObject

object PurchaseMapper {

    private const val STRINGFIED_SUBSCRIPTION_KIND = "androidpublisher#subscriptionPurchase"
    private const val STRINGFIED_ORIGINAL_JSON = "originalJson"
    private const val STRINGFIED_SIGNATURE = "signature"
    private const val STRINGFIED_ITEM_TYPE = "itemType"
    private const val STRINGFIED_CORRENCY_CODE = "currencyCode"

    /**
     * Any JSONException while building yields "{}". mapFromString later turns that into null,
     * because its required keys are missing.
     */
    fun mapToString(purchase: PurchaseCompat): String {
        return try {
            JSONObject().apply {
                accumulate(STRINGFIED_ORIGINAL_JSON, purchase.originalJson)
                accumulate(STRINGFIED_SIGNATURE, purchase.signature)
                accumulate(STRINGFIED_ITEM_TYPE, purchase.itemType)
            }.toString()
        } catch (e: JSONException) {
            Logger.log("TFGStoreKit", e.toString())
            "{}"
        }
    }

    /**
     * getString throws on a missing item type, original JSON or signature. The catch turns that,
     * or any malformed input, into null. currencyCode is read with optString, so its absence gives
     * an empty string.
     */
    fun mapFromString(stringfiedPurchase: String): PurchaseCompat? {
        return try {
            JSONObject(stringfiedPurchase).run {
                return@run createPurchase(
                    itemType = getString(STRINGFIED_ITEM_TYPE),
                    originalJson = getString(STRINGFIED_ORIGINAL_JSON),
                    signature = getString(STRINGFIED_SIGNATURE),
                    currencyCode = optString(STRINGFIED_CORRENCY_CODE)
                )
            }
        } catch (e: Exception) {
            Logger.log("TFGStoreKit", e.toString())
            null
        }
    }

    /**
     * Keeps the source Purchase in originalPurchase. When itemType is null, the type comes from
     * the JSON "kind" via resolveItemType.
     */
    fun mapToDomain(purchase: Purchase, currencyCode: String, itemType: String? = null): PurchaseCompat? {
        with(purchase) {
            return createPurchase(
                signature = signature,
                originalJson = originalJson,
                currencyCode = currencyCode,
                itemType = itemType,
                originalPurchase = purchase
            )
        }
    }

    private fun createPurchase(
        signature: String,
        originalJson: String,
        currencyCode: String,
        itemType: String? = null,
        originalPurchase: Purchase? = null
    ): PurchaseCompat? {

        // An original JSON that cannot be parsed makes the whole purchase unmappable;
        // PurchaseQuery drops such purchases through mapNotNull.
        val parsedJson = try {
            JSONObject(originalJson)
        } catch (e: JSONException) {
            return null
        }

        // Missing fields fall back to the org.json defaults of empty string, 0 or false. The token
        // comes from "token", or from "purchaseToken" when "token" is absent; for example
        // {"purchaseToken":"abc"} gives token "abc".
        return PurchaseCompat(
            signature = signature,
            itemType = resolveItemType(itemType, parsedJson),
            currencyCode = currencyCode,
            orderId = parsedJson.optString("orderId") ?: "",
            packageName = parsedJson.optString("packageName"),
            sku = parsedJson.optString("productId"),
            purchaseTime = parsedJson.optLong("purchaseTime"),
            purchaseState = parsedJson.optInt("purchaseState"),
            developerPayload = parsedJson.optString("developerPayload"),
            isAcknowledged = parsedJson.optBoolean("acknowledged"),
            token = parsedJson.optString("token", parsedJson.optString("purchaseToken")),
            originalJson = originalJson,
            originalPurchase = originalPurchase
        )
    }

    /**
     * A given item type always wins. Without one, a "kind" equal to the subscription kind gives
     * "subs". Anything else, including no "kind" at all, gives "inapp".
     */
    private fun resolveItemType(itemType: String?, parsedJson: JSONObject): String {
        // When no item type is given, it is derived from the "kind" json field.
        val type: String? = parsedJson.optString("kind")
        return itemType
            // Fallback.
            ?: if (type == STRINGFIED_SUBSCRIPTION_KIND) {
                "subs"
            } else {
                "inapp"
            }
    }
}
