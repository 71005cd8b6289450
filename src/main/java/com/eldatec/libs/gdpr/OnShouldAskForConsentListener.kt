/*
 * Receives separate updates of the consent status and of whether to ask.
 */
package com.eldatec.libs.gdpr

interface OnShouldAskForConsentListener {
    fun gdprConsentStatusUpdated(consentStatus: GDPRHelper.ConsentStatus?)

    fun shouldAskForConsentUpdated(shouldAsk: Boolean)
}
