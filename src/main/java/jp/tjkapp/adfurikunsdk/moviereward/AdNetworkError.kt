package jp.tjkapp.adfurikunsdk.moviereward

/** An error reported by one ad network. */
class AdNetworkError(val adNetworkKey: String, val errorCode: Int? = null, val message: String? = null)
