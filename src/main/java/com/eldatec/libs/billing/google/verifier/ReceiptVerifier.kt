/*
 * Checks purchases against a set of remote verification servers and keeps persistent records of
 * purchases that are awaiting verification and that have passed it. A public verifyReceipt call
 * records the purchase as unverified, then starts one ValidateReceiptTask per server on the
 * AsyncTask thread pool and tracks them in activeTasks. A wrapping listener turns a valid or
 * invalid answer into cancelling the round's tasks and updating the stored lists, then forwards it
 * to the caller. When every server of a round fails, a Timer starts a new round after a growing
 * delay. Storage is one SharedPreferences file holding JSON arrays of serialized purchases.
 */
package com.eldatec.libs.billing.google.verifier

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.billing.google.PurchaseMapper
import com.eldatec.libs.core.Logger
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class contains all the logic to verify if a purchase is valid.
 */
class ReceiptVerifier(
    context: Context,
    private val server: ReceiptVerifierServer,
    private val fiu: String,
    private val deviceModel: String,
    private val debug: Boolean,
    var adId: String?,
    playerIdProvider: CustomPlayerIdProvider?,
) {

    /**
     * Maps each purchase under verification to its tasks, one slot per server address. An entry
     * lives from the start of a round until stopTasksForPurchase removes it, and the public
     * verifyReceipt skips any purchase already present.
     */
    val activeTasks: MutableMap<PurchaseCompat, Array<ValidateReceiptTask?>> = HashMap()

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    private var customPlayerIdProvider: CustomPlayerIdProvider? = null
    private var payloadBuilder = PayloadBuilder.EMPTY

    /**
     * Fixed at construction. Its size sets both the number of parallel tasks per round and the
     * failure count that triggers a retry.
     */
    private val serversAddresses: Array<String>

    init {
        setCustomPlayerIdProvider(playerIdProvider)

        // The system property receipt.verifier.server, when set, is the one server address.
        // Debug has a single server, so one failed request is enough to schedule a retry.
        val serverProperty = System.getProperty("receipt.verifier.server")
        serversAddresses = if (serverProperty != null) {
            arrayOf(serverProperty)
        } else if (debug) {
            arrayOf(
                "https://staging.checks.example",
            )
        } else {
            arrayOf(
                "https://one.checks.example",
                "https://two.checks.example",
                "https://three.checks.example",
                "https://four.checks.example",
            )
        }
    }

    /**
     * Duplicates are found by comparing the whole serialized string, so a purchase whose
     * verification restarts is stored once. A missing key reads as an empty array. Errors are
     * rethrown in debug builds and only logged otherwise.
     */
    @Synchronized
    private fun addUnverifiedPurchase(purchase: PurchaseCompat) {
        try {
            var arr = JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"))
            val purchaseString = PurchaseMapper.mapToString(purchase)
            var alreadyAdded = false
            for (i in 0 until arr.length()) {
                if (arr.getString(i) == purchaseString) {
                    alreadyAdded = true
                    break
                }
            }
            if (!alreadyAdded) {
                arr.put(purchaseString)
                sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, arr.toString()).apply()
            }
        } catch (e: Exception) {
            if (debug) throw RuntimeException(e)
            Logger.warn(this, e)
        }
    }

    /**
     * Unlike the unverified list, duplicates here are matched by purchase token. A new purchase is
     * appended and the whole list is rewritten.
     */
    @Synchronized
    private fun addVerifiedPurchase(purchase: PurchaseCompat) {
        val purchases = getVerifiedPurchases()
        var alreadyAdded = false
        for (p in purchases) {
            if (p.token == purchase.token) {
                alreadyAdded = true
                break
            }
        }
        if (!alreadyAdded) {
            saveVerifiedPurchases(purchases + purchase)
        }
    }

    /**
     * Built anew for every server in a round, so the payload builder and the player id provider
     * are queried once per server.
     */
    private fun createVerificationBody(purchase: PurchaseCompat): JSONObject {
        val json = JSONObject()
        json.accumulate("developerPayload", purchase.developerPayload)
        json.accumulate("itemType", purchase.itemType)
        json.accumulate("orderId", purchase.orderId)
        json.accumulate("originalJson", purchase.originalJson)
        json.accumulate("packageName", purchase.packageName)
        json.accumulate("signature", purchase.signature)
        json.accumulate("sku", purchase.sku)
        json.accumulate("token", purchase.token)
        json.accumulate("currencyCode", purchase.currencyCode)
        json.accumulate("udid", "")
        json.accumulate("fiu", fiu)
        json.accumulate("adId", adId)
        json.accumulate("deviceModel", deviceModel)

        // payload is populated
        val payload = try {
            val payloadMap = payloadBuilder.onPayloadRequested()
            if (payloadMap != null && payloadMap.isNotEmpty()) JSONObject(payloadMap) else null
        } catch (e: Exception) {
            if (debug) throw RuntimeException(e)
            Logger.warn(json, e)
            null
        }

        if (payload != null) {
            json.accumulate("payload", payload)
        }

        // player_id is populated
        customPlayerIdProvider?.onCustomPlayerIdRequested()?.let {
            json.accumulate("player_id", it)
        }

        return json
    }

    /**
     * Keeps every stored entry whose serialized form differs from this purchase. The array is
     * rewritten even when nothing matched.
     */
    @Synchronized
    private fun removeUnverifiedPurchase(purchase: PurchaseCompat) {
        try {
            val arr = JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"))
            val newArr = JSONArray()
            val purchaseString = PurchaseMapper.mapToString(purchase)
            for (i in 0 until arr.length()) {
                val string = arr.getString(i)
                if (string != purchaseString) newArr.put(string)
            }
            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, newArr.toString()).apply()
        } catch (e: Exception) {
            if (debug) throw RuntimeException(e)
            Logger.warn(this, e)
        }
    }

    /**
     * Each call counts one failure on the SyncData shared by a round's tasks, under its lock
     * because those tasks run in parallel. Every round starts with a fresh SyncData, so the check
     * below fires once per round. With four servers, the fourth failure schedules the next round.
     * Starting from 1, the delays go 2, 4, 8, 16, 32, 32 seconds. The new round calls the private
     * verifyReceipt directly, bypassing the activeTasks check, and replaces the purchase's entry.
     */
    private fun retryVerifyReceipt(retryInfo: ValidateReceiptTask.RetryInfo) {
        synchronized(retryInfo.sync) {
            retryInfo.sync.failCount++
            // Retry only once every server has failed, doubling the delay up to 32 seconds
            if (retryInfo.sync.failCount == serversAddresses.size) {
                val retryInSeconds = min(retryInfo.sync.secondsToRetry * 2, 32)
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        verifyReceipt(retryInfo.purchase, retryInfo.listener, retryInSeconds)
                    }
                }, (retryInSeconds * 1000).toLong())
                Logger.log(ReceiptVerifier::class.java, "Scheduling validation retry within %d seconds", retryInSeconds)
            }
        }
    }

    /**
     * Replaces the stored verified array with exactly the given list, in its order. Any purchase
     * left out of the list is dropped.
     */
    @Synchronized
    private fun saveVerifiedPurchases(purchases: List<PurchaseCompat>) {
        try {
            val arr = JSONArray()
            val max = purchases.size
            var i = 0
            while (i < max) {
                val purchase = purchases[i]
                arr.put(PurchaseMapper.mapToString(purchase))
                i++
            }
            sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, arr.toString()).apply()
        } catch (e: Exception) {
            if (debug) throw RuntimeException(e)
            Logger.warn(this, e)
        }
    }

    /**
     * All tasks are registered before any is executed, and this runs under the instance lock. That
     * lets stopTasksForPurchase cancel the whole round.
     */
    @Synchronized
    private fun startTasksForPurchase(purchase: PurchaseCompat, tasks: Array<ValidateReceiptTask?>) {
        activeTasks[purchase] = tasks
        for (task in tasks) {
            task?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    @Synchronized
    private fun stopTasksForPurchase(purchase: PurchaseCompat) {
        // Removing the entry also reopens the purchase to the public verifyReceipt. cancel(true)
        // requests interruption of tasks that are still running.
        activeTasks.remove(purchase)?.forEach { it?.cancel(true) }
    }

    /**
     * Starts one round. secondsToRetry is the delay that led to this round, and it is doubled if
     * this round fails too.
     */
    private fun verifyReceipt(purchase: PurchaseCompat, listener: ReceiptValidatorListener, secondsToRetry: Int) {
        Logger.log(this, "Verifying purchase: %s", purchase)
        addUnverifiedPurchase(purchase)
        val syncData = SyncData().also { it.secondsToRetry = secondsToRetry }
        val tasks = arrayOfNulls<ValidateReceiptTask>(serversAddresses.size)
        for (i in serversAddresses.indices) {
            val url = serversAddresses[i] + SERVER_ADDRESS_SUFFIX
            val task = ValidateReceiptTask(server, url, createVerificationBody(purchase), purchase, syncData, listener, ::retryVerifyReceipt)
            tasks[i] = task
        }
        startTasksForPurchase(purchase, tasks)
    }

    /**
     * Entries that PurchaseMapper returns as null are skipped. Malformed JSON yields an empty list
     * outside debug builds.
     */
    @Synchronized
    fun getVerifiedPurchases(): List<PurchaseCompat> {
        val arr: JSONArray
        val purchases = mutableListOf<PurchaseCompat>()
        try {
            arr = JSONArray(sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]"))
            for (i in 0 until arr.length()) {
                val purchaseString = arr.getString(i)
                val purchase = PurchaseMapper.mapFromString(purchaseString)
                if (purchase != null) {
                    purchases.add(purchase)
                }
            }
        } catch (e: JSONException) {
            if (debug) throw RuntimeException(e)
            Logger.warn(this, e)
            return emptyList()
        }

        return purchases
    }

    @Synchronized
    fun removeAllSubscriptions() {
        var hasRemovedAny = false
        // Filters subscriptions out of a copy of the stored list. The copy is written back only
        // when at least one was removed.
        val purchases = getVerifiedPurchases().toMutableList()
        val purchasesIterator = purchases.iterator()
        while (purchasesIterator.hasNext()) {
            val purchase = purchasesIterator.next()
            if (purchase.isSubscription) {
                purchasesIterator.remove()
                hasRemovedAny = true
            }
        }
        if (hasRemovedAny) {
            saveVerifiedPurchases(purchases)
        }
    }

    /**
     * A null provider becomes CustomPlayerIdProvider.EMPTY, so after construction the field always
     * holds an object.
     */
    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        customPlayerIdProvider = provider ?: CustomPlayerIdProvider.EMPTY
    }

    /**
     * Null resets to PayloadBuilder.EMPTY. The builder is read each time a request body is built.
     */
    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        this.payloadBuilder = payloadBuilder ?: PayloadBuilder.EMPTY
    }

    /**
     * Stops all the pending receipt verification calls.
     */
    @Synchronized
    fun stopVerifier() {
        // The keys are copied first because stopTasksForPurchase removes entries from the map
        // being walked.
        for (purchase in activeTasks.keys.toList()) {
            stopTasksForPurchase(purchase)
        }
    }

    fun verifyReceipt(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        // The call is ignored while the purchase already has a round in the map. The first round
        // passes 1 as its base delay, so its first retry comes after 2 seconds.
        if (!activeTasks.containsKey(purchase)) {
            verifyReceipt(purchase, object : ReceiptValidatorListener {
                override fun onException(e: Exception) {
                    listener.onException(e)
                }

                override fun onInvalidReceipt(purchase: PurchaseCompat) {
                    stopTasksForPurchase(purchase)
                    removeUnverifiedPurchase(purchase)
                    listener.onInvalidReceipt(purchase)
                }

                // The purchase is saved as verified before the other servers' tasks are cancelled
                // and before the caller is told. The stored record therefore exists when the
                // caller's onValidReceipt runs.
                override fun onValidReceipt(purchase: PurchaseCompat) {
                    addVerifiedPurchase(purchase)
                    stopTasksForPurchase(purchase)
                    removeUnverifiedPurchase(purchase)
                    listener.onValidReceipt(purchase)
                }
            }, 1)
        }
    }

    interface ReceiptValidatorListener {

        /**
         * Method called when an exception was thrown trying to validate a purchase.
         *
         * @param e Received exception.
         */
        fun onException(e: Exception)

        /**
         * Method called when the purchase passed was sent to a verification server, that verification was a success
         * and the purchase was considered invalid.
         *
         * @param purchase The invalid purchase.
         */
        fun onInvalidReceipt(purchase: PurchaseCompat)

        /**
         * Method called when the purchase passed was sent to a verification server, that verification was a success
         * and the purchase is valid.
         *
         * @param purchase The valid purchase.
         */
        fun onValidReceipt(purchase: PurchaseCompat)
    }

    companion object {
        /**
         * The suffix is appended to every server address. The two keys name JSON arrays of
         * PurchaseMapper strings inside the one preferences file.
         */
        private const val SERVER_ADDRESS_SUFFIX = "/v4/google_receipt"
        private const val SHARED_PREFS_NAME = "gbrvpp"
        private const val SHARED_PREFS_UNVERIFIED_KEY = "pr"
        private const val SHARED_PREFS_VERIFIED_KEY = "vr"
    }

}
