/*
 * The factory passes it to ReceiptVerifier when set; EMPTY always answers null, meaning no custom
 * player id.
 */
package com.eldatec.libs.billing

/**
 * Gives the player id sent with receipts to the verification server.
 */
interface CustomPlayerIdProvider {
    fun onCustomPlayerIdRequested(): String?

    companion object {
        val EMPTY = object : CustomPlayerIdProvider {
            override fun onCustomPlayerIdRequested(): String? = null
        }
    }
}
