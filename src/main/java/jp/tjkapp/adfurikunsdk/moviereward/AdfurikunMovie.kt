package jp.tjkapp.adfurikunsdk.moviereward

/** A movie ad of one app id (kept in AdfurikunSdk.mMovieMap) and its mediator. */
open class AdfurikunMovie(val appId: String) {
    var mMediator: BaseMediatorCommon? = null
}
