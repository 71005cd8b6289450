/*
 * Tracks the user's GDPR consent, keeps it in private shared preferences, and decides whether the
 * app should ask for it. Construction loads the stored consent and starts a background fetch of
 * the ad-tracking status; the result is handed to the main looper, where checkAndTriggerCallbacks
 * and checkAndTriggerListeners run. Callbacks fire once, after the tracking status is known and no
 * question is pending. Listeners fire whenever the reported consent or the should-ask answer
 * changes. grantConsent and revokeConsent save the new status and rerun both checks.
 */
package com.eldatec.libs.gdpr

import android.content.Context
import android.os.Handler
import android.provider.Settings
import android.util.Log

import androidx.annotation.WorkerThread

class GDPRHelper private constructor(context: Context, private val useAmazonLib : Boolean) {

    enum class ConsentStatus(val value: Int) {
        Unknown(0),
        NotApplicable(1),
        Granted(2),
        NotGranted(3);

        companion object {
            /**
             * Indexes values() by position, so the number must be an ordinal from 0 to 3; other
             * numbers throw.
             */
            fun valueOf(value: Int) = ConsentStatus.values()[value]
        }
    }

    class Builder(private val context: Context) {
        private var listeners: List<OnShouldAskForConsentListener> = listOf()
        private var callbacks: List<OnConsentResolvedCallback> = listOf()
        private var useAmazonLib : Boolean = false

        fun addListener(listener: OnShouldAskForConsentListener?) {
            // A null listener is dropped through the early return.
            listeners += listener ?: return
        }

        fun addOnConsentResolvedCallback(callback: OnConsentResolvedCallback?) {
            callbacks += callback ?: return
        }

        fun withAmazon(){
            useAmazonLib = true
        }

        fun build(): GDPRHelper {
            val helper = GDPRHelper(context, useAmazonLib)
            listeners.forEach { helper.addListener(it) }
            callbacks.forEach { helper.addOnConsentResolvedCallback(it) }
            // Each build replaces the shared helper returned by getInstance.
            setInstance(helper)

            return helper
        }
    }

    companion object {
        private const val SHARED_PREFERENCES_TAG = "TFGGdprHelper"
        private const val SHARED_PREFERENCES_GDPR_CONSENT =
            "TFG_GDPR_CONSENT_VALUE"

        private var instance: GDPRHelper? = null

        @JvmStatic
        fun getInstance(): GDPRHelper? {
            return instance
        }

        private fun setInstance(value: GDPRHelper?) {
            instance = value
        }
    }

    private var listeners: List<OnShouldAskForConsentListener> = listOf()
    private var callbacks: List<OnConsentResolvedCallback> = listOf()

    private val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE)
    private val gdprCountryCodes =
        setOf(
            "AT",
            "BE",
            "BG",
            "HR",
            "CY",
            "CZ",
            "DK",
            "EE",
            "FI",
            "FR",
            "DE",
            "GR",
            "HU",
            "IE",
            "IT",
            "LV",
            "LT",
            "LU",
            "MT",
            "NL",
            "PL",
            "PT",
            "RO",
            "SK",
            "SI",
            "ES",
            "SE",
            "TR",
            "GB",
            "BR"
        )
    /**
     * Null until fetchAdID finishes; while it is null, tracking counts as disabled and callbacks
     * stay queued.
     */
    private var isAdTrackingLimited: Boolean? = null

    //Consent
    private var currentConsent: ConsentStatus? = null
    private var lastConsentStatus: ConsentStatus? = null
    /**
     * Set in init before the tracking status is known, so it starts false.
     */
    private var lastShouldAskForConsentValue = false

    /**
     * Callback execution
     */

    internal fun checkAndTriggerCallbacks() {
        // Callbacks wait for the first fetchAdID result.
        isAdTrackingLimited ?: return
        if (shouldAskForConsent().not()) {
            callbacks.forEach { it.onConsentResolved(getCurrentConsent()) }
            // Cleared so each callback fires at most once.
            callbacks = listOf()
        }
    }

    /**
     * Listeners execution
     */
    internal fun checkAndTriggerListeners() {
        // Compared with the last seen values so listeners hear only changes, not repeated states.
        if (lastConsentStatus != getCurrentConsent()) {
            lastConsentStatus = getCurrentConsent()
            triggerConsentStatusListeners()
        }

        if (lastShouldAskForConsentValue != shouldAskForConsent()) {
            lastShouldAskForConsentValue = shouldAskForConsent()
            triggerShouldAskListeners()
        }
    }

    /**
     * GDPR related functions
     */
    @WorkerThread
    internal fun fetchAdID(context: Context){
        try {
            // Without the Amazon flag the status is always recorded as limited. With the flag, a
            // nonzero secure setting counts as limited. A failed lookup also counts as limited.
            isAdTrackingLimited = if (useAmazonLib){
                Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking") != 0
            }
            else{
                true
            }
        } catch (e: Exception) {
            isAdTrackingLimited = true
            Log.e(this::class.simpleName, e.message ?: "")
        }
    }

    private fun isAdIDTrackingEnabled(): Boolean {
        return isAdTrackingLimited != null && !isAdTrackingLimited!!
    }

    private fun loadConsent(){
        val intValue = sharedPreferences.getInt(
            SHARED_PREFERENCES_GDPR_CONSENT,
            ConsentStatus.Unknown.ordinal
        )
        // Reads back the ordinal written by saveConsent; Unknown when nothing has been stored yet.
        currentConsent = ConsentStatus.valueOf(intValue)
    }

    private fun saveConsent(){
        val preferences = sharedPreferences.edit()
        preferences.putInt(
            SHARED_PREFERENCES_GDPR_CONSENT,
            (currentConsent ?: ConsentStatus.Unknown).ordinal
        ).apply()
    }

    /**
     * Listener specific triggers
     */
    private fun triggerConsentStatusListeners() {
        val consent = getCurrentConsent()
        listeners.forEach { it.gdprConsentStatusUpdated(consent) }
    }

    private fun triggerShouldAskListeners() {
        listeners.forEach { it.shouldAskForConsentUpdated(shouldAskForConsent()) }
    }

    /**
     * Updates ADID value in a background thread, then execute listeners and callbacks (if defined)
     */
    private fun updateADID(context: Context) {
        // The handler is created before the thread starts, so the checks afterwards run on the
        // main thread.
        val mainHandler = Handler(context.mainLooper)

        Thread {
            fetchAdID(context)

            mainHandler.post {
                checkAndTriggerCallbacks()
                checkAndTriggerListeners()
            }
        }.start()
    }

    /**
     * loadConsent must come first, because shouldAskForConsent reads currentConsent.
     */
    init {
        //Loads consent from shared preferences
        loadConsent()

        //Set initial state
        lastShouldAskForConsentValue = shouldAskForConsent()

        updateADID(context)
    }


    /**
     * Public API
     */
    fun addListener(listener: OnShouldAskForConsentListener?) {
        listeners += listener ?: return
    }

    fun addOnConsentResolvedCallback(callback: OnConsentResolvedCallback?) {
        // Resolves at once when the status is known and no question is pending; otherwise the
        // callback is queued for checkAndTriggerCallbacks.
        if (isAdTrackingLimited != null && shouldAskForConsent().not()) {
            callback?.onConsentResolved(getCurrentConsent())
        } else {
            callback?.let { callbacks += it }
        }
    }

    fun checkIfGDPRLocation(): Boolean {
        val countryCode = Localization.getLocaleCountry()
        return gdprCountryCodes.contains(countryCode)
    }

    fun getCurrentConsent(): ConsentStatus? {
        // Unknown is reported as NotApplicable when tracking is disabled or the locale country is
        // outside the set. For example, Unknown with country "US" gives NotApplicable, while
        // Unknown with "DE" and tracking enabled stays Unknown.
        return if (currentConsent == ConsentStatus.Unknown && (isAdIDTrackingEnabled().not() || checkIfGDPRLocation().not())) {
            ConsentStatus.NotApplicable
        } else {
            currentConsent
        }
    }

    fun grantConsent() {
        // A repeated grant does nothing, so it causes no duplicate save or notification.
        if (currentConsent != ConsentStatus.Granted) {
            currentConsent = ConsentStatus.Granted
            saveConsent()
            checkAndTriggerCallbacks()
            checkAndTriggerListeners()
        }
    }

    /**
     * Fetches the tracking status again on each start, so a changed setting reaches callbacks and
     * listeners.
     */
    fun onActivityStart(context: Context) {
        updateADID(context)
    }
    fun removeListener(listener: OnShouldAskForConsentListener?) {
        listeners -= listener ?: return
    }

    fun revokeConsent() {
        if (currentConsent != ConsentStatus.NotGranted) {
            currentConsent = ConsentStatus.NotGranted
            saveConsent()
            checkAndTriggerCallbacks()
            checkAndTriggerListeners()
        }
    }

    fun shouldAskForConsent(): Boolean {
        // Asks only in a listed country with tracking enabled, and only while no Granted or
        // NotGranted answer is stored.
        return checkIfGDPRLocation() && isAdIDTrackingEnabled() && (currentConsent == ConsentStatus.Unknown || currentConsent == ConsentStatus.NotApplicable)
    }
}
