/*
 * Reads the country of the default locale on every call, so a locale change is picked up.
 */
package com.eldatec.libs.gdpr

import java.util.Locale

object Localization {
    /**
     * The country code of the device locale, e.g. "ES".
     */
    @JvmStatic
    fun getLocaleCountry(): String = Locale.getDefault().country
}
