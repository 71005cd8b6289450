/*
 * Persists subscription data in a private SharedPreferences file as JSON strings: per-sku
 * expiration times and per-sku last verification timestamps, plus a hash of the payload data. Init
 * creates one process-wide instance, and getInstance returns it but throws until Init has run. The
 * purchase handler reads cached expirations to fill subscription expire times.
 * resetSubscriptionCacheIfNecessary clears the verification timestamps whenever the payload
 * builder returns different data.
 */
package com.eldatec.libs.billing.google

import android.content.Context
import android.content.SharedPreferences
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.core.Logger
import org.json.JSONObject

class SubscriptionCache private constructor(private val sharedPreferences: SharedPreferences, private val debug: Boolean) {
    companion object {
        private const val BILLING_SUBS_CACHE_PREFS = "com.topfreegames.billing.subscache"
        private const val SHARED_PREFS_KEY_SUBS_PAYLOAD = "gbsp"
        private const val SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP = "gbslvt"
        private const val SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES = "gbset"

        private var instance: SubscriptionCache? = null
        internal fun destroy() { instance = null }

        /**
         * Later calls return the existing instance and ignore both the new context and the new
         * debug flag. destroy clears the instance so that the next Init builds a fresh one.
         */
        fun Init(context: Context, debug: Boolean): SubscriptionCache {
            val currentInstance = instance
            if (currentInstance != null) return currentInstance
            val sp = context.getSharedPreferences(BILLING_SUBS_CACHE_PREFS, Context.MODE_PRIVATE)
            instance = SubscriptionCache(sp, debug)
            return instance!!
        }

        fun getInstance(): SubscriptionCache {
            val currentInstance = instance
            if (currentInstance != null) return currentInstance
            throw IllegalArgumentException("Must call init first!")
        }
    }

    //region Cache Utils
    internal fun cacheSubscriptionExpirationTime(sku:String, expirationTime:Long) {
        if (expirationTime <= 0) return //does not store invalid expiration times

        try {
            // A missing entry starts from an empty object. Each sku key is overwritten with the
            // latest time.
            val expirations = JSONObject(sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}") ?: "{}")
            expirations.put(sku, expirationTime)
            sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, expirations.toString()).apply()

        } catch (e: Exception) {
            // With debug set, failures surface as exceptions. Otherwise they are only logged and
            // the stored data is left unchanged.
            if(debug) throw RuntimeException(e) else Logger.warn(this, e)
        }
    }

    internal fun getCachedSubscriptionExpirationTime(sku:String?) : Long {
        var ret: Long = 0

        try {
            val expirations = JSONObject(sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}") ?: "{}")
            // Returns 0 when the sku has no entry or the stored JSON cannot be read.
            ret = expirations.optLong(sku, 0)

        } catch (e: Exception) {
            Logger.warn(this, e)
        }
        return ret
    }

    //resets the verification timestamps cache when the payload data changes
    internal fun resetSubscriptionCacheIfNecessary(payloadBuilder: PayloadBuilder?) : Boolean {
        val nullableDateFromPayload: Map<String, String>? = payloadBuilder?.onPayloadRequested()
        if(nullableDateFromPayload != null) {
            // Only a hash of the map's string form is kept, so any change in keys, values or their
            // iteration order causes a reset. A null map leaves the cache alone and returns false.
            val hashedPayload = nullableDateFromPayload.toString().hashCode()

            //reset lastVerificationTimestamps cache if necessary
            if(!sharedPreferences.contains(SHARED_PREFS_KEY_SUBS_PAYLOAD) || sharedPreferences.getInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, 0) != hashedPayload) {
                //purge contents
                sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}").apply()
                sharedPreferences.edit().putInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, hashedPayload).apply()
                // True tells the caller that the timestamps were purged. The first call with a
                // non-null payload always returns true, because no hash is stored yet.
                return true
            }
        }
        return false
    }

    internal fun updateLastSubscriptionVerificationTimestamp(sku:String) {
        try {
            val subsCache = getSubscriptionCache()
            // Records the current wall-clock time in milliseconds under the sku.
            subsCache.put(sku, System.currentTimeMillis())
            sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, subsCache.toString()).apply()
        } catch (e: Exception) {
            Logger.warn(this, e)
        }
    }

    internal fun resetSubscriptionExpirations() {
        sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}").apply()
    }

    internal fun getSubscriptionCache() : JSONObject {
        // Unlike getCachedSubscriptionExpirationTime, this does not catch parse errors itself;
        // updateLastSubscriptionVerificationTimestamp wraps the call in its own catch.
        return JSONObject(sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}"))
    }
    //endregion
}
