package jp.tjkapp.adfurikunsdk.moviereward

/** Error details of an event; errorCode -1 means none, the message is cut to maxMessageLength. */
class EventErrorInfo(val errorType: String = "", val errorCode: Int = -1, private val message: String? = null,
                     private val maxMessageLength: Int = 1024) {
    fun convertErrorMessage(): String = (message ?: "").take(maxMessageLength)
}
