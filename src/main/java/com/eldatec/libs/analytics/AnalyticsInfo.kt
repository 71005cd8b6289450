/*
 * Each name doubles as its preference key, and both values are stored as strings.
 */
package com.eldatec.libs.analytics

/**
 * Facts that [AnalyticsManager.Builder.finishInit] keeps in the app's shared preferences.
 */
enum class AnalyticsInfo {
    SESSION_COUNT,
    FIRST_INSTALL_APP_VERSION
}
