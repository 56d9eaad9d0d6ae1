package jp.tjkapp.adfurikunsdk.moviereward.rtb

/**
 * 再生ポイント（イベント名・秒数・URL）の格納クラス
 *
 */
internal data class PlayedPoint(
    val eventName: String,
    val sec: Int,
    val urls: List<String>? = null
)
