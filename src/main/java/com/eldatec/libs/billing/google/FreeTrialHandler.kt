/*
 * The stored end time only ever moves later, so isOnFreeTrial stays true until the latest trial
 * expiry seen.
 */
package com.eldatec.libs.billing.google

import android.content.SharedPreferences

/**
 * Keeps, on the billing preferences, until when a verified subscription's free trial runs.
 */
class FreeTrialHandler(private val prefs: SharedPreferences) {

    /**
     * With no stored end, the default 0 makes this false.
     */
    fun isOnFreeTrial() = System.currentTimeMillis() < prefs.getLong(PREF_FREE_TRIAL_END, 0)

    fun onSubscriptionVerified(purchase: PurchaseCompat) {
        // Skipped for non-trial purchases and for expiries no later than the stored one.
        if (purchase.isFreeTrial && purchase.subscriptionExpireTime > prefs.getLong(PREF_FREE_TRIAL_END, 0)) {
            prefs.edit().putLong(PREF_FREE_TRIAL_END, purchase.subscriptionExpireTime).apply()
        }
    }

    private companion object {
        const val PREF_FREE_TRIAL_END = "fte"
    }
}
