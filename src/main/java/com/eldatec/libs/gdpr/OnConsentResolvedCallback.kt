/*
 * A single-method callback, usable as a lambda, that receives the resolved consent status, which
 * may be null.
 */
package com.eldatec.libs.gdpr

fun interface OnConsentResolvedCallback {
    fun onConsentResolved(consentStatus: GDPRHelper.ConsentStatus?)
}
