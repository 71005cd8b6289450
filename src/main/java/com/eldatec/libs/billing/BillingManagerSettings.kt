/*
 * Type, debug and the listener are typed fields. Store-specific options travel as untyped
 * properties under string keys, and the factory casts them back.
 */
package com.eldatec.libs.billing

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsManager

/**
 * What [BillingManagerBuilder] collects for [BillingManagerFactory].
 */
class BillingManagerSettings(
    val context: Context,
    val analyticsManager: AnalyticsManager,
    var billingListener: BillingListener
) {
    var type = BillingManagerType.NONE
    var debug = false
    private val properties = mutableMapOf<String, Any?>()

    fun putProperty(key: String, value: Any?) {
        properties[key] = value
    }

    fun getProperty(key: String): Any? = properties[key]
}
