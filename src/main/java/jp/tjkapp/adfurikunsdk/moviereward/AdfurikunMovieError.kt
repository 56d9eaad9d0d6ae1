package jp.tjkapp.adfurikunsdk.moviereward

/** Why a load or a play failed, with the networks' own errors. */
class AdfurikunMovieError(val errorType: MovieErrorType?, val errors: List<AdNetworkError>? = null) {
    enum class MovieErrorType {
        OUT_OF_STOCK, API_REQUEST_FAILURE, EXCEED_FREQUENCY, SHORT_INTERVAL, NO_AD_NETWORK, INVALID_APP_ID,
        NETWORK_DISCONNECT, ALREADY_LOADING, ALREADY_PLAYING, AD_NOT_READY, INTERNAL_ERROR
    }
}
