package com.eldatec.libs.billing.google.verifier

import androidx.annotation.WorkerThread
import org.json.JSONObject

/**
 * This interface describes the requirement for receipt verification.
 */
interface ReceiptVerifierServer {

    /**
     * Verifies the provided [body] against the server in the provided [serverAddress].
     *
     * This method is always called from another thread so implementors don't need to create threads
     * for HTTP requests.
     *
     * @param serverAddress The verification server address.
     * @param body A JSON object that includes:
     *                 packageName: The package name this application belongs to.
     *                 sku: The product identifier.
     *                 token: The unique token of the purchase.
     *                 developerPayload: The unique developer payload of the purchase.
     *                 orderId: The order identifier of the purchase.
     *                 itemType: The type of the product.
     *                 signature: The signature of the purchase.
     *
     * @return The [Result] of the verification.
     */
    @WorkerThread
    @Throws(Exception::class)
    fun verify(serverAddress: String, body: JSONObject): Result

    /**
     * A wrapper to the server result of the verification process.
     *
     * @param code A result code for success or failure. One of:
     *  - [ResultCode.SUCCESS]: When the purchase should be *credited/consumed*;
     *  - [ResultCode.FAILURE]: When the purchase is not permitted and shouldn't be consumed;
     *  - [ResultCode.KEEP_TRYING]: When the server has received the purchase but it is not ready to be consumed;
     *                                     As a result, the verification will automatically be triggered again in a while.
     * @param timestamp Nullable timestamp string which denotes the current server time.
     * @param signature Nullable signature string for paid item.
     * @param subscriptionExpireTimestampSec Timestamp, in seconds, representing when the subscription expires;
     *                                       0 if not applicable or unknown.
     * @param isFreeTrial Whether the purchase was assigned free trial
     */
    class Result(
        val code: ResultCode,
        val timestamp: String? = null,
        val signature: String? = null,
        val subscriptionExpireTimestampSec: Long = 0L,
        val isFreeTrial: Boolean = false,
    )

    /**
     * These are the outcomes of a single server call. Per the Result docs, SUCCESS means the
     * purchase should be credited or consumed, and FAILURE means it must not be consumed.
     * KEEP_TRYING means the server has the purchase but it is not ready yet, so verification runs
     * again later instead of reporting a final answer.
     */
    enum class ResultCode {
        SUCCESS, KEEP_TRYING, FAILURE
    }

}
