/*
 * isPayingUser is read anew for each event, so the header follows the current state as "true" or
 * "false".
 */
package com.eldatec.libs.billing

import com.eldatec.libs.analytics.HeaderModifier

/**
 * Adds whether the user has paid to the header of every analytics event.
 */
class BillingHeaderModifier(private val manager: BillingManager) : HeaderModifier {
    override fun modify(headerData: MutableMap<String, String>) {
        headerData["payingUser"] = manager.isPayingUser().toString()
    }
}
