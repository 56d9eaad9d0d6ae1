package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONObject

/** One ad network entry of the ad info ("ad_networks"): its key, weights by country and its params. */
class AdInfoDetail(json: JSONObject, val appId: String?) {
    val adNetworkKey: String = json.optString("adnetwork_key", "")
    val userAdId: String? = json.optString("user_ad_id").takeIf { it.isNotEmpty() }
    val weight: Map<String, Int>? = json.optJSONObject("weight")?.let { w -> w.keys().asSequence().associateWith { w.optInt(it) } }
    private val params: JSONObject? = json.optJSONObject("params")
    var startLookupTime: Long = 0
    var startReadyTime: Long = 0
    var startImpressionTime: Long = 0
    var startFinishTime: Long = 0
    var startRenderTime: Long = 0
    var impressionAfterLookupTime: Long = 0

    /** The network params as a Bundle of strings, or null when the entry has none. */
    fun convertParamToBundle(): Bundle? {
        val json = params ?: return null
        return Bundle().apply { json.keys().forEach { putString(it, json.optString(it)) } }
    }
}
