package jp.tjkapp.adfurikunsdk.moviereward

/** Debug trace of an app's ad steps, written to the log under the app id. */
object AdfurikunDebugLogEventManager {
    fun addDebugLogEvent(appId: String?, message: String) {
        LogUtil.d("adfurikun/$appId", message)
    }
}
