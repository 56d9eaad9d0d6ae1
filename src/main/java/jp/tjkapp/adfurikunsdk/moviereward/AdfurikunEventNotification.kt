package jp.tjkapp.adfurikunsdk.moviereward

/** Forwards every event handed to the event tracker to a listener (for debugging tools and tests). */
object AdfurikunEventNotification {
    fun interface Listener {
        fun onEvent(appId: String?, eventType: String, body: String)
    }

    @Volatile
    var listener: Listener? = null

    fun notify(appId: String?, eventType: String, body: String) {
        listener?.onEvent(appId, eventType, body)
    }
}
