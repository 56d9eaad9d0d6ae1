package jp.tjkapp.adfurikunsdk.moviereward

/** Base name of the RectangleWorker_* classes; only the worker name lookup is in this build. */
abstract class RectangleWorker : AdNetworkWorkerCommon() {
    companion object {
        @JvmStatic
        fun getEnableRectangleWorkerName(adNetworkKey: String, isLibraryEnableCheck: Boolean = true): String =
            findWorkerName("RectangleWorker", adNetworkKey)
    }
}
