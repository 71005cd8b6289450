/*
 * Maps a Play billing response code to a label for logs. getByCode scans the entries in order and
 * falls back to UNKNOWN for any code that is not listed.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Readable names of the Play billing response codes, for the logs.
 */
enum class BillingResponse(val code: Int, val label: String) {
    SERVICE_TIMEOUT(BillingResponseCode.SERVICE_TIMEOUT, "Service timeout"),
    FEATURE_NOT_SUPPORTED(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported"),
    SERVICE_DISCONNECTED(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"),
    OK(BillingResponseCode.OK, "OK"),
    USER_CANCELED(BillingResponseCode.USER_CANCELED, "User canceled"),
    SERVICE_UNAVAILABLE(BillingResponseCode.SERVICE_UNAVAILABLE, "Service unavailable"),
    BILLING_UNAVAILABLE(BillingResponseCode.BILLING_UNAVAILABLE, "Billing unavailable"),
    ITEM_UNAVAILABLE(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable"),
    DEVELOPER_ERROR(BillingResponseCode.DEVELOPER_ERROR, "Developer error"),
    ERROR(BillingResponseCode.ERROR, "Error"),
    ITEM_ALREADY_OWNED(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"),
    ITEM_NOT_OWNED(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"),
    UNKNOWN(Int.MIN_VALUE, "Unknown");

    companion object {
        /**
         * For example, getByCode(BillingResponseCode.OK) gives OK with the label "OK", and a code
         * that no entry carries gives UNKNOWN.
         */
        fun getByCode(code: Int) = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
