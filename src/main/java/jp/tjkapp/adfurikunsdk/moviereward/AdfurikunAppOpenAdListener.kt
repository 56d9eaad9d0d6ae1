package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Receives the load and playback results of an AdfurikunAppOpenAd.
 */
interface AdfurikunAppOpenAdListener {
    fun onPrepareSuccess(appId: String?)

    fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?)

    fun onStartPlaying(data: AppOpenAdData)

    fun onAdClose(data: AppOpenAdData)

    fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?)
}
