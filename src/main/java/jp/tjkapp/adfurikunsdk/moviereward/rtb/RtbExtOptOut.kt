package jp.tjkapp.adfurikunsdk.moviereward.rtb

import java.io.File
import org.json.JSONObject

/**
 * RTB Json: ext.optoutのパースクラス (オプトアウト先URLとアイコン画像URL)
 */
internal data class RtbExtOptOut(
    var url: String? = null,
    var imgUrl: String? = null
) {
    /**
     * ダウンロードしたアイコン画像のパス
     */
    var dlImagePath: File? = null

    /** True once the icon image is downloaded. */
    val isValid: Boolean
        get() = dlImagePath?.isFile == true

    companion object {
        /**
         * Returns null for blank or invalid input.
         */
        fun getRtbExtOptOut(jsonString: String?): RtbExtOptOut? {
            if (jsonString.isNullOrBlank()) {
                return null
            }
            return try {
                val json = JSONObject(jsonString)
                RtbExtOptOut(json.optString("url"), json.optString("img_url"))
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Sets the path when contentUrl is the icon image URL; with no contentUrl it is set as given.
     */
    fun setDlImagePath(path: File?, contentUrl: String? = null) {
        if (contentUrl == null || contentUrl == imgUrl) {
            dlImagePath = path
        }
    }
}
