/*
 * Runs one server check on a background thread and reports on the main thread. doInBackground
 * hands back either the Result or the caught exception, and onPostExecute sorts the outcome. A
 * valid answer is copied onto the purchase before the listener is called.
 */
package com.eldatec.libs.billing.google.verifier

import android.os.AsyncTask
import com.eldatec.libs.billing.google.PurchaseCompat
import org.json.JSONObject

/**
 * Asks one verification server about a purchase off the main thread, and answers the listener on
 * the main thread. A KEEP_TRYING answer or an exception goes to [onRetry].
 */
@Suppress("DEPRECATION")
class ValidateReceiptTask(
    private val server: ReceiptVerifierServer,
    private val url: String,
    private val body: JSONObject,
    private val purchase: PurchaseCompat,
    private val sync: SyncData,
    private val listener: ReceiptVerifier.ReceiptValidatorListener,
    private val onRetry: (RetryInfo) -> Unit
) : AsyncTask<Void, Void, Any>() {

    class RetryInfo(
        val sync: SyncData,
        val purchase: PurchaseCompat,
        val listener: ReceiptVerifier.ReceiptValidatorListener
    )

    /**
     * The exception is returned rather than thrown, so it reaches onPostExecute on the main
     * thread.
     */
    override fun doInBackground(vararg params: Void?): Any {
        return try {
            server.verify(url, body)
        } catch (e: Exception) {
            e
        }
    }

    /**
     * Only SUCCESS and FAILURE end the attempt. Other codes retry without telling the listener,
     * while an exception is reported first and then retried.
     */
    override fun onPostExecute(result: Any) {
        if (result is ReceiptVerifierServer.Result && result.code == ReceiptVerifierServer.ResultCode.SUCCESS) {
            // The server gives seconds and the purchase keeps milliseconds, so 1000 becomes
            // 1000000; 0 stays 0.
            purchase.subscriptionExpireTime = result.subscriptionExpireTimestampSec * 1000
            purchase.isFreeTrial = result.isFreeTrial
            listener.onValidReceipt(purchase)
        } else if (result is ReceiptVerifierServer.Result && result.code == ReceiptVerifierServer.ResultCode.FAILURE) {
            listener.onInvalidReceipt(purchase)
        } else {
            if (result is Exception) listener.onException(result)
            onRetry(RetryInfo(sync, purchase, listener))
        }
    }
}
