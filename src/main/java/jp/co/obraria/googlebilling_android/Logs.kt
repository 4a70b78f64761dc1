/*
 * Writes messages to the Android system log at five levels, all under one shared tag so they can
 * be filtered together. Each method takes an optional throwable, defaulting to null, and calls the
 * Log overload that also prints a stack trace only when one is given.
 */
package jp.co.obraria.googlebilling_android

import android.util.Log

class Logs {
    /**
     * Every method uses this tag, so changing it changes what logcat filters on.
     */
    val logTag = "GoogleBilling_Android"

    fun logVerbose(msg: String, exception: Throwable? = null) {
        if (exception == null) {
            Log.v(logTag, msg)
        } else {
            Log.v(logTag, msg, exception)
        }
    }

    fun logDebug(msg: String, exception: Throwable? = null) {
        if (exception == null) {
            Log.d(logTag, msg)
        } else {
            Log.d(logTag, msg, exception)
        }
    }

    fun logInfo(msg: String, exception: Throwable? = null) {
        if (exception == null) {
            Log.i(logTag, msg)
        } else {
            Log.i(logTag, msg, exception)
        }
    }

    fun logWarn(msg: String, exception: Throwable? = null) {
        if (exception == null) {
            Log.w(logTag, msg)
        } else {
            Log.w(logTag, msg, exception)
        }
    }

    fun logError(msg: String, exception: Throwable? = null) {
        if (exception == null) {
            Log.e(logTag, msg)
        } else {
            Log.e(logTag, msg, exception)
        }
    }
}
