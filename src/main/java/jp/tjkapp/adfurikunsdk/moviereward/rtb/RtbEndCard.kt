/*
 * Parses an end card JSON object into an RtbEndCard and later records the local file its resource
 * was downloaded to. Unlike RtbContent parsing, getRtbEndCard never returns null. Blank input
 * gives a default card, and a parse error gives a card holding whatever fields were set before the
 * error. After a download, setDlImagePath attaches the file, and isValid reads that file to decide
 * whether the card is ready.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import com.xshield.dc
import java.io.File
import org.json.JSONObject

internal data class RtbEndCard(
    var width: Int = 0,
    var height: Int = 0,
    var click: String? = null,
    var resourceType: String? = null,
    var mimeType: String? = null,
    var resource: String? = null,
    var tracking: RtbTracking? = null
) {
    /**
     * ダウンロードしたエンドカードリソースのパス
     */
    var dlImagePath: File? = null

    companion object {
        fun getRtbEndCard(jsonString: String?): RtbEndCard {

            val endCard = RtbEndCard()
            if (jsonString.isNullOrBlank()) {
                return endCard
            }

            // The exception is swallowed, so fields assigned before the failure, such as width and
            // height, keep their values.
            try {
                val jsonObject = JSONObject(jsonString)
                jsonObject.keys().forEach { key ->
                    when (key) {
                        "width" -> endCard.width = jsonObject.optInt(key)
                        "height" -> endCard.height = jsonObject.optInt(key)
                        "click" -> endCard.click = jsonObject.optString(key)
                        "resource_type" -> endCard.resourceType = jsonObject.optString(key)
                        "mimetype" -> endCard.mimeType = jsonObject.optString(key)
                        "resource" -> endCard.resource = jsonObject.optString(key)
                        "tracking" -> endCard.tracking = RtbTracking.getRtbTrackingEndCard(jsonObject.optJSONObject(key)?.toString())
                    }
                }
            } catch (e: Exception) {
            }
            return endCard
        }
    }

    fun setDlImagePath(path: File?, contentUrl: String) {
        if (resource?.contains(contentUrl) == true) {
            //  エンドカードとコンテンツURLが一致した時だけローカルURLを設定
            dlImagePath = path
        }
    }

    fun isEmptyResource(): Boolean {
        return resource.isNullOrBlank()
    }

    /**
     * Returns true when there is no resource, or when resourceType differs from the value from dc.
     * Otherwise dlImagePath must point to an existing regular file, so a matching type with a null
     * path is invalid.
     */
    fun isValid(): Boolean {
        //  resourceがない場合とダウンロードが完了していれば有効
        return isEmptyResource() || (resourceType != dc.ʎɎǒˏ(786815047) || dlImagePath?.isFile == true)
    }
}
