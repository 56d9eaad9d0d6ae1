package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

/** Delayed posting that tolerates a missing handler. */
object GlossomAdsHandlerUtils {
    @JvmStatic
    fun postDelayed(handler: Handler?, runnable: Runnable, delayMillis: Long) {
        handler?.postDelayed(runnable, delayMillis)
    }
}
