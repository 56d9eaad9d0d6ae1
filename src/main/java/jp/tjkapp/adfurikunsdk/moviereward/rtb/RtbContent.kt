/*
 * Turns an RTB content JSON string into an RtbContent by walking its top-level keys once and
 * filling the field that matches each key. The endcard, video and ext.optout objects are handed to
 * the RtbEndCard, RtbVideo and RtbExtOptOut factories, and quality is passed on only to video
 * parsing. Keys that match no branch are ignored. Blank input or any thrown exception gives null,
 * so callers get either a completed pass or nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import com.xshield.dc
import org.json.JSONObject

/**
 * RTB Json: contentのパースクラス
 *
 */
internal data class RtbContent(
    var beaconImpression: String? = null,
    var beaconFinish: String? = null,
    var mType: String? = null,
    var video: RtbVideo? = null,
    var endCard: RtbEndCard? = null,
    var optOut: RtbExtOptOut? = null,
    var expiredAt: Int = 0
    ) {
    companion object {
        fun getRtbContent(jsonString: String?, quality: String = "high"): RtbContent? {
            if (jsonString.isNullOrBlank()) {
                return null
            }

            val content = RtbContent()
            try {
                // The key is read once so the same value serves both the has check and optString;
                // a beacon object without it leaves beaconFinish null.
                val beaconFinishKey = dc.`ʒʔ̔Ɠ`(-1399458886)
                val jsonObject = JSONObject(jsonString)
                jsonObject.keys().forEach { key ->
                    when (key) {
                        "beacon" -> {
                            jsonObject.optJSONObject(key)?.let {
                                if (it.has(beaconFinishKey)) content.beaconFinish = it.optString(beaconFinishKey)
                                if (it.has(dc.`_̓ȏƒǑ`(1859826353))) content.beaconImpression = it.optString(dc.`_̓ȏƒǑ`(1859826353))
                            }
                        }
                        // optInt returns 0 for a missing or non-numeric value, so expiredAt is 0
                        // both when the key is absent and when it cannot be read.
                        dc.ʎɎǒˏ(785933575) -> content.expiredAt = jsonObject.optInt(key)
                        "mtype" -> content.mType = jsonObject.optString(key)
                        "endcard" -> content.endCard = RtbEndCard.getRtbEndCard(jsonObject.optJSONObject(key)?.toString())
                        "video" -> content.video = RtbVideo.getRtbVideo(jsonObject.optJSONObject(key)?.toString(), quality)
                        "ext" -> content.optOut = RtbExtOptOut.getRtbExtOptOut(jsonObject.optJSONObject(key)?.optJSONObject("optout")?.toString())
                    }
                }
            } catch (e: Exception) {
                // This also catches failures from the nested factories, and the partly filled
                // content is discarded.
                return null
            }
            return content
        }
    }
}
