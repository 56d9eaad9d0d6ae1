/*
 * Reads and writes single typed values in Android SharedPreferences, and falls back quietly when
 * there is no Context, the file name is blank or no preferences object is available. The
 * Context-based overloads look up the file through getSharedPreferences and pass it to the
 * SharedPreferences-based overloads, so every path ends in one null-safe call. Getters then return
 * the caller's default, and setters do nothing. Writes go through apply, so they are queued
 * instead of committed synchronously.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences
import com.xshield.dc

object GlossomAdsPreferencesUtil {

    /**
     * Each Context overload opens the named file again on every call instead of keeping it. A null
     * Context or blank prefName makes the getters return defaultValue and the setters do nothing.
     */
    @JvmStatic
    fun getBoolean(context: Context?, prefName: String, key: String, defaultValue: Boolean = false): Boolean =
        getBoolean(
            getSharedPreferences(context, prefName),
            key,
            defaultValue
        )

    @JvmStatic
    fun getFloat(context: Context?, prefName: String, key: String, defaultValue: Float = 0F): Float =
        getFloat(
            getSharedPreferences(context, prefName),
            key,
            defaultValue
        )

    @JvmStatic
    fun getInt(context: Context?, prefName: String, key: String, defaultValue: Int = 0): Int =
        getInt(
            getSharedPreferences(context, prefName),
            key,
            defaultValue
        )

    @JvmStatic
    fun getLong(context: Context?, prefName: String, key: String, defaultValue: Long = 0): Long =
        getLong(
            getSharedPreferences(context, prefName),
            key,
            defaultValue
        )

    @JvmStatic
    fun getString(context: Context?, prefName: String, key: String, defaultValue: String = ""): String =
        getString(
            getSharedPreferences(context, prefName),
            key,
            defaultValue
        )

    @JvmStatic
    fun setBoolean(context: Context?, prefName: String, key: String, value: Boolean) {
        setBoolean(
            getSharedPreferences(context, prefName),
            key,
            value
        )
    }

    @JvmStatic
    fun setFloat(context: Context?, prefName: String, key: String, value: Float) {
        setFloat(
            getSharedPreferences(context, prefName),
            key,
            value
        )
    }

    @JvmStatic
    fun setInt(context: Context?, prefName: String, key: String, value: Int) {
        setInt(
            getSharedPreferences(context, prefName),
            key,
            value
        )
    }

    @JvmStatic
    fun setLong(context: Context?, prefName: String, key: String, value: Long) {
        setLong(
            getSharedPreferences(context, prefName),
            key,
            value
        )
    }

    @JvmStatic
    fun setString(context: Context?, prefName: String, key: String, value: String) {
        setString(
            getSharedPreferences(context, prefName),
            key,
            value
        )
    }

    /**
     * The elvis fallback covers a null preferences object. When the file exists but the key is
     * absent, the platform call itself returns defaultValue, so both cases give the same result:
     * getInt(null, "k", 5) returns 5.
     */
    @JvmStatic
    fun getBoolean(preferences: SharedPreferences?, key: String, defaultValue: Boolean = false): Boolean {
        return preferences?.getBoolean(key, defaultValue) ?: defaultValue
    }

    @JvmStatic
    fun getFloat(preferences: SharedPreferences?, key: String, defaultValue: Float = 0F): Float {
        return preferences?.getFloat(key, defaultValue) ?: defaultValue
    }

    @JvmStatic
    fun getInt(preferences: SharedPreferences?, key: String, defaultValue: Int = 0): Int {
        return preferences?.getInt(key, defaultValue) ?: defaultValue
    }

    @JvmStatic
    fun getLong(preferences: SharedPreferences?, key: String, defaultValue: Long = 0L): Long {
        return preferences?.getLong(key, defaultValue) ?: defaultValue
    }

    @JvmStatic
    fun getString(preferences: SharedPreferences?, key: String, defaultValue: String = ""): String {
        // The platform declares getString as nullable, so a stored null also falls back to
        // defaultValue, and the Kotlin return type stays non-null.
        return preferences?.getString(key, defaultValue) ?: defaultValue
    }

    @JvmStatic
    fun setBoolean(preferences: SharedPreferences?, key: String, value: Boolean) {
        // Each setter opens its own editor and applies one key. Writing several keys through these
        // methods therefore queues several separate writes instead of one batch.
        preferences?.edit()?.putBoolean(key, value)?.apply()
    }

    @JvmStatic
    fun setFloat(preferences: SharedPreferences?, key: String, value: Float) {
        preferences?.edit()?.putFloat(key, value)?.apply()
    }

    @JvmStatic
    fun setInt(preferences: SharedPreferences?, key: String, value: Int) {
        preferences?.edit()?.putInt(key, value)?.apply()
    }

    @JvmStatic
    fun setLong(preferences: SharedPreferences?, key: String, value: Long) {
        preferences?.edit()?.putLong(key, value)?.apply()
    }

    @JvmStatic
    fun setString(preferences: SharedPreferences?, key: String, value: String) {
        preferences?.edit()?.putString(key, value)?.apply()
    }

    @JvmStatic
    fun getDefaultSharedPreferences(context: Context?): SharedPreferences? =
        getSharedPreferences(context, dc.ǌƑˎˌ(-161943970))

    @JvmStatic
    fun getSharedPreferences(context: Context?, prefName: String) : SharedPreferences? {
        // MODE_PRIVATE limits the file to this app. A name made only of whitespace counts as blank
        // and also gives null.
        return if (prefName.isBlank() || context == null) null else context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }
}
