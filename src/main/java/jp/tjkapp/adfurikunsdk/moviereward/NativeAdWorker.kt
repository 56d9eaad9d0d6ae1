package jp.tjkapp.adfurikunsdk.moviereward

/** Base name of the NativeAdWorker_* classes; only the worker name lookup is in this build. */
abstract class NativeAdWorker : AdNetworkWorkerCommon() {
    companion object {
        @JvmStatic
        fun getEnableNativeAdWorkerName(adNetworkKey: String, isLibraryEnableCheck: Boolean = true): String =
            findWorkerName("NativeAdWorker", adNetworkKey)
    }
}
