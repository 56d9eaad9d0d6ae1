/*
 * Holds the outcome of one network request or download: success, timeout, payload, sizes, timing
 * and error details, each mutable with a neutral default.
 */
package jp.tjkapp.adfurikunsdk.moviereward

data class GlossomAdsResponse(
    var isSuccess: Boolean = false,
    var isTimeout: Boolean = false,
    var data: String? = null,
    var requestUrl: String? = null,
    var filePath: String? = null,
    var zoneId: String? = null,
    var adId: String? = null,
    var contentSize: Int = 0,
    var downloadedSize: Int = 0,
    var elapsedTime: Float = 0F,
    var speed: Float = 0F,
    var responseCode: Int = 0,
    var errorMessage: String = ""
)
