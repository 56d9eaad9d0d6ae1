package jp.tjkapp.adfurikunsdk.moviereward

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.Locale
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/** Small helpers shared by the SDK. */
object Util {
    /**
     * Whether an event of this information or error type goes out at the ad info's event level:
     * level 0 stops typed information and error details; a blank type (plain events) always passes.
     */
    @JvmStatic
    fun isSendEventLevel(type: String, eventLevel: Int): Boolean = type.isBlank() || eventLevel > 0

    @JvmStatic
    fun isSendEventLevel(type: String): Boolean = isSendEventLevel(type, AdfurikunEventTracker.currentEventLevel)

    @JvmStatic
    fun isExistLibrary(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: Throwable) {
        false
    }

    @JvmStatic
    fun getCountryCodeFromRegion(): String = Locale.getDefault().country

    @JvmStatic
    fun getUNIXTime(): Int = (System.currentTimeMillis() / 1000).toInt()

    /** Cuts str so that its encoding fits in maxBytes, never splitting a character. */
    @JvmStatic
    fun cutMaxStringFromBytesSize(str: String, charset: Charset, maxBytes: Int): String {
        val buffer = ByteBuffer.allocate(maxBytes)
        val chars = CharBuffer.wrap(str)
        charset.newEncoder().encode(chars, buffer, true)
        return str.substring(0, chars.position())
    }
}
