package jp.tjkapp.adfurikunsdk.moviereward

/** Common state of an ad mediator: its ad info and its workers, all and playable. */
open class BaseMediatorCommon {
    var mGetInfo: GetInfo? = null
    var mWorkerList: List<AdNetworkWorkerCommon>? = null
    var mPlayableList: List<AdNetworkWorkerCommon>? = null
}
