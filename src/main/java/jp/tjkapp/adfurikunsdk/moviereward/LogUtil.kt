/*
 * Wraps android.util.Log so that every message is dropped when the SDK log level is NONE and is
 * otherwise written at its own priority.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

/** SDK log output, filtered by the level the app sets through AdfurikunSdk.setLogLevel. */
object LogUtil {
    @JvmStatic
    fun v(tag: String, message: String) { if (isEnabled()) Log.v(tag, message) }
    @JvmStatic
    fun d(tag: String, message: String) { if (isEnabled()) Log.d(tag, message) }
    @JvmStatic
    fun i(tag: String, message: String) { if (isEnabled()) Log.i(tag, message) }
    @JvmStatic
    fun w(tag: String, message: String) { if (isEnabled()) Log.w(tag, message) }
    @JvmStatic
    fun e(tag: String, message: String) { if (isEnabled()) Log.e(tag, message) }
    @JvmStatic
    fun e(tag: String, t: Throwable) { if (isEnabled()) Log.e(tag, t.toString(), t) }

    /**
     * The level is read on each call, so a setLogLevel change applies from the next message.
     */
    private fun isEnabled() = AdfurikunSdk.logLevel != LogLevel.NONE
}
