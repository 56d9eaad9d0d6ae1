package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONObject

/**
 * Fetches the ad info of an app id from the ad server (ApiAccessUtil.getInfoUrl), keeps the last
 * good answer as a cached copy in the app's storage and reports the result to its listener.
 */
class GetInfo(appId: String, userAgent: String?, val adType: Int, sessionId: String) {
    interface GetInfoListener {
        fun updateFail(failType: Int, reason: String?, e: Exception?)
        fun updateSuccess(adInfo: AdInfo?)
    }

    /** One failed fetch: when (seconds), the HTTP code (0 without answer) and a message. */
    class FailInfo(val failTime: Int, val code: Int, val message: String)

    val appId: String? = appId
    val sessionId: String? = sessionId
    val mUserAgent: String? = userAgent
    var loadId: String? = null
    var adInfo: AdInfo? = null
    var trackingIdInfo: Map<String, String>? = null
    var enableNetworkMonitoring: Int = 0
    var isForceSendEvent: Boolean = false
    var methodGetInfo: String? = null
    var useInfoApiReason: String = ""
    private var listener: GetInfoListener? = null
    private var loader: GlossomAdsLoader? = null

    /** The ad info of the last successful fetch, kept across starts. */
    val adInfoCache: AdInfo?
        get() = FileUtil.getAdInfoCache(appId)?.let { parse(it) }

    fun setGetInfoListener(listener: GetInfoListener?) {
        this.listener = listener
    }

    fun createLoadId() {
        loadId = UUID.randomUUID().toString()
    }

    /** Fetches the ad info now; the listener hears the result on the main thread. */
    fun forceUpdate() {
        val url = ApiAccessUtil.getInfoUrl(appId)
        val finish = object : GlossomAdsLoader.OnLoaderFinishListener {
            override fun finishLoad(response: GlossomAdsResponse?) = onResponse(response)
        }
        val dataLoader = GlossomAdsDataLoader(AdfurikunSdk.getMainThreadHandler(), finish, url, GlossomAdsLoader.HttpMethod.GET)
        loader = dataLoader
        if (!dataLoader.load()) fail(FAIL_REQUEST, 0, "no ad server address", null)
    }

    fun destroy() {
        loader?.cancel()
        loader = null
        listener = null
    }

    private fun onResponse(response: GlossomAdsResponse?) {
        val data = response?.data
        if (response == null || !response.isSuccess || data.isNullOrBlank()) {
            fail(FAIL_REQUEST, response?.responseCode ?: 0, response?.errorMessage, null)
            return
        }
        try {
            val info = parse(data)
            adInfo = info
            methodGetInfo = "api"
            FileUtil.saveAdInfoCache(appId, data)
            listener?.updateSuccess(info)
            AdfurikunEventTracker.sendGetInfoFailInfo(this)
        } catch (e: Exception) {
            fail(FAIL_PARSE, response.responseCode, e.message, e)
        }
    }

    private fun fail(failType: Int, code: Int, message: String?, e: Exception?) {
        AdfurikunEventTracker.setGetInfoFailInfo(code, message, e)
        listener?.updateFail(failType, message, e)
    }

    /** Parses an answer and stores the app-wide settings it carries (event destinations, queue limits). */
    private fun parse(data: String): AdInfo {
        val json = JSONObject(data)
        val info = AdInfo(json, ApiAccessUtil.baseUrl)
        enableNetworkMonitoring = json.optInt("enable_network_monitoring", 0)
        isForceSendEvent = json.optInt("force_send_event", 0) == 1
        json.optJSONObject("tracking_id")?.let { ids -> trackingIdInfo = ids.keys().asSequence().associateWith { ids.optString(it) } }
        val launch = info.adInfoEventMap[AdInfoEvent.EventType.LAUNCH.key]
        val severe = info.adInfoEventMap[AdInfoEvent.EventType.SEVERE.key]
        FileUtil.saveEventSetting(appId, launch?.url, launch?.isValid, severe?.url, severe?.isValid)
        json.optJSONObject("event_queue")?.let { FileUtil.saveEventQueueSetting(it) }
        return info
    }

    companion object {
        const val FAIL_REQUEST = 1
        const val FAIL_PARSE = 2
    }
}
