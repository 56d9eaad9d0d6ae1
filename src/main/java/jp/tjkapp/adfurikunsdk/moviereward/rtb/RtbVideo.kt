package jp.tjkapp.adfurikunsdk.moviereward.rtb

import java.io.File
import org.json.JSONObject

/**
 * RTB Json: videoのパースクラス. mediaは画質ごとのRtbMedia, durationとskip_offsetは秒 (durationが無ければnull)
 */
internal data class RtbVideo(
    var media: RtbMedia? = null,
    var tracking: RtbTracking? = null,
    var duration: Int? = null,
    var skipOffset: Int = 0,
    var clickThrough: String? = null
) {
    /**
     * ダウンロードした動画ファイルのパス
     */
    var dlVideoPath: File? = null

    companion object {
        /**
         * Returns null for blank or invalid input.
         */
        fun getRtbVideo(jsonString: String?, quality: String): RtbVideo? {
            if (jsonString.isNullOrBlank()) {
                return null
            }
            return try {
                val json = JSONObject(jsonString)
                RtbVideo(
                    RtbMedia.getRtbMedia(json.optJSONObject("media")?.toString(), quality),
                    RtbTracking.getRtbTrackingVideo(json.optJSONObject("tracking")?.toString()),
                    if (json.has("duration")) json.optInt("duration") else null,
                    json.optInt("skip_offset"),
                    json.optString("click_through")
                )
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Valid when the media has a URL and its file is downloaded.
     */
    fun isValid(): Boolean {
        return !media?.url.isNullOrBlank() && dlVideoPath?.isFile == true
    }

    /**
     * Sets the path when contentUrl is the media URL; with no contentUrl it is set as given.
     */
    fun setDlVideoPath(path: File?, contentUrl: String? = null) {
        if (contentUrl == null || contentUrl == media?.url) {
            dlVideoPath = path
        }
    }
}
