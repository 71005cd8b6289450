/*
 * Receives a purchase query's result code, its purchases and analytics params.
 */
package com.eldatec.libs.billing.google

interface OnQueryPurchasesListener {
    fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>)
}
