package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID

/** Common part of the ad network workers: the ad info entry, ids, play state and lookups. */
abstract class AdNetworkWorkerCommon {
    abstract val adNetworkKey: String
    abstract val adNetworkName: String
    open val adNetworkVersion: String = ""
    var mAdInfoDetail: AdInfoDetail? = null
    var appId: String = ""
    var userAgent: String = ""
    var adType: Int = 0
    var mOriginalAdNetworkName: String? = null
    var mLookupId: String? = null
    var mImpressionLookupId: String? = null
    var customParams: Map<String, String>? = null
    var mIsPlaying = false
    var mIsFailedPlaying = false

    abstract fun initWorker()
    open fun isPrepared(): Boolean = false
    open fun loadAd() {}

    open fun play() {
        mIsFailedPlaying = false
    }

    open fun destroy() {
        mIsPlaying = false
        mAdInfoDetail = null
    }

    /** Takes the name of the network from the ad info entry. */
    fun initCommon(adInfoDetail: AdInfoDetail?) {
        mOriginalAdNetworkName = adInfoDetail?.let { AdfurikunAdNetwork.AdNetwork.of(it.adNetworkKey)?.name } ?: adNetworkName
    }

    fun createLookupId() {
        mLookupId = UUID.randomUUID().toString()
    }

    fun onPlayStart() {
        mIsPlaying = true
    }

    companion object {
        /** A network is usable when its key is known and its adapter carries a version label. */
        fun isEnable(adNetworkKey: String, versionName: String): Boolean =
            versionName.isNotBlank() && AdfurikunAdNetwork.AdNetwork.of(adNetworkKey) != null

        /** "<package>.<prefix>_<network>" when that worker class is in the build, else "". */
        fun findWorkerName(prefix: String, adNetworkKey: String): String {
            val network = AdfurikunAdNetwork.AdNetwork.of(adNetworkKey) ?: return ""
            val name = "${AdNetworkWorkerCommon::class.java.`package`?.name}.${prefix}_${network.workerName}"
            return if (Util.isExistLibrary(name)) name else ""
        }
    }
}
