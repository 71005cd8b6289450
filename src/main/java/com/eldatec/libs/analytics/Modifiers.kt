/*
 * AnalyticsManager.sendEvent runs every event modifier before any header modifier, each on maps
 * built fresh for that event.
 */
package com.eldatec.libs.analytics

/**
 * Shapes every event before delivery: the Topaz data and the event data can be changed in place.
 */
fun interface EventModifier {
    fun modify(topazData: MutableMap<String, String>, eventData: MutableMap<String, String>)
}

/**
 * Shapes the header data of every event before delivery.
 */
fun interface HeaderModifier {
    fun modify(headerData: MutableMap<String, String>)
}
