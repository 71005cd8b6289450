/*
 * EMPTY always answers null, for callers that send no extra payload with receipts.
 */
package com.eldatec.libs.billing

/**
 * Gives the payload sent with receipts to the verification server.
 */
interface PayloadBuilder {
    fun onPayloadRequested(): Map<String, String>?

    companion object {
        val EMPTY = object : PayloadBuilder {
            override fun onPayloadRequested(): Map<String, String>? = null
        }
    }
}
