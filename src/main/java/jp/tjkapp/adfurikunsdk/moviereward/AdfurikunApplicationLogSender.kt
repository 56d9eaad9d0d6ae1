/*
 * Sends free-form application log text to AdfurikunEventTracker as a one-element JSON array.
 * sendApplicationLog ignores blank text, caps the text at 100 characters and wraps it. sendEvent
 * then chooses the tracker overload by whether the app's mediator already has ad info. Both
 * functions catch every exception, so logging never throws to the caller.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

import org.json.JSONArray
import org.json.JSONObject

object AdfurikunApplicationLogSender {
    @JvmStatic
    fun sendApplicationLog(log: String, appId: String? = null) {
        if (log.isNotBlank()) {
            try {
                // Keeps only the first 100 characters; a 150-character log is sent as characters 0
                // to 99.
                val truncatedLog = if (log.length > 100) log.substring(0, 100) else log
                // Builds [{"key":"application_log","value":<text>}], the eventInfo shape that
                // sendEvent forwards as is.
                val eventInfo = JSONArray()
                eventInfo.put(
                    JSONObject()
                        .put("key", "application_log")
                        .put("value", truncatedLog)
                )
                sendEvent(eventInfo, appId)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns the tracker's result, or false if looking up the mediator or sending throws.
     */
    internal fun sendEvent(
        eventInfo: JSONArray,
        appId: String? = null,
        sdkTimeMs: Long? = null
    ): Boolean {
        return try {
            val mediator = AdfurikunSdk.mMovieMap[appId]?.mMediator
            // A missing movie entry, mediator, mGetInfo or adInfo all lead to the overload that
            // takes no mediator.
            if (mediator?.mGetInfo?.adInfo != null) {
                AdfurikunEventTracker.sendApplicationLog(mediator, null, eventInfo, appId, sdkTimeMs)
            } else {
                AdfurikunEventTracker.sendApplicationLog(eventInfo, appId, sdkTimeMs)
            }
        } catch (e: Exception) {
            false
        }
    }
}
