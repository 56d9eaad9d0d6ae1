package jp.tjkapp.adfurikunsdk.moviereward
import android.os.Handler

/** Common state of an ad mediator: its ad info and its workers, all and playable. */
open class BaseMediatorCommon {
    var mGetInfo: GetInfo? = null
    var mWorkerList: List<AdNetworkWorkerCommon>? = null
    var mPlayableList: List<AdNetworkWorkerCommon>? = null

    /** Handler on which the workers' loaders report. */
    var mHandler: Handler? = null
}
