/*
 * Holds one media entry's URL, delivery, MIME type, size and quality. getRtbMedia fills it from a
 * JSON object whose top-level keys are quality names.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import com.xshield.dc

import org.json.JSONObject

/**
 * advast xmlのMediaタグに対応するクラス
 */
internal data class RtbMedia(var url : String? = null,
                        var delivery : String = "progressive",
                        var mimeType : String? = null,
                        var width : Int = 0,
                        var height : Int = 0,
                        var quality : String? = null) {

    companion object {
        /**
         * Returns defaults for null, blank or malformed JSON, or a missing quality key. Parse
         * errors are swallowed, so fields set before a failure remain. Only recognised keys
         * present in the JSON override defaults.
         */
        fun getRtbMedia(jsonString : String?, quality : String) : RtbMedia {
            val result = RtbMedia()
            if (jsonString.isNullOrBlank()) {
                return result
            }
            try {
                val jsonObject = JSONObject(jsonString)
                (jsonObject.optJSONObject(quality) ?: JSONObject()).let {
                    it.keys().forEach { k ->
                        when(k) {
                            "url" -> result.url = it.optString(k)
                            "delivery" -> result.delivery = it.optString(k, "progressive")
                            "mimetype" -> result.mimeType = it.optString(k)
                            "width" -> result.width = it.optInt(k)
                            "height" -> result.height = it.optInt(k)
                            dc.`ʎɎǒˏ`(785933671) -> result.quality = it.optString(k)
                        }
                    }
                }
            } catch (e : Exception) {
            }
            return result
        }
    }
}
