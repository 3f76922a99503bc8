package com.evtavia.core

import android.content.Context
import android.util.Log
import lansaza.android.app.MyApplication

/**
 * The services the notification code reaches without being handed them: its log, the app's
 * context and the clock.
 */
object ServiceLocator {

    /**
     * Each accessor returns the same object, so every caller shares one instance.
     */
    fun logger(): Logger = Logger

    fun platform(): Platform = Platform

    fun clock(): Clock = Clock

    object Logger {
        /**
         * Logs at debug level under the tag "evtavia", with the throwable's stack trace.
         */
        fun d(message: String, t: Throwable) {
            Log.d("evtavia", message, t)
        }
    }

    object Platform {
        fun context(): Context = MyApplication.getInstance()
    }

    object Clock {
        /** Epoch milliseconds. */
        fun now(): Long = System.currentTimeMillis()
    }
}
