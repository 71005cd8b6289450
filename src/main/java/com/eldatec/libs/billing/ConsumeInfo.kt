/*
 * Names the product and order a consume was for, passed to onConsumeFinished.
 */
package com.eldatec.libs.billing

data class ConsumeInfo(val productId: String, val orderId: String)
