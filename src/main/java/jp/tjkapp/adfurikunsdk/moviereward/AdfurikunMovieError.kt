package jp.tjkapp.adfurikunsdk.moviereward

/** Why a load or a play failed, with the networks' own errors. */
class AdfurikunMovieError(val errorType: MovieErrorType?, val errors: List<AdNetworkError>? = null) {
    enum class MovieErrorType {
        OUT_OF_STOCK, API_REQUEST_FAILURE, EXCEED_FREQUENCY, SHORT_INTERVAL, NO_AD_NETWORK, INVALID_APP_ID,
        NETWORK_DISCONNECT, ALREADY_LOADING, ALREADY_PLAYING, AD_NOT_READY, INTERNAL_ERROR
    }

    /** The number of the error type, as the AdMob adapter logs it. */
    val errorCode: Int
        get() = errorType?.ordinal ?: -1
}
