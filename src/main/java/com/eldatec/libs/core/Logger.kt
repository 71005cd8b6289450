/*
 * Gives the eldatec plug-ins one logging entry point over android.util.Log, with debug output
 * switched by a shared flag. Each call turns the tag into a string and, for log, formats the
 * message with its arguments.
 */
package com.eldatec.libs.core

import android.util.Log

/**
 * Logging for the eldatec plug-ins. The tag is whatever the caller passes: a string is used as it
 * is, a class or any other object gives its simple class name. [log] writes only while enabled,
 * [warn] always.
 */
object Logger {
    private var enabled = false

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun log(tag: Any?, message: String?, vararg args: Any?) {
        if (enabled) {
            Log.d(tagOf(tag), format(message, args))
        }
    }

    @JvmStatic
    fun warn(tag: Any?, message: String?) {
        Log.w(tagOf(tag), message.toString())
    }

    @JvmStatic
    fun warn(tag: Any?, message: String?, exception: Throwable?) {
        Log.w(tagOf(tag), message.toString(), exception)
    }

    @JvmStatic
    fun warn(tag: Any?, exception: Throwable?) {
        Log.w(tagOf(tag), exception)
    }

    /**
     * A null tag becomes the text "null" instead of failing.
     */
    private fun tagOf(tag: Any?): String = when (tag) {
        is String -> tag
        is Class<*> -> tag.simpleName
        null -> "null"
        else -> tag.javaClass.simpleName
    }

    /**
     * With no arguments the message is used as it is, so null prints "null". A '%' means
     * format-style arguments; otherwise they are appended, so ("count", 3, 4) gives "count 3, 4".
     */
    private fun format(message: String?, args: Array<out Any?>): String = when {
        args.isEmpty() -> message.toString()
        message != null && message.contains('%') -> String.format(message, *args)
        else -> message + " " + args.joinToString(", ")
    }
}
