package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/** The "config" block of the ad info. */
class AdInfoConfig(json: JSONObject) {
    val adnwTimeout: Int = json.optInt("adnw_timeout", 3)
    val playbackFrequency: Int = json.optInt("playback_frequency", 0)
    val playbackFrequencyInterval: Int = json.optInt("playback_frequency_interval", 0)
    val sendRetryInfo: Int = json.optInt("send_retry_info", 0)
}
