package jp.tjkapp.adfurikunsdk.moviereward

/** Base name of the BannerWorker_* classes; only the worker name lookup is in this build. */
abstract class BannerWorker : AdNetworkWorkerCommon() {
    companion object {
        @JvmStatic
        fun getEnableBannerWorkerName(adNetworkKey: String, isLibraryEnableCheck: Boolean = true): String =
            findWorkerName("BannerWorker", adNetworkKey)
    }
}
