/*
 * Tracks how long an ad stays in play, as one process-wide record saved as a JSON request in
 * preferences. setupPlayedPointInfo turns tracking on only when the ad info has a positive
 * interval, a non-blank event URL and a valid INFO event. It then builds the request and common
 * info, records a first point and starts a fixed-rate timer. Each timer tick, and each background
 * or foreground change for the same activity, appends a point through savePlayedPointInfo, which
 * overwrites the cache. sendPlayedPoint reads the cache, can append the elapsed time, passes it to
 * the event tracker, then clears the cache and all state.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.xshield.dc

import java.util.Timer
import java.util.TimerTask

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

import org.json.JSONArray
import org.json.JSONObject

/**
 * All fields are mutable singleton state, read and written both by callers and by the timer's
 * thread; resetPlayedPoint puts them back to the values declared here.
 */
internal object AdfurikunPlayedPoint {
    private var mediator: BaseMediatorCommon? = null
    private var adNetworkKey = ""
    private var commonInfo: JSONObject? = null
    private var informationArray: JSONArray? = null
    private var activityName: String? = null
    private var playedPointRequest: JSONObject? = null
    private var playedPointActive = false
    /**
     * Starts at -1, so the first tick raises it to 0 and the appended counters run 0, 1, 2, and so
     * on.
     */
    private var playedPointCount = -1
    private var playedPointTimer: Timer? = null

    /**
     * A read failure or a null value gives an empty string, which sendPlayedPoint treats as
     * nothing to send.
     */
    private fun loadPlayedPointCache() = try {
        GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences, "adf_played_point_cache", "") ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * Appends an entry only when asked to and when the information array is not empty. Its value
     * is the current UNIX time minus the first entry's value: a first entry stored at 1000 and a
     * send at 1250 appends 250. A parse error, or a missing event or ext, returns the body
     * unchanged.
     */
    private fun applyPlayedTime(body: String, isSetPlayedTime: Boolean): String {
        if (isSetPlayedTime) {
            try {
                val playedPointInfo = JSONObject(body)
                val event = playedPointInfo.optJSONObject("event")
                val ext = event?.optJSONObject("ext") ?: return body
                // ext isn't NULL from here.
                val info = ext.optJSONArray("information")
                if (info != null && info.length() > 0) {
                    val unix = Util.getUNIXTime()
                    val firstPoint = info.optJSONObject(0)
                    // The first entry's value is stored as a string, and optInt parses it. A null
                    // first entry falls back to now, which gives a duration of 0.
                    val start = firstPoint?.optInt(dc.`_͎ɍɒ_`(-2047042803)) ?: unix

                    // Appends the time elapsed since the first recorded point.
                    val duration = unix - start
                    info.put(
                            JSONObject()
                                    .put("key", "foreground")
                                    .put(dc.`_͎ɍɒ_`(-2047042803), duration.toString())
                    )

                    return playedPointInfo.toString()
                }
            } catch (e: Exception) {
            }
        }
        return body
    }

    /**
     * Stops the timer, but does not clear the persisted cache; sendPlayedPoint clears that
     * separately before calling this.
     */
    fun resetPlayedPoint() {
        adNetworkKey = ""
        mediator = null
        playedPointActive = false
        playedPointCount = -1
        playedPointRequest = null
        commonInfo = null
        informationArray = null
        activityName = null
        stopPlayedPointTask()
    }

    /**
     * Overwrites the single cache entry, and an empty string marks it as cleared. Storage errors
     * are swallowed.
     */
    fun savePlayedPointCache(info: String) {
        try {
            GlossomAdsPreferencesUtil.setString(
                    AdfurikunSdk.filePreferences,
                    "adf_played_point_cache",
                    info
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Does nothing unless tracking is active, the event level is allowed, and setup has left both
     * the request and the common info. Each call adds the point to the shared information array,
     * so the body lists every point recorded so far. It then replaces the common info's event,
     * stores its string inside the request and saves the whole request, replacing the previous
     * cached snapshot.
     */
    fun savePlayedPointInfo(playedPointInfoObject: JSONObject) {
        if (playedPointActive) {
            val eventLevel = dc.`_̓ȏƒǑ`(1860994769)
            if (Util.isSendEventLevel(eventLevel)) {
                val playedPoint = playedPointRequest
                val common = commonInfo
                if (playedPoint != null && common != null) {
                    val eventInfoObject = JSONObject()
                    eventInfoObject.put(dc.`_̓ȏƒǑ`(1858505545), AdInfoEvent.EventType.INFO.key)
                    val ext = JSONObject().apply {
                        put(dc.`ʏ͔ǌɑ`(-1368283868), eventLevel)
                        put(dc.`_͎ɍɒ_`(-2049085995), adNetworkKey)
                        // When the array is null, the ext is saved without the information key.
                        informationArray?.let { info ->
                            info.put(playedPointInfoObject)
                            put("information", info)
                        }
                    }
                    eventInfoObject.put("ext", ext)
                    common.put("event", eventInfoObject)
                    playedPoint.put(dc.`_̓ȏƒǑ`(1860995417), common.toString())

                    savePlayedPointCache(playedPoint.toString())
                }
            }
        }
    }

    /**
     * Sends whatever snapshot was last cached, which can come from an earlier run because the
     * cache lives in preferences. The tracker is called only when the app id, URL and body are all
     * non-blank. Whether or not sending happened, the cache is then cleared and state reset, so
     * each cached snapshot reaches the tracker at most once.
     */
    fun sendPlayedPoint(isSetPlayedTime: Boolean = true) {
        if (Util.isSendEventLevel(dc.`_̓ȏƒǑ`(1860994769))) {
            try {
                val cache = loadPlayedPointCache()
                if (cache.isNotBlank()) {
                    val json = JSONObject(cache)
                    val appId = json.optString("app_id", "")
                    val eventUrl = json.optString("event_url", "")
                    val eventBody = applyPlayedTime(json.optString("event_body", ""), isSetPlayedTime)
                    val bodyCompression = json.optInt("body_compression", 0)
                    if (appId.isNotBlank() && eventUrl.isNotBlank() && eventBody.isNotBlank()) {
                        AdfurikunEventTracker.sendPlayedPointInfo(appId, eventUrl, eventBody, bodyCompression)
                    }
                }
            } catch (e: Exception) {
            }
        }

        savePlayedPointCache("")
        resetPlayedPoint()
    }

    /**
     * Acts only for the activity captured at setup and only while tracking is active. It stops the
     * timer so no ticks pile up in the background, then records a point stamped with the current
     * time.
     */
    fun setBackground(activityName: String?) {
        if (this.activityName != null && this.activityName == activityName && playedPointActive) {
            stopPlayedPointTask()

            val info = JSONObject()
            info.put(dc.`_͎ɍɒ_`(-2047376651), dc.ʎɎǒˏ(786216023))
            info.put(dc.`_͎ɍɒ_`(-2047042803), Util.getUNIXTime().toString())
            savePlayedPointInfo(info)
        }
    }

    /**
     * Mirrors setBackground: it restarts the fixed-rate timer, then records a point stamped with
     * the current time.
     */
    fun setForeground(activityName: String?) {
        if (this.activityName != null && this.activityName == activityName && playedPointActive) {
            startPlayedPointTask()

            val info = JSONObject()
            info.put(dc.`_͎ɍɒ_`(-2047376651), dc.`Ɏ̑ˎƓ`(-412566509))
            info.put(dc.`_͎ɍɒ_`(-2047042803), Util.getUNIXTime().toString())
            savePlayedPointInfo(info)
        }
    }

    /**
     * If the interval, URL or validity check fails, nothing is changed, so any state from an
     * earlier setup stays in place.
     */
    fun setupPlayedPointInfo(appId: String, adNetworkKey: String, mediator: BaseMediatorCommon?) {
        var eventUrl = ""
        var enableEventFlag = 0
        var playedPointInterval = 0L
        val getInfo = mediator?.mGetInfo
        val adInfo = getInfo?.adInfo

        if (adInfo != null) {
            playedPointInterval = adInfo.playedPointInterval
            val adInfoEvent = adInfo.adInfoEventMap[AdInfoEvent.EventType.INFO.key]
            if (adInfoEvent != null) {
                enableEventFlag = adInfoEvent.isValid()
                eventUrl = adInfoEvent.url
            }
        }
        if ((playedPointInterval > 0) && (eventUrl.isNotBlank() && (enableEventFlag == 1))) {
            playedPointActive = true
            val playedPoint = JSONObject()
            playedPoint.put(dc.ʎɎǒˏ(786584351), appId)
            playedPoint.put("event_url", eventUrl)
            playedPoint.put("body_compression", mediator?.mGetInfo?.adInfo?.eventBodyCompression ?: 0)
            playedPointRequest = playedPoint

            if (getInfo != null && adInfo != null) {
                this.mediator = mediator
                this.adNetworkKey = adNetworkKey
                this.activityName = AdfurikunSdk.getCurrentActivityName()
                this.commonInfo = AdfurikunEventTracker.createCommonInfo(
                        getInfo.appId,
                        adInfo.alternate,
                        getInfo.sessionId,
                        null,
                        null,
                        adInfo.serverTime,
                        getInfo.adInfo?.bannerKind ?: getInfo.adType,
                        AdInfoEvent.EventType.INFO.key,
                        getInfo.mUserAgent,
                        getInfo.trackingIdInfo
                )

                // A fresh array on each setup keeps points from an earlier ad out of this record.
                informationArray = JSONArray()

                val info = JSONObject()
                info.put(dc.`_͎ɍɒ_`(-2047376651), dc.Əˑɓ_(518595312))
                info.put(dc.`_͎ɍɒ_`(-2047042803), Util.getUNIXTime().toString())
                // Saved before the timer starts, so this point is the array's first entry, whose
                // time applyPlayedTime later uses as the start.
                savePlayedPointInfo(info)
                startPlayedPointTask()
            }
        }
    }

    fun startPlayedPointTask() {
        try {
            // The interval is read from the stored mediator, so nothing starts before setup or
            // after a reset.
            val interval = mediator?.mGetInfo?.adInfo?.playedPointInterval ?: 0L
            if ((interval > 0) && playedPointActive) {
                // A running timer is stopped first, so only one task ticks. A cancelled timer is
                // set to null in stopPlayedPointTask, so a fresh one is created after every stop.
                stopPlayedPointTask()
                if (playedPointTimer == null) {
                    playedPointTimer = Timer()
                }
                // The interval serves as both delay and period in milliseconds, so the first tick
                // fires one interval after start.
                playedPointTimer?.scheduleAtFixedRate(object: TimerTask() {
                    override fun run() {
                        // Runs on the timer's thread; ticks 1, 2 and 3 append counters 0, 1 and 2
                        // to the state prefix.
                        playedPointCount++

                        val info = JSONObject()
                        val state = dc.`ʒʔ̔Ɠ`(-1399561934) + playedPointCount
                        info.put(dc.`_͎ɍɒ_`(-2047376651), state)
                        info.put(dc.`_͎ɍɒ_`(-2047042803), Util.getUNIXTime().toString())
                        savePlayedPointInfo(info)
                    }
                }, interval, interval)
            }
        } catch (e: Exception) {
        }
    }

    fun stopPlayedPointTask() {
        try {
            // With no timer this does nothing. A cancelled Timer cannot take new tasks, so the
            // field is cleared for startPlayedPointTask.
            playedPointTimer?.cancel()
            playedPointTimer = null
        } catch (e: Exception) {
        }
    }
}
