/*
 * Records session facts when built and then assembles analytics events from several sources.
 * Builder gathers options and modifiers; finishInit bumps the session count, stores the first app
 * version and creates the Topaz client only when Topaz is enabled. sendEvent merges the caller's
 * params, fixed Topaz fields, the GDPR consent and the header values. It then runs the event
 * modifiers and the header modifiers on per-event copies and hands the result to Topaz, if there
 * is a client. sendEventOnce guards sendEvent with a flag kept in the shared preferences.
 */
package com.eldatec.libs.analytics

import android.content.Context
import com.eldatec.libs.core.Logger
import com.eldatec.libs.gdpr.GDPRHelper
import com.topaz.analytics.TopazClient

/**
 * Builds every event the same way (event data, Topaz data, header data, then the modifiers) and
 * delivers it to Topaz when enabled. Get one with [init] and [Builder.finishInit].
 */
class AnalyticsManager private constructor(
    private val context: Context,
    private val gdprHelper: GDPRHelper?,
    private val topaz: TopazClient?,
    private val debug: Boolean,
    private val eventModifiers: List<EventModifier>,
    headerModifiers: List<HeaderModifier>
) {
    private val headerValues = mutableMapOf<String, String>()
    /**
     * Copied from the builder's list so that addHeaderModifier can append after construction.
     */
    private val headerModifiers = headerModifiers.toMutableList()

    class Builder internal constructor(private val context: Context, private val gdprHelper: GDPRHelper?) {
        private var topazEnabled = false
        private var apiKey: String? = null
        private var debug = false
        private val eventModifiers = mutableListOf<EventModifier>()
        private val headerModifiers = mutableListOf<HeaderModifier>()

        fun withTopaz(enabled: Boolean, apiKey: String?) = apply {
            topazEnabled = enabled
            this.apiKey = apiKey
        }

        fun withDebug(debug: Boolean) = apply { this.debug = debug }

        fun withModifier(modifier: EventModifier) = apply { eventModifiers += modifier }

        fun withModifier(modifier: HeaderModifier) = apply { headerModifiers += modifier }

        /**
         * Counts a session and keeps the app version of the first install.
         */
        fun finishInit(): AnalyticsManager {
            val preferences = AnalyticsInfoRetriever.installFacts(context)
            // The count is stored as a string. A missing value reads as 0, so the first run stores
            // "1" and the next "2"; a non-numeric value would make toInt throw.
            val sessions = (preferences.getString(AnalyticsInfo.SESSION_COUNT.name, null) ?: "0").toInt() + 1
            val editor = preferences.edit().putString(AnalyticsInfo.SESSION_COUNT.name, sessions.toString())
            // Only written when absent, so later updates keep the version of the first run with
            // this library.
            if (!preferences.contains(AnalyticsInfo.FIRST_INSTALL_APP_VERSION.name)) {
                @Suppress("DEPRECATION")
                val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                editor.putString(AnalyticsInfo.FIRST_INSTALL_APP_VERSION.name, version.toString())
            }
            editor.apply()
            // With Topaz off, sendEvent still builds and logs events but delivers nothing.
            val topaz = if (topazEnabled) TopazClient(apiKey) else null
            return AnalyticsManager(context, gdprHelper, topaz, debug, eventModifiers, headerModifiers)
        }
    }

    companion object {
        private const val SENT_ONCE_PREFIX = "SENT_ONCE_"

        @JvmStatic
        fun init(context: Context, gdprHelper: GDPRHelper?): Builder =
            Builder(context.applicationContext, gdprHelper)
    }

    fun getInfo(info: AnalyticsInfo, defaultValue: String): String =
        AnalyticsInfoRetriever.preferences(context).getString(info.name, null) ?: defaultValue

    fun addHeaderModifier(key: String, value: String) {
        headerValues[key] = value
    }

    fun addHeaderModifier(headerModifier: HeaderModifier) {
        headerModifiers += headerModifier
    }

    fun trackScreen(screenName: String?) {
        sendEvent("ScreenView", mapOf("screenName" to (screenName ?: "")))
    }

    /**
     * Sends the event only if an event of this name was never sent this way, also in earlier runs.
     */
    fun sendEventOnce(name: String, params: Map<String, String>?) {
        val preferences = AnalyticsInfoRetriever.preferences(context)
        // The flag is written before sending, so the event counts as sent even when Topaz is
        // disabled.
        if (preferences.getBoolean(SENT_ONCE_PREFIX + name, false)) {
            return
        }
        preferences.edit().putBoolean(SENT_ONCE_PREFIX + name, true).apply()
        sendEvent(name, params)
    }

    fun sendEvent(name: String, params: Map<String, String>?) {
        // Copied so modifiers can change the data without touching the caller's map; null params
        // give an empty map.
        val eventData = params.orEmpty().toMutableMap()
        val topazData = mutableMapOf(
            "event_name" to name,
            "first_install_id" to AnalyticsInfoRetriever.getFirstInstallId(context),
            "session_count" to getInfo(AnalyticsInfo.SESSION_COUNT, "0"),
            "time" to System.currentTimeMillis().toString()
        )
        // Without a helper the key is absent; with a helper but no consent it holds an empty
        // string.
        gdprHelper?.let { topazData["gdpr_consent"] = it.getCurrentConsent()?.name ?: "" }
        // Modifiers run in registration order, and each one sees the changes made by the ones
        // before it.
        eventModifiers.forEach { it.modify(topazData, eventData) }

        // A fresh copy is made per event, so header modifiers never change the stored header
        // values.
        val headerData = headerValues.toMutableMap()
        headerModifiers.forEach { it.modify(headerData) }

        if (debug) {
            Logger.log(this, "Event %s: topaz %s, data %s, headers %s", name, topazData, eventData, headerData)
        }
        topaz?.deliver(headerData, topazData, eventData)
    }
}
