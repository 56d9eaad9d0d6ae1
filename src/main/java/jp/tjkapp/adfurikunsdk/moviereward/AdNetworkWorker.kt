package jp.tjkapp.adfurikunsdk.moviereward

/** Base name of the AdNetworkWorker_* classes; only the worker name lookup is in this build. */
abstract class AdNetworkWorker : AdNetworkWorkerCommon() {
    companion object {
        @JvmStatic
        fun getEnableAdNetworkWorkerName(adNetworkKey: String, adType: Int, isLibraryEnableCheck: Boolean = true): String =
            findWorkerName("AdNetworkWorker", adNetworkKey)
    }
}
