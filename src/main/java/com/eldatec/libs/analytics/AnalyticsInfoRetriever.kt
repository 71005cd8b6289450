/*
 * Reads and lazily writes install facts in one private preferences file, which AnalyticsManager
 * also uses for session counts and sent-once flags. installFacts is the only writer, and every
 * getter of the id, time or date goes through it, so the values exist before they are read.
 * isFirstRun instead reads the session count that finishInit keeps and treats a missing count as
 * 0. It is therefore true before the first finishInit and right after it (count 1), and false from
 * the second session on.
 */
package com.eldatec.libs.analytics

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Install and run facts, kept in the app's shared preferences. They are recorded the first time
 * any of them is asked for (at the latest when the manager finishes its init).
 */
object AnalyticsInfoRetriever {
    private const val SHARED_PREFERENCES_TAG = "TFGAnalytics"
    private const val FIRST_INSTALL_ID = "FIRST_INSTALL_ID"
    private const val FIRST_INSTALL_TIME = "FIRST_INSTALL_TIME"
    private const val ACTIVATION_DATE = "ACTIVATION_DATE"

    internal fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE)

    private fun packageFirstInstallTime(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime

    /**
     * The three facts are written together only when the id is missing, so a stored id means all
     * three exist. apply updates the in-memory values at once, so reads made right after see them.
     */
    internal fun installFacts(context: Context): SharedPreferences {
        val preferences = preferences(context)
        if (!preferences.contains(FIRST_INSTALL_ID)) {
            preferences.edit()
                .putString(FIRST_INSTALL_ID, UUID.randomUUID().toString())
                .putLong(FIRST_INSTALL_TIME, packageFirstInstallTime(context))
                .putString(ACTIVATION_DATE, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
                .apply()
        }
        return preferences
    }

    /**
     * False when the stored install facts come from an earlier installation of the app (e.g.
     * restored preferences).
     */
    @JvmStatic
    fun isFirstInstall(context: Context): Boolean =
        installFacts(context).getLong(FIRST_INSTALL_TIME, 0) == packageFirstInstallTime(context)

    @JvmStatic
    fun getFirstInstallId(context: Context): String =
        installFacts(context).getString(FIRST_INSTALL_ID, null)!!

    @JvmStatic
    fun getActivationDate(context: Context): String =
        installFacts(context).getString(ACTIVATION_DATE, null)!!

    /**
     * True during the app's first session.
     */
    @JvmStatic
    fun isFirstRun(context: Context): Boolean =
        (preferences(context).getString(AnalyticsInfo.SESSION_COUNT.name, null) ?: "0").toInt() <= 1
}
