/*
 * Keeps per-app SDK values in a private SharedPreferences file, with keys built from a name and
 * the app id, and lists queue files in the cache folder. Every write goes through edit, which
 * stages the changes and applies them together. Every read goes through prefs, so with no app
 * context, reads give their defaults or null and writes are dropped. The fetch and play code saves
 * ad info answers, event settings, network states, play counts and full-screen times here, and
 * they are read back later, even after a restart.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.Date
import java.util.UUID
import org.json.JSONObject

/** Per-app values kept in the app's private storage (a SharedPreferences file) and cache-file lookups. */
object FileUtil {
    /**
     * value is the text stored inside the network state entries.
     */
    enum class AdnwState(val value: String) { INITIALIZING("initializing"), NOTHING("nothing") }

    /** Last full-screen play of an app: network key and the times saved by the set...TimeInfo calls. */
    class FullscreenAdTimeInfo(val adnetworkKey: String?, val playStartTime: Date?, val finishTime: Date?,
                               val closeTime: Date?, val playFailTime: Date?)

    /**
     * Null before AdfurikunSdk.init, which turns every read into its default.
     */
    private fun prefs(): SharedPreferences? =
        AdfurikunSdk.getAppContext()?.getSharedPreferences("adfurikun_file_util", Context.MODE_PRIVATE)

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        /**
         * The first apply runs block on the editor; the second is Editor.apply, which updates
         * memory now and writes to disk in the background.
         */
        prefs()?.edit()?.apply(block)?.apply()
    }

    /**
     * Null when the key is absent or there is no context.
     */
    private fun string(key: String): String? = prefs()?.getString(key, null)

    // ---- event queues and the failed-event tracker
    fun getEventMaxFileSize(): Float = prefs()?.getFloat("event_max_file_size", 1f) ?: 1f
    /**
     * These limits keep their defaults (500 events, 50 percent, 5 retries, 60) until
     * saveEventQueueSetting stores values from an ad info.
     */
    fun getEventMaxQueueingSize(): Int = prefs()?.getInt("event_max_queueing_size", 500) ?: 500
    fun getRemainQueuePercentage(): Int = prefs()?.getInt("event_remain_queue_percentage", 50) ?: 50
    val retryCountForRemove: Int get() = prefs()?.getInt("event_retry_count_for_remove", 5) ?: 5
    val resendMinInterval: Int get() = prefs()?.getInt("event_resend_min_interval", 60) ?: 60

    /** Stores the "event_queue" settings of an ad info; trackers read them when they are created. */
    fun saveEventQueueSetting(json: JSONObject) = edit {
        // Only keys present in the json overwrite a stored value; the others keep what was stored
        // before.
        if (json.has("max_file_size")) putFloat("event_max_file_size", json.optDouble("max_file_size").toFloat())
        if (json.has("max_queueing_size")) putInt("event_max_queueing_size", json.optInt("max_queueing_size"))
        if (json.has("remain_percentage")) putInt("event_remain_queue_percentage", json.optInt("remain_percentage"))
        if (json.has("retry_count_for_remove")) putInt("event_retry_count_for_remove", json.optInt("retry_count_for_remove"))
        if (json.has("resend_min_interval")) putInt("event_resend_min_interval", json.optInt("resend_min_interval"))
    }

    /** Queue names (file names less the suffix) in the cache folder. */
    fun findMatchingFileNames(context: Context?, prefix: String, suffix: String): List<String> =
        findMatchingFiles(context, prefix, suffix).map { it.name.removeSuffix(suffix) }

    /**
     * Looks only at files directly in the application's cache folder; a missing context or an
     * unreadable folder gives an empty list.
     */
    fun findMatchingFiles(context: Context?, startsWith: String, suffix: String): List<File> =
        context?.applicationContext?.cacheDir?.listFiles()
            ?.filter { it.isFile && it.name.startsWith(startsWith) && it.name.endsWith(suffix) } ?: emptyList()

    // ---- ad info cache and event destinations saved from it
    fun saveAdInfoCache(appId: String?, data: String) = edit { putString("adinfo_$appId", data) }
    fun getAdInfoCache(appId: String?): String? = string("adinfo_$appId")

    fun saveEventSetting(appId: String?, launchUrl: String?, launchValid: Int?, severeUrl: String?, severeValid: Int?) = edit {
        putString("launch_url_$appId", launchUrl ?: "")
        putString("severe_url_$appId", severeUrl ?: "")
        // A null flag removes the key, so isLaunchEventValid then returns null; 1 stores true and
        // any other number stores false.
        if (launchValid == null) remove("launch_valid_$appId") else putBoolean("launch_valid_$appId", launchValid == 1)
        if (severeValid == null) remove("severe_valid_$appId") else putBoolean("severe_valid_$appId", severeValid == 1)
    }

    fun getLaunchEventUrl(appId: String): String = string("launch_url_$appId") ?: ""
    fun getSevereEventUrl(appId: String): String = string("severe_url_$appId") ?: ""
    fun isLaunchEventValid(appId: String): Boolean? = flag("launch_valid_$appId")
    fun isSevereEventValid(appId: String): Boolean? = flag("severe_valid_$appId")
    /**
     * Three states: null when the key was never stored, otherwise the stored flag; the default
     * true is never used because contains is checked first.
     */
    private fun flag(key: String): Boolean? = prefs()?.takeIf { it.contains(key) }?.getBoolean(key, true)

    /**
     * 0 when nothing is stored.
     */
    fun getInfoApiFallbackTime(appId: String?): Long = prefs()?.getLong("info_api_fallback_$appId", 0L) ?: 0L

    // ---- ids
    fun getAdfTrackingId(): String? {
        // Returns the saved id when there is one.
        string("adf_tracking_id")?.let { return it }
        if (prefs() == null) return null
        // A new random UUID is made once, saved and returned; later calls read it back.
        return UUID.randomUUID().toString().also { id -> edit { putString("adf_tracking_id", id) } }
    }

    fun saveSessionId(appId: String, sessionId: String) = edit { putString("session_$appId", sessionId) }
    fun getSessionId(appId: String): String? = string("session_$appId")

    // ---- ad network states ("key#state#time")
    fun saveAdnwState(appId: String?, adNetworkKey: String, state: AdnwState) {
        // The stored set must not be changed in place, so this builds a new set without the
        // network's earlier entry. For key "k1", the entry "k1#nothing#100" is dropped before the
        // new one goes in, so each network keeps one entry.
        val states = (getAdnwStates(appId ?: return) ?: emptySet()).filterNot { it.startsWith("$adNetworkKey#") }.toMutableSet()
        // The time is in whole seconds, unlike the milliseconds of the full-screen times.
        states.add("$adNetworkKey#${state.value}#${System.currentTimeMillis() / 1000}")
        edit { putStringSet("adnw_state_$appId", states) }
    }

    fun getAdnwStates(appId: String): Collection<String>? = prefs()?.getStringSet("adnw_state_$appId", null)
    fun removeAdnwState(appId: String) = edit { remove("adnw_state_$appId") }

    // ---- crash flag and playback frequency
    fun saveAdfCrashFlg(appId: String?) = edit { putBoolean("crash_$appId", true) }
    fun removeAdfCrashFlg(appId: String?) = edit { remove("crash_$appId") }
    fun isAdfCrashFlg(appId: String?): Boolean = prefs()?.getBoolean("crash_$appId", false) ?: false
    fun getPlaybackFrequency(appId: String?): Int = prefs()?.getInt("frequency_$appId", 0) ?: 0
    /**
     * Reads the count, then writes it plus one, so 2 becomes 3; a missing count starts at 0 and
     * becomes 1.
     */
    fun savePlaybackFrequency(appId: String?) = edit { putInt("frequency_$appId", getPlaybackFrequency(appId) + 1) }
    fun getPlaybackFrequencyInterval(appId: String?): Int = prefs()?.getInt("frequency_interval_$appId", 0) ?: 0
    fun savePlaybackFrequencyInterval(appId: String?) = edit { putInt("frequency_interval_$appId", getPlaybackFrequencyInterval(appId) + 1) }

    // ---- full-screen play, fail and close times
    fun setPlayStartTimeInfo(appId: String?, adNetworkKey: String) = setTime(appId, adNetworkKey, "play_start")
    fun setPlayFailTimeInfo(appId: String?, adNetworkKey: String) = setTime(appId, adNetworkKey, "play_fail")
    fun setCloseTimeInfo(appId: String?, adNetworkKey: String) = setTime(appId, adNetworkKey, "close")

    /**
     * Each call also overwrites the network key, so the saved times are attributed to the last
     * network passed.
     */
    private fun setTime(appId: String?, adNetworkKey: String, name: String) = edit {
        putString("fullscreen_key_$appId", adNetworkKey)
        // Milliseconds since the epoch.
        putLong("fullscreen_${name}_$appId", System.currentTimeMillis())
    }

    fun getFullscreenAdTimeInfo(appId: String?): FullscreenAdTimeInfo? {
        // Null when no network key has been saved, as after clearFullscreenAdStatusTime.
        val key = string("fullscreen_key_$appId") ?: return null
        // A missing time reads as 0 and becomes null instead of a Date.
        fun time(name: String) = prefs()?.getLong("fullscreen_${name}_$appId", 0L)?.takeIf { it > 0 }?.let { Date(it) }
        return FullscreenAdTimeInfo(key, time("play_start"), time("finish"), time("close"), time("play_fail"))
    }

    fun clearFullscreenAdStatusTime(appId: String?) = edit {
        // Removing "key" as well makes getFullscreenAdTimeInfo return null until the next set
        // call.
        listOf("key", "play_start", "finish", "close", "play_fail").forEach { remove("fullscreen_${it}_$appId") }
    }

    // ---- RTB contents already played, and the ad content cache
    fun isRTBAdPlayedContentId(appId: String, contentId: String): Boolean =
        prefs()?.getStringSet("rtb_played_$appId", null)?.contains(contentId) == true

    fun saveRTBAdPlayedContentId(appId: String, contentId: String) = edit {
        // Adds to a copy, since the set returned by getStringSet must not be modified; adding a
        // content id that is already there leaves the set unchanged.
        putStringSet("rtb_played_$appId", (prefs()?.getStringSet("rtb_played_$appId", null) ?: emptySet()) + contentId)
    }

    /** Drops what is kept about a cached content file when the file is evicted. */
    fun deleteContentInfoLog(file: File) = edit { remove("content_info_${file.name}") }

    /** Free bytes where the app keeps its files. */
    fun getDataFreeSpace(): Long = AdfurikunSdk.getAppContext()?.filesDir?.usableSpace ?: 0L
}
