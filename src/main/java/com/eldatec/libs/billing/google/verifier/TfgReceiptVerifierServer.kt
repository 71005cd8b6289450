/*
 * Sends a receipt check to one verification server over HTTP and turns the JSON reply into a
 * Result. A status outside 2xx, a missing or unknown "code", or bad JSON ends in an exception
 * thrown to the caller. The connection is closed on every path.
 */
package com.eldatec.libs.billing.google.verifier

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Verifies receipts with the TFG servers: POSTs the JSON body and reads a JSON answer holding the
 * [ReceiptVerifierServer.Result] fields.
 */
class TfgReceiptVerifierServer : ReceiptVerifierServer {

    override fun verify(serverAddress: String, body: JSONObject): ReceiptVerifierServer.Result {
        val connection = URL(serverAddress).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode is what sends the request and waits for the answer.
            val status = connection.responseCode
            // Any non-2xx status, redirects included, becomes an IOException; ValidateReceiptTask
            // treats that as a reason to retry.
            if (status !in 200..299) {
                throw IOException("Receipt server $serverAddress answered HTTP $status")
            }
            // getString throws when "code" is missing, and valueOf throws when the code is not a
            // known constant.
            val answer = JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
            // Missing optional fields become null, 0 or false, and an expiry of 0 later reads as
            // unknown.
            return ReceiptVerifierServer.Result(
                ReceiptVerifierServer.ResultCode.valueOf(answer.getString("code")),
                answer.optString("timestamp", null),
                answer.optString("signature", null),
                answer.optLong("subscriptionExpireTimestampSec", 0L),
                answer.optBoolean("isFreeTrial", false)
            )
        } finally {
            connection.disconnect()
        }
    }
}
