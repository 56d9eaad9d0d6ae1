package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/** The "config" block of the ad info. */
class AdInfoConfig(json: JSONObject) {
    val adnwTimeout: Int = json.optInt("adnw_timeout", 3)
    val playbackFrequency: Int = json.optInt("playback_frequency", 0)
    val playbackFrequencyInterval: Int = json.optInt("playback_frequency_interval", 0)
    val sendRetryInfo: Int = json.optInt("send_retry_info", 0)

    /** Free space (MB) and number of files the ad content cache keeps; null when not set. */
    val inhouseAdEnoughFreeSpace: Int? = if (json.has("inhouse_ad_enough_free_space")) json.optInt("inhouse_ad_enough_free_space") else null
    val inhouseAdMaxCacheCount: Int? = if (json.has("inhouse_ad_max_cache_count")) json.optInt("inhouse_ad_max_cache_count") else null
}
