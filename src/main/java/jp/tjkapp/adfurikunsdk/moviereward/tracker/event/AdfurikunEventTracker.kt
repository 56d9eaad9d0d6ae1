/*
 * Builds and sends analytics events for ad loading and playback. Each public send method picks a
 * GetInfo, taking the mediator's before one passed in, and checks the per-event config in
 * adInfo.adInfoEventMap. It then assembles a JSON envelope with app, device and sdk blocks plus an
 * event block of extension data, and hands it to eventTracker, which passes requests that exhaust
 * their retries to failedEventTracker. Timing stamps live in maps keyed by app id and filled
 * through the set...Time methods; a duration is reported only when both of its stamps exist, so
 * those setters must run before the events that measure from them. latestMediator and
 * latestGetInfo remember the last context, so log and retry reports without their own context
 * still find a destination.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.util.DisplayMetrics

import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.five_corp.ad.FiveAd
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.utils.IronSourceUtils
import com.unity3d.ads.UnityAds
import com.vungle.ads.VungleAds
import com.xshield.dc

import java.nio.charset.Charset
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import jp.maio.sdk.android.v2.Version
import jp.tjkapp.adfurikunsdk.moviereward.AdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoDetail
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent.EventType
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorkerCommon
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunCrashReportHandler
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunEventNotification
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovie
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieOptions
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.ApiAccessUtil
import jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdWorker
import jp.tjkapp.adfurikunsdk.moviereward.BannerWorker
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsDevice
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.NativeAdWorker
import jp.tjkapp.adfurikunsdk.moviereward.RectangleWorker
import jp.tjkapp.adfurikunsdk.moviereward.Util
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * イベント送信クラス
 */
object AdfurikunEventTracker {
    private val tag = "AdfurikunEventTracker"

    /**
     * Sends every event built here; its listener moves requests that run out of retries to
     * failedEventTracker.
     */
    private val eventTracker = GlossomAdsEventTracker()
    /**
     * Receives requests from both listeners' onMaxRetryCount through enqueue, together with the
     * url, body string, retry count and compression setting.
     */
    private val failedEventTracker = GlossomAdsFailedEventTracker()

    // 最後に送信したイベント
    private var lastEvent: JSONObject? = null

    /**
     * Epoch milliseconds from setInitTime. This is the base for most offsets and is also reported
     * in seconds as the instance create time on info and ext data.
     */
    private val initTimeMap = mutableMapOf<String?, Long>()  // adfurikun appId, time
    /**
     * Keyed by appId and userAdId joined with no separator; filled by
     * setAdnetworkAdapterCreateTime and read only when an AD_LOOKUP event is recorded.
     */
    private val adapterCreateTimeMap = mutableMapOf<String?, Long>()  // appId + userAdId, time
    /**
     * Request and response stamps of the getinfo call. APP_INIT reports request minus init,
     * response minus init and response minus request, each in seconds.
     */
    private val requestGetInfoTimeMap = mutableMapOf<String?, Long>()  // adfurikun appId, time
    private val responseGetInfoTimeMap = mutableMapOf<String?, Long>()  // adfurikun appId, time
    /**
     * Set by setLoadTime, and overwritten with the current time whenever the ext info of an
     * AD_LOAD event is built.
     */
    private val loadTimeMap = mutableMapOf<String?, Long>()  // adfurikun appId, time
    /**
     * pauseTimes, resumeTimes and foregroundDurations accumulate between events and are emptied
     * each time createSendEventExtInfo runs, so each entry is reported on one event only.
     */
    private val pauseTimes: MutableList<Long> = mutableListOf()
    private val resumeTimes: MutableList<Long> = mutableListOf()
    /**
     * Most recent pause. setResumeTime does nothing until a pause has been seen, and this value is
     * never reset, so two resumes after one pause both measure from that pause.
     */
    private var pauseTime: Long? = null
    /**
     * Whole seconds from the last pause to each resume, truncated by integer division. For
     * example, a pause at 10_000 ms and a resume at 25_900 ms give 15.
     */
    private val foregroundDurations: MutableList<Long> = mutableListOf()
    /**
     * Last lifecycle state per app id. It is added to the information list of every event that
     * goes through sendEvent.
     */
    private val lifecycleStateMap = mutableMapOf<String?, String>()  // adfurikun appId, state
    /**
     * Queued by setGetInfoFailInfo and drained by sendGetInfoFailInfo; both methods are
     * synchronized on this object, so a drain never sees a half-added entry.
     */
    private val getInfoFailInfoList: MutableList<GetInfo.FailInfo> = mutableListOf()
    /**
     * Fetched from the app context the first time memory info is needed and then reused; it stays
     * null while no context is available.
     */
    private var activityManager: ActivityManager? = null

    // 同意情報送信済みフラグ
    private var purposeConsentSent = false

    /**
     * Fallback contexts. sendApplicationLog and sendRetryInfo read latestMediator's GetInfo before
     * latestGetInfo.
     */
    private var latestGetInfo: GetInfo? = null
    private var latestMediator: BaseMediatorCommon? = null

    var currentEventLevel: Int = 1

    /**
     * Only onMaxRetryCount changes state: the exhausted request is handed to failedEventTracker.
     * The other callbacks only log.
     */
    private val mTrackerListener = object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        override fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", tag + dc.`ʒʔ̔Ɠ`(-1399804702) + url + dc.`ʎɎǒˏ`(785937607) + isSuccess)
        }

        override fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, paramString: String?, bodyCompression: Int) {
            failedEventTracker.enqueue(url, uniqueId, retryCount, paramString, bodyCompression)
        }

        override fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", "$tag.mTracker: onRetryEvent url= $url, retryCount= $retryCount")
        }

        override fun onStartEvent(url: String?, uniqueId: String?) {
            LogUtil.i(dc.`_̓ȏƒǑ`(1861167593), tag + dc.`Ɏ̑ˎƓ`(-412321341) + url)
        }
    }

    /**
     * Attached to failedEventTracker. A request that exhausts its retries there is enqueued into
     * the same tracker again.
     */
    private val mFailedTrackerListener = object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        override fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", tag + dc.`_͎ɍɒ_`(-2049331907) + url + dc.`ʎɎǒˏ`(785937607) + isSuccess)
        }

        override fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, paramString: String?, bodyCompression: Int) {
            failedEventTracker.enqueue(url, uniqueId, retryCount, paramString, bodyCompression)
        }

        override fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", "$tag.mFailedTracker: onRetryEvent url= $url, retryCount= $retryCount")
        }

        override fun onStartEvent(url: String?, uniqueId: String?) {
            LogUtil.i(dc.`_̓ȏƒǑ`(1861167593), tag + dc.`Ɏ̑ˎƓ`(-412319845) + url)
        }
    }

    /**
     * Listeners are attached once, when the object is first used, so they are in place before any
     * send can run.
     */
    init {
        eventTracker.setGlossomAdsEventListener(mTrackerListener)
        failedEventTracker.setGlossomAdsEventListener(mFailedTrackerListener)
    }

    /**
     * Adds sdk_version only when exactly one worker in mWorkerList has this key. singleOrNull
     * yields null for none or for several matches, and a null worker list also skips it.
     */
    private fun putSdkVersion(extInfo: JSONObject, adNetworkKey: String?, mediator: BaseMediatorCommon) {
        mediator.mWorkerList?.filter { it.adNetworkKey == adNetworkKey }?.singleOrNull()?.run {
            extInfo.put("sdk_version", this.adNetworkVersion)
        }
    }

    /**
     * ApplicationLog イベント送信
     *
     * @param  getInfo   getinfoデータ
     * @param  log       ログ
     */
    fun sendApplicationLog(mediator: BaseMediatorCommon?, getInfo: GetInfo?, log: JSONArray, appId: String? = null, sdkTimeMs: Long? = null): Boolean {
        // Records this context first, so the overload below reads it through latestMediator and
        // latestGetInfo, and so do later calls that carry no context.
        setLatestSendEventInfo(mediator, getInfo)

        return sendApplicationLog(log, appId, sdkTimeMs)
    }

    // インフォメーション イベント送信開始
    fun sendInfo(mediator: BaseMediatorCommon?, infoType: String, infoArray: JSONArray, adNetworkKey: String? = null) {
        // Stores the mediator with a null GetInfo, which replaces any GetInfo stored earlier by
        // another call.
        setLatestSendEventInfo(mediator, null)
        sendInfo(mediator?.mGetInfo, infoType, infoArray, adNetworkKey)
    }

    /**
     * Builds the app block of the envelope. Optional parts are left out instead of being written
     * as null, and enable_network_monitoring is always present.
     */
    private fun createAppInfo(appId: String?, alternate: String?, adType: Int?, trackingIdInfo: Map<String, String>?, enableNetworkMonitoring: Int): JSONObject {
        val info = JSONObject()
        if (appId != null) {
            info.put(dc.`ʒʔ̔Ɠ`(-1397233678), appId)
        }
        val appInfo = AdfurikunSdk.getAppInfo()
        if (appInfo != null) {
            info.run {
                put(dc.`ǌƑˎˌ`(-160474810), appInfo.packageName)
                put(dc.`ʎɎǒˏ`(787482079), appInfo.appName)
                put(dc.`_͎ɍɒ_`(-2049863851), appInfo.appVersionName)
            }
        }
        if (adType != null) {
            info.put("banner_type", adType)
        }
        // Each tracking id entry becomes its own small object, with the key and the value under
        // separate fields, in the map's iteration order.
        if (trackingIdInfo != null && trackingIdInfo.isNotEmpty()) {
            val trackingIdArray = JSONArray()
            trackingIdInfo.forEach { (key, value) ->
                val json = JSONObject()
                json.put(dc.`_͎ɍɒ_`(-2047376651), key)
                json.put(dc.`_͎ɍɒ_`(-2047042803), value)
                trackingIdArray.put(json)
            }
            info.put("tracking_id", trackingIdArray)
        }
        if (!alternate.isNullOrBlank()) {
            info.put("alternate_id", alternate)
        }

        info.put("enable_network_monitoring", enableNetworkMonitoring)

        // The engine block appears only when an engine type is set; its version is written even
        // when that is null.
        val gameEngineType = AdfurikunSdk.getPlatformEngineType()
        if (!gameEngineType.isNullOrBlank()) {
            val engine = JSONObject()
            engine.put("type", AdfurikunSdk.getPlatformEngineType())
            engine.put("version", AdfurikunSdk.getPlatformEngineVersion())
            info.put("engine", engine)
        }
        return info
    }

    /**
     * Sends the log as an INFO event through the most recently recorded context, preferring
     * latestMediator's GetInfo over latestGetInfo. Returns true only when an envelope was built
     * and handed to eventTracker.
     */
    fun sendApplicationLog(log: JSONArray, appId: String? = null, sdkTimeMs: Long? = null): Boolean {
        val getInfo = latestMediator?.mGetInfo ?: latestGetInfo
        val informationType = dc.`ʎɎǒˏ`(786193679)
        var sent = false

        if (getInfo != null) {
            val adInfo = getInfo.adInfo
            if (adInfo != null) {
                try {
                    val applicationLogEvent = adInfo.adInfoEventMap[EventType.INFO.key]
                    if (applicationLogEvent != null) {
                        // Unlike sendInfo, no event level check is made here: a valid INFO config
                        // or isForceSendEvent is enough to send.
                        if (1 == applicationLogEvent.isValid || getInfo.isForceSendEvent) {
                            val information = JSONObject()

                            information.put("information_type", informationType)

                            information.put("information", log)

                            val eventBannerKind = getInfo.adInfo?.bannerKind ?: getInfo.adType
                            // A positive sdkTimeMs replaces the current clock as the event time,
                            // so a log produced earlier keeps its own timestamp.
                            val common = createCommonInfo(getInfo.appId, adInfo.alternate, getInfo.sessionId, null, null, adInfo.serverTime, eventBannerKind, applicationLogEvent.type, getInfo.mUserAgent, getInfo.trackingIdInfo, sdkTimeMs, getInfo.enableNetworkMonitoring)
                            val initTime = initTimeMap[getInfo.appId]
                            if (initTime != null) {
                                information.put("adf_instance_create_time", initTime / 1000L)
                            }
                            createEventInfo(common, applicationLogEvent.type, information, getInfo)
                            if (common != null) {
                                sent = true
                                eventTracker.sendEvent(applicationLogEvent.url, common, getInfo.appId, adInfo.eventBodyCompression)

                                AdfurikunEventNotification.notify(getInfo.appId, applicationLogEvent.type, common.toString())
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), "")
                }
            }
        }
        // Runs whether or not the send above happened, but only acts when neither stored context
        // has adInfo.
        try {
            // 送信先が取得できない場合は破棄イベントとして保持
            if (latestMediator?.mGetInfo?.adInfo == null && latestGetInfo?.adInfo == null) {
                val information = JSONObject()

                // With no destination, the log is kept as a discarded event. It holds the app id
                // (empty when none was given), the current time in milliseconds and the log array
                // under the information type key.
                information.put("id", appId ?: "")
                information.put("sdk_time_ms", System.currentTimeMillis())
                information.put(informationType, log)

                eventTracker.addDiscardedEvent(information.toString())
            }
        } catch (ignored: Exception) {
        }

        return sent
    }

    /**
     * Returns silently on a null GetInfo or a missing adInfo. It sends only when the INFO config
     * is valid and infoType passes Util.isSendEventLevel against the configured level, or when
     * sending is forced.
     */
    fun sendInfo(getInfo: GetInfo?, infoType: String, infoArray: JSONArray, adNetworkKey: String? = null) {
        if (getInfo == null) { return }
        val adInfo = getInfo.adInfo
        if (adInfo != null) {
            try {
                val adInfoEvent = adInfo.adInfoEventMap[EventType.INFO.key]
                if (adInfoEvent != null) {
                    if ((1 == adInfoEvent.isValid
                            && Util.isSendEventLevel(infoType, adInfo.eventLevel))
                            || getInfo.isForceSendEvent) {
                        val information = JSONObject()

                        if (!adNetworkKey.isNullOrBlank()) {
                            information.put("adnetwork_key", adNetworkKey)
                        }

                        information.put("information_type", infoType)

                        // Appends memory figures to the caller's array itself, so the array passed
                        // in is changed.
                        addMemoryInfo(infoArray)

                        // The information key is left out only when the array is still empty,
                        // which happens when memory info could not be read and the caller supplied
                        // nothing.
                        if (infoArray.length() > 0) {
                            information.put("information", infoArray)
                        }

                        val eventBannerKind = getInfo.adInfo?.bannerKind ?: getInfo.adType
                        val common = createCommonInfo(getInfo.appId, adInfo.alternate, getInfo.sessionId, null, null, adInfo.serverTime, eventBannerKind, adInfoEvent.type, getInfo.mUserAgent, getInfo.trackingIdInfo, enableNetworkMonitoring = getInfo.enableNetworkMonitoring)
                        val initTime = initTimeMap[getInfo.appId]
                        if (initTime != null) {
                            information.put("adf_instance_create_time", initTime / 1000L)
                        }
                        createEventInfo(common, adInfoEvent.type, information, getInfo)
                        if (common != null) {
                            lastEvent = common
                            eventTracker.sendEvent(adInfoEvent.url, common, getInfo.appId, adInfo.eventBodyCompression)

                            AdfurikunEventNotification.notify(getInfo.appId, adInfoEvent.type, common.toString())
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), "")
            }
        }
    }

    /**
     * Returns the network keys of adInfoDetailArray sorted as strings, so the order is lexical:
     * 6010 comes before 6100. An empty detail list gives an empty array.
     */
    private fun createAdNetworkKeys(adInfo: AdInfo): JSONArray {
        val entries = adInfo.adInfoDetailArray.sortedBy { it.adNetworkKey }

        val jsonArray = JSONArray()
        if (entries.isNotEmpty()) {
            entries.forEach { jsonArray.put(it.adNetworkKey) }
        }
        return jsonArray
    }

    /**
     * Adds custom_params as a key/value array only for a non-empty map. A null json target is
     * ignored.
     */
    private fun putCustomParams(json: JSONObject?, customParams: Map<String, String>?) {
        if (null != customParams && customParams.isNotEmpty()) {
            val customParamsArray = JSONArray()
            customParams.forEach { (key, value) ->
                val jsonCustom = JSONObject()
                jsonCustom.put(dc.`_͎ɍɒ_`(-2047376651), key)
                jsonCustom.put(dc.`_͎ɍɒ_`(-2047042803), value)
                customParamsArray.put(jsonCustom)
            }
            json?.put("custom_params", customParamsArray)
        }
    }

    /**
     * Returns an empty object when no device info is available. Screen width and height fall back
     * to 0 when the metrics are null, and dnt is 1 when limited ad tracking is on.
     */
    private fun createDeviceInfo(userAgent: String?): JSONObject {
        val device = JSONObject()
        val deviceInfo = AdfurikunSdk.getDeviceInfo()
        if (deviceInfo != null) {
            device.put(dc.`Ɏ̑ˎƓ`(-412174517), deviceInfo.deviceType)
            val screenSize: DisplayMetrics? = deviceInfo.screenSize
            device.put(dc.`_̓ȏƒǑ`(1858708697), screenSize?.widthPixels ?: 0)
            device.put(dc.`Əˑɓ_`(518365960), screenSize?.heightPixels ?: 0)
            device.put(dc.`Əˑɓ_`(516179152), AdfurikunSdk.getAdvertisingIdByLimitAdTracking())
            device.put(dc.`_͎ɍɒ_`(-2048218211), GlossomAdsDevice.getOsVersion())
            device.put(dc.`Ɏ̑ˎƓ`(-413392453), deviceInfo.connectionType)
            device.put(dc.`ǌƑˎˌ`(-160411010), GlossomAdsDevice.getOsName())
            val countryObject = JSONObject()
            countryObject.put(dc.`ʏ͔ǌɑ`(-1369853940), deviceInfo.country)
            device.put(dc.`ǌƑˎˌ`(-161878090), countryObject)
            device.put(dc.`ǌƑˎˌ`(-159972682), deviceInfo.language)
            device.put(dc.`Əˑɓ_`(519521288), GlossomAdsDevice.getMakerName())
            device.put(dc.`Ɏ̑ˎƓ`(-414647061), userAgent)
            device.put("dnt", if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
            device.put(dc.`Ɏ̑ˎƓ`(-414712613), GlossomAdsDevice.getModelName())
            device.put(dc.`ǌƑˎˌ`(-159431274), deviceInfo.carrier)
            device.put(dc.`Ɏ̑ˎƓ`(-412204389), FileUtil.getAdfTrackingId())
            device.put(dc.`_͎ɍɒ_`(-2049333203), deviceInfo.diskspace)
        }
        return device
    }

    // [0]: 再生可能リストに無いアドネットワークキー, [1]: 再生可能リストのアドネットワークキー
    private fun createWorkerKeyArrays(mediator: BaseMediatorCommon): Array<JSONArray?> {
        // Keys are compared by value. A worker whose key matches no playable entry goes into [0],
        // and [1] lists every playable key in playable order. If anything throws, both slots stay
        // null; putting null into a JSONObject removes the key, so both fields are then missing
        // from ext.
        val workerList = mediator.mWorkerList
        val playableList = mediator.mPlayableList
        val arrays = arrayOfNulls<JSONArray>(2)
        try {
            val notPlayableKeys = JSONArray()
            val playableKeys = JSONArray()
            if (workerList != null) {
                for (worker: AdNetworkWorkerCommon in workerList) {
                    val adNetworkKey = worker.adNetworkKey
                    var isPlayable = false
                    if (playableList != null) {
                        for (playable: AdNetworkWorkerCommon in playableList) {
                            if (adNetworkKey == playable.adNetworkKey) {
                                isPlayable = true
                                break
                            }
                        }
                    }
                    if (!isPlayable) {
                        notPlayableKeys.put(adNetworkKey)
                    }
                }
            }
            if (playableList != null) {
                for (playable: AdNetworkWorkerCommon in playableList) {
                    playableKeys.put(playable.adNetworkKey)
                }
            }
            arrays[0] = notPlayableKeys
            arrays[1] = playableKeys
        } catch (ignored: Exception) {
        }
        return arrays
    }

    /**
     * Builds the sdk block: a fixed version string and, only when a platform type is set, a
     * platform object with its type and version.
     */
    private fun createSdkInfo(): JSONObject {
        val sdk = JSONObject()
        sdk.put("ver", "4.3.0")
        val platformType = AdfurikunSdk.getPlatformType()
        if (!platformType.isNullOrBlank()) {
            val platform = JSONObject()
            platform.put(dc.`_̓ȏƒǑ`(1858505545), platformType)
            platform.put(dc.`ʒʔ̔Ɠ`(-1396801390), AdfurikunSdk.getPlatformVersion())
            sdk.put(dc.`ʒʔ̔Ɠ`(-1398565846), platform)
        }
        return sdk
    }

    /**
     * Returns a fresh envelope with a random UUID id on each call, or null after a JSONException;
     * every caller skips sending on null. load_id is kept only for the load, lookup, ready, load
     * fail, error, render and video event types.
     */
    fun createCommonInfo(appId: String?, alternate: String?, sessionId: String?,
            loadId: String?, lookupId: String?, serverTime: Long?, adType: Int?,
            eventType: String = "", userAgent: String? = null,
            trackingIdInfo: Map<String, String>? = null, sdkTimeMs: Long? = null,
            enableNetworkMonitoring: Int = 0): JSONObject? {
        try {
            val commonInfo = JSONObject()

            commonInfo.put("id", UUID.randomUUID().toString())

            if (sessionId != null) {
                commonInfo.put("session_id", sessionId)
            }

            if (eventType == EventType.AD_LOAD.key
                || eventType == EventType.AD_LOOKUP.key
                || eventType == EventType.AD_READY.key
                || eventType == EventType.AD_LOAD_FAIL.key
                || eventType == EventType.ERROR.key
                || eventType == EventType.RENDER.key
                || eventType == EventType.VIDEO_IMPRESSION.key
                || eventType == EventType.VIDEO_FINISH.key
                || eventType == EventType.VIDEO_CLOSE.key) {
                if (loadId != null) {
                    commonInfo.put("load_id", loadId)
                }
            }

            if (!lookupId.isNullOrBlank()) {
                commonInfo.put("lookup_id", lookupId)
            }

            val isAppInit = eventType == EventType.APP_INIT.key
            // Choosing the event time: APP_INIT uses the recorded init time and writes no time at
            // all when none was set. Other events use sdkTimeMs when it is positive, else the
            // current clock. Seconds and milliseconds are both written: 123_456 ms gives 123 s.
            val sdkTimeKey = dc.`ǌƑˎˌ`(-161879210)

            if (isAppInit) {
                // APP_INITの場合はinitTimeを使用
                initTimeMap[appId]?.let { initTime ->
                    commonInfo.put(sdkTimeKey, initTime / 1000L)
                    commonInfo.put("sdk_time_ms", initTime)
                }
            } else if (sdkTimeMs != null && sdkTimeMs > 0L) {
                // ApplicationLogで渡された時間を使用
                commonInfo.put(sdkTimeKey, sdkTimeMs / 1000L)
                commonInfo.put("sdk_time_ms", sdkTimeMs)
            } else {
                val now = System.currentTimeMillis()
                commonInfo.put(sdkTimeKey, now / 1000L)
                commonInfo.put("sdk_time_ms", now)
            }

            if (serverTime != null) {
                commonInfo.put("server_time", serverTime)
            }

            // The app, device and sdk blocks are rebuilt for every event from the current state of
            // the SDK.
            commonInfo.put("app", createAppInfo(appId, alternate, adType, trackingIdInfo, enableNetworkMonitoring))

            commonInfo.put("device", createDeviceInfo(userAgent))

            commonInfo.put("sdk", createSdkInfo())

            return commonInfo
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Returns an empty array for a null or blank id, else one key/value entry. Render and video
     * events start their information list from it.
     */
    fun createCreativeIdInfo(creativeId: String?): JSONArray {
        val array = JSONArray()
        if (!creativeId.isNullOrBlank()) {
            array.put(JSONObject()
                .put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʒʔ̔Ɠ`(-1396890542))
                .put(dc.`_͎ɍɒ_`(-2047042803), creativeId))
        }
        return array
    }

    /**
     * Writes method_getinfo into the caller's extInfo before attaching it, so extInfo is changed.
     * ext is left out when extInfo ends up empty, and nothing is attached when parent is null.
     */
    fun createEventInfo(parent: JSONObject?, eventType: String, extInfo: JSONObject, getInfo: GetInfo? = null) {
        val eventInfo = JSONObject()

        eventInfo.put(dc.`_̓ȏƒǑ`(1858505545), eventType)

        if (getInfo != null) {
            extInfo.put("method_getinfo", getInfo.methodGetInfo)
        }

        if (extInfo.length() > 0) {
            eventInfo.put("ext", extInfo)
        }

        parent?.put("event", eventInfo)
    }

    /**
     * Central path for typed events. It records the context, takes the mediator's GetInfo before
     * getInfo and looks up the config for eventType; it returns false when any of these is
     * missing. For ERROR the error type is what the level check tests, and for other types an
     * empty string is tested. Returns true once the envelope is handed to eventTracker.
     */
    private fun sendEvent(mediator: BaseMediatorCommon?, getInfo: GetInfo?, adNetworkKey: String?, lookupId: String?, retryCount: Int, tryTime: Long, nofillFrom: Long,
                          errorInfo: EventErrorInfo?, customParams: Map<String, String>?,
                          eventType: EventType, isRewarded: Boolean? = null, infoArray: JSONArray = JSONArray()): Boolean {
        setLatestSendEventInfo(mediator, getInfo)

        var sent = false
        val info = mediator?.mGetInfo ?: getInfo
        if (info != null) {
            val adInfo = info.adInfo
            if (adInfo != null) {
                try {
                    val event = adInfo.adInfoEventMap[eventType.key]
                    if (event != null) {
                        val errorType = if (EventType.ERROR == eventType) errorInfo?.errorType ?: "" else ""
                        if ((1 == event.isValid
                                && Util.isSendEventLevel(errorType, adInfo.eventLevel))
                                || info.isForceSendEvent) {
                            // Building the ext info has side effects: it stamps times on the
                            // matching AdInfoDetail and clears the pause and resume lists. For
                            // APP_INIT it may also send separate ERROR events first.
                            val information = createSendEventExtInfo(mediator, info.adType, adNetworkKey, retryCount, tryTime, nofillFrom, errorInfo, eventType, isRewarded, info.appId, adInfo, infoArray)

                            val eventBannerKind = info.adInfo?.bannerKind ?: info.adType
                            // Network monitoring is taken from GetInfo only for APP_INIT; every
                            // other event reports 0.
                            val enableNetworkMonitoring = if (EventType.APP_INIT == eventType) { info.enableNetworkMonitoring } else { 0 }
                            val common = createCommonInfo(info.appId, adInfo.alternate, info.sessionId, info.loadId, lookupId, adInfo.serverTime, eventBannerKind, event.type, info.mUserAgent, info.trackingIdInfo, enableNetworkMonitoring = enableNetworkMonitoring)
                            createEventInfo(common, event.type, information, info)

                            // Custom params are placed on the envelope root, not inside ext.
                            putCustomParams(common, customParams)

                            if (common != null) {
                                sent = true
                                lastEvent = common
                                eventTracker.sendEvent(event.url, common, info.appId, adInfo.eventBodyCompression)

                                AdfurikunEventNotification.notify(info.appId, event.type, common.toString())
                            }
                        }
                        // Returns here as soon as a config exists, whether or not it sent; the
                        // final return covers missing data and exceptions.
                        return sent
                    }
                } catch (e: Exception) {
                    LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), "")
                }
            }
        }
        return sent
    }

    /**
     * Sends an ERROR event with maxMessageLength 200. With a null mediator nothing is sent,
     * because sendEvent then has no GetInfo to use.
     */
    private fun sendErrorEvent(mediator: BaseMediatorCommon?, message: String) {
        sendEvent(mediator, null, null, null, 0, 0L, 0L,
            EventErrorInfo(dc.`Əˑɓ_`(516188464), message = message, maxMessageLength = 200), null, EventType.ERROR)
    }

    // アドネットワークキーからSDK名・バージョンを判定し、ウェイトと実装状況を記録
    private fun addAdNetworkDetail(adType: Int, information: JSONArray, detail: AdInfoDetail,
                                   notFoundSdkErrorSet: LinkedHashSet<String>,
                                   notFoundAdapterFileErrorSet: LinkedHashSet<String>,
                                   weightZeroSet: LinkedHashSet<String>) {
        // Keys of known groups check their library class and, when it is present, read its
        // version, which otherwise stays "unknown". Own ads and the prefix-based banner and rtb
        // keys have no library check, so isImplemented stays null. Null counts as present in the
        // weight logic below. Any exception drops only this detail.
        val valueField = dc.`_͎ɍɒ_`(-2047042803)
        val keyField = dc.`_͎ɍɒ_`(-2047376651)
        try {
            val adNetworkKey = detail.adNetworkKey
            var version = "unknown"
            var adNetworkName = ""
            var isImplemented: Boolean? = null
            val mcmAdNetworkKey = dc.`_͎ɍɒ_`(-2049081499)
            val gamAdNetworkKey = dc.`Ɏ̑ˎƓ`(-412364549)
            when (adNetworkKey) {
                "6000", "6011", "6012", "6013", "6014", "6015",
                "6210", "6211", "6212", "6213" -> {
                    isImplemented = Util.isExistLibrary("com.applovin.sdk.AppLovinSdk")
                    if (isImplemented == true) {
                        version = AppLovinSdk.VERSION
                    }
                    adNetworkName = "AppLovin"
                }
                "6001", "6030", "6031", "6032", "6033", "6034",
                "6035", "6036", "6037", "6038" -> {
                    isImplemented = Util.isExistLibrary("com.unity3d.ads.UnityAds")
                    if (isImplemented == true) {
                        version = UnityAds.getVersion()
                    }
                    adNetworkName = "UnityAds"
                }
                "6004", "6100", "6101", "6102", "6103", "6104" -> {
                    isImplemented = Util.isExistLibrary("jp.maio.sdk.android.v2.rewarded.Rewarded")
                    if (isImplemented == true) {
                        version = Version.instance.toString()
                    }
                    adNetworkName = "Maio"
                }
                "6006", "6200", "6201", "6202", "6203", "6204",
                "6205", "6206", "6207", "6208" -> {
                    isImplemented = Util.isExistLibrary("com.vungle.ads.VungleAds")
                    if (isImplemented == true) {
                        version = VungleAds.getSdkVersion()
                    }
                    adNetworkName = "Vungle"
                }
                "6008", "6018", "6070", "6071", "6072", "6073", "6074",
                "6075", "6076", "6077", "6078", "6079" -> {
                    isImplemented = Util.isExistLibrary("com.five_corp.ad.FiveAd")
                    if (isImplemented == true) {
                        version = FiveAd.getSdkVersion().toString()
                    }
                    adNetworkName = "Five"
                }
                // The two variable keys are matched by value in this branch, and the display name
                // is chosen per key; "6019" gets the plain name.
                mcmAdNetworkKey, gamAdNetworkKey, "6019" -> {
                    isImplemented = Util.isExistLibrary("com.google.android.gms.ads.rewarded.RewardedAd")
                    if (isImplemented == true) {
                        version = AdNetworkSetting.getAdMobVersion()
                    }
                    adNetworkName = when (adNetworkKey) {
                        mcmAdNetworkKey -> "AdMob For MCM"
                        gamAdNetworkKey -> "Google Ads Manager"
                        else -> "AdMob"
                    }
                }
                "6010", "6180", "6181", "6182", "6183", "6184" -> {
                    isImplemented = Util.isExistLibrary("com.amoad.AMoAdInterstitialVideo")
                    if (isImplemented == true) {
                        version = "5.2.31"
                    }
                    adNetworkName = "AmoAd"
                }
                "6190", "6191", "6192", "6193", "6194",
                "6195", "6196", "6197", "6198", "6199" -> {
                    isImplemented = Util.isExistLibrary("com.inmobi.sdk.InMobiSdk")
                    if (isImplemented == true) {
                        version = InMobiSdk.getVersion()
                    }
                    adNetworkName = "InMobi"
                }
                "6017", "6090", "6091", "6092", "6093", "6094",
                "6095", "6096", "6097", "6098" -> {
                    isImplemented = Util.isExistLibrary("com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                    if (isImplemented == true) {
                        version = PAGSdk.getSDKVersion() ?: ""
                    }
                    adNetworkName = "Pangle"
                }
                "6110", "6111", "6112", "6113", "6114",
                "6115", "6116", "6117", "6118", "6119" -> {
                    isImplemented = Util.isExistLibrary("com.ironsource.mediationsdk.IronSource")
                    if (isImplemented == true) {
                        version = IronSourceUtils.getSDKVersion()
                    }
                    adNetworkName = "IronSource"
                }
                "6120", "6121", "6122", "6123", "6124",
                "6125", "6126", "6127", "6128", "6129" -> {
                    isImplemented = Util.isExistLibrary("com.mbridge.msdk.MBridgeSDK")
                    if (isImplemented == true) {
                        version = "MAL_17.0.61"
                    }
                    adNetworkName = "Mintegral"
                }
                "6140", "6141", "6142", "6143", "6144",
                "6145", "6146", "6147", "6148", "6149" -> {
                    isImplemented = Util.isExistLibrary("com.fyber.inneractive.sdk.external.InneractiveAdManager")
                    if (isImplemented == true) {
                        version = InneractiveAdManager.getVersion()
                    }
                    adNetworkName = "Fyber"
                }
                "9998", "9999" -> {
                    adNetworkName = "Own Company Ads"
                }
                else -> {
                    // Other keys are named by their first digit: 1 or 8 as banner, 7 as rtb. Any
                    // other key stays nameless and so never enters weightZeroSet.
                    if (adNetworkKey.startsWith("1") || adNetworkKey.startsWith("8")) {
                        adNetworkName = "Banner"
                    } else if (adNetworkKey.startsWith("7")) {
                        adNetworkName = "Rtb"
                    }
                }
            }

            // The weight is the entry for the region's country code, and 0 when that entry is
            // missing or null. With weights {JP=30}, a JP region gives 30 and a US region gives 0.
            val weight = detail.weight
            val adNetworkWeight = if (weight != null) {
                val countryCode = Util.getCountryCodeFromRegion()
                if (weight.containsKey(countryCode)) weight[countryCode] ?: 0 else 0
            } else {
                0
            }
            // With a positive weight, a known-missing library only adds the name to
            // notFoundSdkErrorSet and writes no entries. Otherwise both entries are written, for
            // example 6001_version with the version and 6001_weight with "30".
            if (adNetworkWeight > 0) {
                if (isImplemented == false) {
                    notFoundSdkErrorSet.add(adNetworkName)
                } else {
                    information.put(JSONObject()
                        .put(keyField, "${adNetworkKey}_version")
                        .put(valueField, version))

                    information.put(JSONObject()
                        .put(keyField, "${adNetworkKey}_weight")
                        .put(valueField, adNetworkWeight.toString()))
                }

                // The adapter worker is checked only for these ad types. Any other type returns
                // from the method after the version and weight entries have been written; a blank
                // worker name marks the key as lacking its adapter.
                val workerName = when (adType) {
                    12, 14, 23 -> AdNetworkWorker.getEnableAdNetworkWorkerName(adNetworkKey, adType, false)
                    17 -> RectangleWorker.getEnableRectangleWorkerName(adNetworkKey, false)
                    21 -> BannerWorker.getEnableBannerWorkerName(adNetworkKey, false)
                    27 -> AppOpenAdWorker.getEnableOpenAdsWorkerName(adNetworkKey, false)
                    15 -> NativeAdWorker.getEnableNativeAdWorkerName(adNetworkKey, false)
                    else -> return
                }
                if (workerName.isBlank()) {
                    notFoundAdapterFileErrorSet.add(adNetworkKey)
                }
            } else if (isImplemented != false && adNetworkName.isNotBlank()) {
                // A zero weight is reported only for a named network whose library was not found
                // to be missing.
                weightZeroSet.add(adNetworkName)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Builds the ext object for the event type. For every type it then appends activity,
     * lifecycle, pause/resume and memory info to infoArray, which it also changes, and adds the
     * create time in seconds. Order matters: recordDetailEvent stamps the detail's time before
     * putEventTimeInfo reads it back through getEventTime.
     */
    private fun createSendEventExtInfo(mediator: BaseMediatorCommon?, adType: Int, adNetworkKey: String?,
            retryCount: Int, tryTime: Long, nofillFrom: Long, errorInfo: EventErrorInfo?, eventType: EventType,
            isRewarded: Boolean?, appId: String?, adInfo: AdInfo, infoArray: JSONArray): JSONObject {
        val extInfo = JSONObject()
        val adNetworkKeysName = dc.`Əˑɓ_`(516179048)

        when (eventType) {
            EventType.APP_INIT -> {
                extInfo.put(adNetworkKeysName, createAdNetworkKeys(adInfo))
                // 時間計測用json
                val timeInfoJson = JSONObject()
                val timeInformation = JSONArray()

                // Each duration is written only when both of its stamps exist, in seconds as a
                // double: init at 1_000 ms and request at 3_500 ms give 2.5. The value goes into
                // timeInfoJson and also into timeInformation as a key/value entry.
                initTimeMap[appId]?.let { initTime ->
                    requestGetInfoTimeMap[appId]?.let { getinfoTime ->
                        val requestGetInfo = ((getinfoTime - initTime) / 1000.0)
                        dc.`ʒʔ̔Ɠ`(-1399810934).let {
                            timeInfoJson.put(it, requestGetInfo)
                            addTimeInformation(timeInformation, it, requestGetInfo)
                        }
                    }
                }

                initTimeMap[appId]?.let { initTime ->
                    responseGetInfoTimeMap[appId]?.let { getinfoResponseTime ->
                        val responseGetInfo = ((getinfoResponseTime - initTime) / 1000.0)
                        dc.`Əˑɓ_`(516192824).let {
                            timeInfoJson.put(it, responseGetInfo)
                            addTimeInformation(timeInformation, it, responseGetInfo)
                        }
                    }
                }

                requestGetInfoTimeMap[appId]?.let { getinfoTime ->
                    responseGetInfoTimeMap[appId]?.let { getinfoResponseTime ->
                        val requestToResponseTime = ((getinfoResponseTime - getinfoTime) / 1000.0)
                        dc.`_̓ȏƒǑ`(1860728305).let {
                            timeInfoJson.put(it, requestToResponseTime)
                            addTimeInformation(timeInformation, it, requestToResponseTime)
                        }
                    }
                }

                extInfo.put(dc.`Ɏ̑ˎƓ`(-412335973), timeInfoJson)
                extInfo.put(dc.`ʒʔ̔Ɠ`(-1399811566), timeInformation)
            }

            EventType.AD_LOAD -> {
                // The current time replaces any load stamp set by setLoadTime, so the load
                // durations below, and later events' load offsets, measure from this moment.
                loadTimeMap[appId] = System.currentTimeMillis()
                extInfo.put(adNetworkKeysName, createAdNetworkKeys(adInfo))
                val timeInfoJson = JSONObject()
                val timeInformation = JSONArray()

                initTimeMap[appId]?.let { initTime ->
                    loadTimeMap[appId]?.let { loadTime ->
                        val initLoadTime = ((loadTime - initTime) / 1000.0)
                        dc.`_̓ȏƒǑ`(1860727009).let {
                            timeInfoJson.put(it, initLoadTime)
                            addTimeInformation(timeInformation, it, initLoadTime)
                        }
                    }
                }

                requestGetInfoTimeMap[appId]?.let { getinfoTime ->
                    loadTimeMap[appId]?.let { loadTime ->
                        val getinfoLoadTime = ((loadTime - getinfoTime) / 1000.0)
                        dc.`ǌƑˎˌ`(-161748706).let {
                            timeInfoJson.put(it, getinfoLoadTime)
                            addTimeInformation(timeInformation, it, getinfoLoadTime)
                        }
                    }
                }

                responseGetInfoTimeMap[appId]?.let { getinfoResponseTime ->
                    loadTimeMap[appId]?.let { loadTime ->
                        val responseGetinfoLoadTime = ((loadTime - getinfoResponseTime) / 1000.0)
                        dc.`Ɏ̑ˎƓ`(-412334141).let {
                            timeInfoJson.put(it, responseGetinfoLoadTime)
                            addTimeInformation(timeInformation, it, responseGetinfoLoadTime)
                        }
                    }
                }

                extInfo.put(dc.`Ɏ̑ˎƓ`(-412335973), timeInfoJson)
                extInfo.put(dc.`ʒʔ̔Ɠ`(-1399811566), timeInformation)
            }

            EventType.AD_LOOKUP -> {
                // recordDetailEvent runs first, so the lookup stamp it sets is the time that
                // putEventTimeInfo measures to.
                recordDetailEvent(extInfo, adInfo, adNetworkKey, eventType)
                putEventTimeInfo(extInfo, adInfo, adNetworkKey, eventType)
            }

            EventType.AD_READY -> {
                recordDetailEvent(extInfo, adInfo, adNetworkKey, eventType)
                // The retry count is written only when it is positive; tryTime is always written.
                if (retryCount > 0) {
                    extInfo.put(dc.`_̓ȏƒǑ`(1858897729), retryCount)
                }
                extInfo.put(dc.`Əˑɓ_`(516192624), tryTime)
                putEventTimeInfo(extInfo, adInfo, adNetworkKey, eventType)
            }

            EventType.VIDEO_IMPRESSION,
            EventType.VIDEO_FINISH,
            EventType.VIDEO_CLOSE,
            EventType.ERROR,
            EventType.AD_LOAD_FAIL,
            EventType.AD_CLICK,
            EventType.REWARDED,
            EventType.AD_NOFILL,
            EventType.SEVERE,
            EventType.AD_FILL -> {
                // Of these types, AD_NOFILL, SEVERE and AD_FILL skip detail stamping and time info
                // and get only the shared fields below.
                if (EventType.VIDEO_IMPRESSION == eventType
                        || EventType.VIDEO_FINISH == eventType
                        || EventType.VIDEO_CLOSE == eventType
                        || EventType.ERROR == eventType
                        || EventType.AD_LOAD_FAIL == eventType
                        || EventType.AD_CLICK == eventType
                        || EventType.REWARDED == eventType) {
                    recordDetailEvent(extInfo, adInfo, adNetworkKey, eventType)
                    putEventTimeInfo(extInfo, adInfo, adNetworkKey, eventType, errorInfo)
                }
                if (EventType.AD_LOAD_FAIL == eventType) {
                    putLoadFailTimeInfo(extInfo, adInfo, adNetworkKey)
                }
                // The worker key lists need a mediator, so events sent with only a GetInfo lack
                // them.
                if (mediator != null) {
                    if (EventType.VIDEO_IMPRESSION == eventType) {
                        putSdkVersion(extInfo, adNetworkKey, mediator)
                    }
                    createWorkerKeyArrays(mediator).run {
                        extInfo.put(dc.`_͎ɍɒ_`(-2049332715), this[0])
                        extInfo.put(dc.`Əˑɓ_`(516192696), this[1])
                    }
                }
                if (EventType.AD_NOFILL == eventType) {
                    extInfo.put("nofill_from", nofillFrom)
                } else if (EventType.ERROR == eventType || EventType.AD_LOAD_FAIL == eventType
                        || EventType.SEVERE == eventType) {
                    if (errorInfo != null) {
                        // An errorCode of -1 or lower is left out, SEVERE omits the error type,
                        // and a blank AD_LOAD_FAIL message is replaced by a fixed fallback.
                        if (errorInfo.errorCode > -1) {
                            extInfo.put(dc.`ʏ͔ǌɑ`(-1369905284), errorInfo.errorCode)
                        }
                        if (EventType.SEVERE != eventType) {
                            extInfo.put(dc.`ʏ͔ǌɑ`(-1368042924), errorInfo.errorType)
                        }
                        var errorMessage = errorInfo.convertErrorMessage()
                        if (EventType.AD_LOAD_FAIL == eventType && errorMessage.isBlank()) {
                            errorMessage = dc.`Əˑɓ_`(516359480)
                        }
                        extInfo.put(dc.`Ɏ̑ˎƓ`(-415108965), errorMessage)
                    }
                } else if (EventType.REWARDED == eventType && isRewarded != null) {
                    extInfo.put(dc.`ʏ͔ǌɑ`(-1369450916), isRewarded.toString())
                }
            }

            EventType.LAUNCH -> {
            }

            EventType.RENDER -> {
                recordDetailEvent(extInfo, adInfo, adNetworkKey, eventType)
                putTimeInfo(extInfo, adInfo, adNetworkKey, eventType)
            }

            else -> {
                // Other event types only log here; they still receive the shared information
                // below.
                LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), dc.`ʎɎǒˏ`(785937255))
            }
        }

        // 定時/ライフサイクル関連情報
        val keyField = dc.`_͎ɍɒ_`(-2047376651)
        val valueField = dc.`_͎ɍɒ_`(-2047042803)
        // The class name of the current activity is written even when there is no activity, so the
        // value is then null.
        val actualActivity: Activity? = AdfurikunSdk.getCurrentActivity()

        infoArray.put(JSONObject().put(keyField, "current_activity").put(valueField, actualActivity?.javaClass?.name))

        lifecycleStateMap[appId]?.let {
            infoArray.put(JSONObject()
                    .put(keyField, dc.`ǌƑˎˌ`(-161747322))
                    .put(valueField, it))
        }

        if (isRewarded != null && EventType.VIDEO_CLOSE == eventType) {
            infoArray.put(JSONObject().put(keyField, dc.`ʏ͔ǌɑ`(-1368042396)).put(valueField, isRewarded.toString()))
        }

        // Each list is written as its toString cut to 300 characters, for example "[1000, 2000]".
        if (pauseTimes.size > 0) {
            infoArray.put(JSONObject()
                    .put(keyField, dc.`Əˑɓ_`(516193944))
                    .put(valueField, pauseTimes.toString().take(300)))
        }
        if (resumeTimes.size > 0) {
            infoArray.put(JSONObject()
                    .put(keyField, dc.`_͎ɍɒ_`(-2049338659))
                    .put(valueField, resumeTimes.toString().take(300)))
        }
        if (foregroundDurations.size > 0) {
            infoArray.put(JSONObject()
                    .put(keyField, dc.`ʏ͔ǌɑ`(-1368042220))
                    .put(valueField, foregroundDurations.toString().take(300)))
        }
        // The lists are cleared even when nothing was written, so every event reports only what
        // happened since the previous one.
        pauseTimes.clear()
        resumeTimes.clear()
        foregroundDurations.clear()

        // 他、実装情報
        if (EventType.APP_INIT == eventType) {
            // Only APP_INIT carries configuration: load mode, delivery weight mode and the consent
            // and audience options. Each option is written only when it has been set.
            infoArray.put(JSONObject().put(keyField, dc.`Ɏ̑ˎƓ`(-412553181)).put(valueField, adInfo.loadMode.toString()))

            infoArray.put(JSONObject()
                .put(keyField, dc.`ʒʔ̔Ɠ`(-1399808246))
                .put(valueField, adInfo.deliveryWeightMode.value.toString()))

            AdfurikunMovieOptions.getHasUserConsent()?.let {
                infoArray.put(JSONObject()
                    .put(keyField, dc.`Əˑɓ_`(518217056))
                    .put(valueField, it.toString()))
            }

            AdfurikunMovieOptions.isChildDirected()?.let {
                infoArray.put(JSONObject()
                    .put(keyField, dc.`Əˑɓ_`(516190384))
                    .put(valueField, it.toString()))
            }

            AdfurikunMovieOptions.isGoogleFamiliesPolicy()?.let {
                infoArray.put(JSONObject()
                    .put(keyField, dc.`ǌƑˎˌ`(-161750570))
                    .put(valueField, it.toString()))
            }

            AdfurikunMovieOptions.getUserIsMinor()?.let {
                infoArray.put(JSONObject()
                    .put(keyField, dc.`ʏ͔ǌɑ`(-1368041236))
                    .put(valueField, it.toString()))
            }

            val enabledValue = dc.`ʎɎǒˏ`(787815615)
            // The test mode entry is added only while test mode is on; it carries the same enabled
            // value used for the info API entry below.
            if (AdfurikunSdk.isAdNetworkTestMode()) {
                infoArray.put(JSONObject()
                    .put(keyField, dc.`ʒʔ̔Ɠ`(-1397487062))
                    .put(valueField, enabledValue))
            }

            // 前回の全画面広告再生時刻情報
            val fullscreenAdTimeInfo = FileUtil.getFullscreenAdTimeInfo(appId)
            // The previous full-screen play times are written in whole seconds, and the record is
            // then cleared from storage, so it is reported on one APP_INIT only.
            fullscreenAdTimeInfo?.let { info ->
                infoArray.put(JSONObject()
                    .put(keyField, dc.`_̓ȏƒǑ`(1860729649))
                    .put(valueField, info.adnetworkKey))
                info.playStartTime?.let {
                    infoArray.put(JSONObject()
                        .put(keyField, dc.`_̓ȏƒǑ`(1860729561))
                        .put(valueField, (it.time / 1000).toString()))
                }
                info.finishTime?.let {
                    infoArray.put(JSONObject()
                        .put(keyField, dc.`ǌƑˎˌ`(-161749882))
                        .put(valueField, (it.time / 1000).toString()))
                }
                info.closeTime?.let {
                    infoArray.put(JSONObject()
                        .put(keyField, dc.`Ɏ̑ˎƓ`(-412333805))
                        .put(valueField, (it.time / 1000).toString()))
                }
                info.playFailTime?.let {
                    infoArray.put(JSONObject()
                        .put(keyField, dc.`Əˑɓ_`(516191408))
                        .put(valueField, (it.time / 1000).toString()))
                }
                FileUtil.clearFullscreenAdStatusTime(appId)
            }

            // Reported only for adType 12 and only from the mediator's GetInfo. The reason, and
            // for one reason the fallback time, is added only when the info API is in use, the
            // getinfo method matches one value and a reason is set.
            mediator?.mGetInfo?.run {
                if (12 == adType) {
                    val useInfoApi = adInfo.useInfoApi
                    infoArray.put(JSONObject()
                            .put(keyField, "use_info_api")
                            .put(valueField, if (useInfoApi == 1) enabledValue else dc.`ǌƑˎˌ`(-159991474)))
                    if (useInfoApi == 1
                            && methodGetInfo == dc.`ʒʔ̔Ɠ`(-1399607910)
                            && !useInfoApiReason.isBlank()) {
                        infoArray.put(JSONObject()
                                .put(keyField, dc.`Əˑɓ_`(519834720))
                                .put(valueField, useInfoApiReason))
                        if (useInfoApiReason == dc.`ʏ͔ǌɑ`(-1370461172)) {
                            val format: DateFormat = SimpleDateFormat(dc.`ʒʔ̔Ɠ`(-1396857246), Locale.getDefault())
                            infoArray.put(JSONObject()
                                    .put(keyField, dc.`_̓ȏƒǑ`(1860729921))
                                    .put(valueField, format.format(Date(FileUtil.getInfoApiFallbackTime(this.appId)))))
                        }
                    }
                }
            }

            // Collected across all details, so each problem is reported once; insertion order is
            // kept until the sets are sorted below.
            val notFoundSdkErrorSet = LinkedHashSet<String>()
            val notFoundAdapterFileErrorSet = LinkedHashSet<String>()
            val weightZeroSet = LinkedHashSet<String>()

            // Weighted details are visited in key order, then the no-weight details in their own
            // order; both feed the same three sets and the same infoArray.
            adInfo.adInfoDetailArray.sortedBy { it.adNetworkKey }.forEach {
                addAdNetworkDetail(adType, infoArray, it,
                        notFoundSdkErrorSet, notFoundAdapterFileErrorSet, weightZeroSet)
            }
            adInfo.noWeightAdInfoDetailArray.forEach {
                addAdNetworkDetail(adType, infoArray, it,
                        notFoundSdkErrorSet, notFoundAdapterFileErrorSet, weightZeroSet)
            }

            // Each non-empty set becomes one ERROR event whose message includes the sorted names
            // as a list string such as [A, B]. These go out through sendEvent before the APP_INIT
            // event itself, only when a mediator exists, and each resets latestMediator and
            // latestGetInfo to that mediator and null.
            val messagePrefix = dc.`_̓ȏƒǑ`(1860730825)
            if (notFoundSdkErrorSet.isNotEmpty()) {
                sendErrorEvent(mediator,
                        messagePrefix + notFoundSdkErrorSet.sorted() + dc.`ǌƑˎˌ`(-161749402))
            }
            if (notFoundAdapterFileErrorSet.isNotEmpty()) {
                sendErrorEvent(mediator,
                        messagePrefix + notFoundAdapterFileErrorSet.sorted() + dc.`ʎɎǒˏ`(785925111))
            }
            if (weightZeroSet.isNotEmpty()) {
                sendErrorEvent(mediator,
                        weightZeroSet.sorted().toString() + dc.`ǌƑˎˌ`(-161749042) + Util.getCountryCodeFromRegion() + "]")
            }
        }

        // Memory info is appended after the type-specific entries, for every event type.
        addMemoryInfo(infoArray)

        if (infoArray.length() > 0) {
            extInfo.put("information", infoArray)
        }

        // The instance create time is added in seconds whenever an init stamp exists for the app.
        val createTime = initTimeMap[appId]?.let { it / 1000L }
        if (createTime != null) {
            extInfo.put(dc.`ʎɎǒˏ`(785924847), createTime)
        }

        return extInfo
    }

    /**
     * Measures each available stamp up to now, because getEventTime has no case for AD_LOAD_FAIL
     * and returns the current time. A detail is used only when exactly one has this key. Example:
     * a load at 4_000 ms and a failure at 9_000 ms give 5.0.
     */
    private fun putLoadFailTimeInfo(extInfo: JSONObject, adInfo: AdInfo?, adNetworkKey: String?) {
        adInfo?.let { info ->
            val adInfoDetail = info.adInfoDetailArray.filter { it.adNetworkKey == adNetworkKey }.singleOrNull()
            adInfoDetail?.let {
                val failTimeInfo = JSONObject()
                val timeInformation = JSONArray()
                initTimeMap[it.appId]?.let { initTime ->
                    val appInit = ((getEventTime(EventType.AD_LOAD_FAIL, it) - initTime) / 1000.0)
                    val key = dc.`_͎ɍɒ_`(-2049342307)
                    failTimeInfo.put(key, appInit)
                    addTimeInformation(timeInformation, key, appInit)
                }
                requestGetInfoTimeMap[it.appId]?.let { getinfoTime ->
                    val getinfoFail = ((getEventTime(EventType.AD_LOAD_FAIL, it) - getinfoTime) / 1000.0)
                    val key = dc.`Əˑɓ_`(516188232)
                    failTimeInfo.put(key, getinfoFail)
                    addTimeInformation(timeInformation, key, getinfoFail)
                }
                responseGetInfoTimeMap[it.appId]?.let { getinfoResponseTime ->
                    val responseGetinfoFail = ((getEventTime(EventType.AD_LOAD_FAIL, it) - getinfoResponseTime) / 1000.0)
                    val key = dc.`Əˑɓ_`(516188928)
                    failTimeInfo.put(key, responseGetinfoFail)
                    addTimeInformation(timeInformation, key, responseGetinfoFail)
                }
                loadTimeMap[it.appId]?.let { loadTime ->
                    val loadFail = ((getEventTime(EventType.AD_LOAD_FAIL, it) - loadTime) / 1000.0)
                    val key = dc.`Ɏ̑ˎƓ`(-412330253)
                    failTimeInfo.put(key, loadFail)
                    addTimeInformation(timeInformation, key, loadFail)
                }
                // The lookup duration is always written, measured from the detail's
                // startLookupTime whatever value it holds.
                val lookupFail = (getEventTime(EventType.AD_LOAD_FAIL, it) - it.startLookupTime) / 1000.0
                val lookupKey = dc.`Əˑɓ_`(516188776)
                failTimeInfo.put(lookupKey, lookupFail)
                addTimeInformation(timeInformation, lookupKey, lookupFail)

                extInfo.put(dc.`Ɏ̑ˎƓ`(-412335973), failTimeInfo)

                extInfo.put("time_information", timeInformation)
            }
        }
    }

    /**
     * Returns the stored time for the event type, or the current time when that stamp is 0 or the
     * type has no case. VIDEO_IMPRESSION also copies startLookupTime into
     * impressionAfterLookupTime, so reading the impression time has a side effect that VIDEO_CLOSE
     * timing relies on.
     */
    private fun getEventTime(eventType: EventType, adInfoDetail: AdInfoDetail): Long {
        val time = when (eventType) {
            EventType.APP_INIT -> {
                responseGetInfoTimeMap[adInfoDetail.appId] ?: 0L
            }
            EventType.AD_LOAD -> {
                loadTimeMap[adInfoDetail.appId] ?: 0L
            }
            EventType.AD_LOOKUP -> {
                adInfoDetail.startLookupTime
            }
            EventType.AD_READY -> {
                adInfoDetail.startReadyTime
            }
            EventType.VIDEO_IMPRESSION -> {
                adInfoDetail.impressionAfterLookupTime = adInfoDetail.startLookupTime
                adInfoDetail.startImpressionTime
            }
            EventType.VIDEO_FINISH -> {
                adInfoDetail.startFinishTime
            }
            EventType.RENDER -> {
                adInfoDetail.startRenderTime
            }
            else -> {
                System.currentTimeMillis()
            }
        }

        return if (time == 0L) System.currentTimeMillis() else time
    }

    /**
     * Appends low, total and available memory as strings. It does nothing when no context or
     * ActivityManager is available, and exceptions are swallowed, so the event still goes out.
     */
    private fun addMemoryInfo(information: JSONArray) {
        val valueField = dc.`_͎ɍɒ_`(-2047042803)
        val keyField = dc.`_͎ɍɒ_`(-2047376651)
        try {
            if (activityManager == null) {
                val context: Context? = AdfurikunSdk.getAppContext()
                if (context != null) {
                    activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                }
            }

            activityManager?.let {
                val memoryInfo = ActivityManager.MemoryInfo()
                it.getMemoryInfo(memoryInfo)

                information.put(JSONObject()
                        .put(keyField, "low_memory")
                        .put(valueField, memoryInfo.lowMemory.toString()))

                information.put(JSONObject()
                        .put(keyField, "total_memory")
                        .put(valueField, memoryInfo.totalMem.toString()))

                information.put(JSONObject()
                        .put(keyField, "avail_memory")
                        .put(valueField, memoryInfo.availMem.toString()))
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * REWARDED, AD_CLICK and AD_LOAD_FAIL get no time info here, and nothing is added unless
     * exactly one detail has this key. ERROR gets at most one value, ready to error, and only for
     * one error type. The other types get offsets from the init, getinfo and load stamps plus the
     * stage offsets below.
     */
    private fun putEventTimeInfo(extInfo: JSONObject, adInfo: AdInfo?, adNetworkKey: String?, eventType: EventType, errorInfo: EventErrorInfo? = null) {
        if (EventType.REWARDED != eventType && EventType.AD_CLICK != eventType && EventType.AD_LOAD_FAIL != eventType && adInfo != null) {
            val adInfoDetail = adInfo.adInfoDetailArray.filter { it.adNetworkKey == adNetworkKey }.singleOrNull()
            adInfoDetail?.let {
                val timeInfo = JSONObject()
                val timeInformation = JSONArray()
                if (EventType.ERROR == eventType) {
                    if (errorInfo?.errorType == dc.`ʏ͔ǌɑ`(-1367986492)) {
                        val readyError = ((getEventTime(eventType, it) - it.startReadyTime) / 1000.0)
                        val key = dc.`Əˑɓ_`(516189704)
                        timeInfo.put(key, readyError)
                        addTimeInformation(timeInformation, key, readyError)
                    }
                } else {
                    // Keys here and in the blocks below are chosen per event type. The else branch
                    // serves VIDEO_CLOSE, the remaining caller, whose event time is the current
                    // clock.
                    initTimeMap[it.appId]?.let { initTime ->
                        val key = when (eventType) {
                            EventType.AD_LOOKUP -> dc.`ǌƑˎˌ`(-161746194)
                            EventType.AD_READY -> dc.`_͎ɍɒ_`(-2049340291)
                            EventType.VIDEO_IMPRESSION -> dc.`_̓ȏƒǑ`(1860724889)
                            EventType.VIDEO_FINISH -> dc.`_͎ɍɒ_`(-2049340131)
                            else -> dc.`_͎ɍɒ_`(-2049340011)
                        }
                        val appInit = ((getEventTime(eventType, it) - initTime) / 1000.0)
                        timeInfo.put(key, appInit)
                        addTimeInformation(timeInformation, key, appInit)
                    }
                    requestGetInfoTimeMap[it.appId]?.let { getinfoTime ->
                        val key = when (eventType) {
                            EventType.AD_LOOKUP -> dc.`Ɏ̑ˎƓ`(-412329957)
                            EventType.AD_READY -> dc.`Ɏ̑ˎƓ`(-412329813)
                            EventType.VIDEO_IMPRESSION -> dc.`ǌƑˎˌ`(-161745770)
                            EventType.VIDEO_FINISH -> dc.`_̓ȏƒǑ`(1860725457)
                            else -> dc.`Ɏ̑ˎƓ`(-412328085)
                        }
                        val getinfoEvent = ((getEventTime(eventType, it) - getinfoTime) / 1000.0)
                        timeInfo.put(key, getinfoEvent)
                        addTimeInformation(timeInformation, key, getinfoEvent)
                    }
                    responseGetInfoTimeMap[it.appId]?.let { getinfoResponseTime ->
                        val key = when (eventType) {
                            EventType.AD_LOOKUP -> dc.`ʒʔ̔Ɠ`(-1399818526)
                            EventType.AD_READY -> dc.`ʏ͔ǌɑ`(-1368018308)
                            EventType.VIDEO_IMPRESSION -> dc.`Ɏ̑ˎƓ`(-412329349)
                            EventType.VIDEO_FINISH -> dc.`_̓ȏƒǑ`(1860726409)
                            else -> dc.`_̓ȏƒǑ`(1860726745)
                        }
                        val responseGetinfoEvent = ((getEventTime(eventType, it) - getinfoResponseTime) / 1000.0)
                        timeInfo.put(key, responseGetinfoEvent)
                        addTimeInformation(timeInformation, key, responseGetinfoEvent)
                    }
                    // Measured from the lookup stamp: a lookup at 10_000 ms and an impression at
                    // 13_500 ms give 3.5.
                    if (eventType == EventType.AD_READY || eventType == EventType.VIDEO_IMPRESSION || eventType == EventType.VIDEO_FINISH || eventType == EventType.VIDEO_CLOSE) {
                        val key = when (eventType) {
                            EventType.AD_READY -> dc.`ʏ͔ǌɑ`(-1368018644)
                            EventType.VIDEO_IMPRESSION -> dc.`_̓ȏƒǑ`(1860735641)
                            EventType.VIDEO_FINISH -> dc.`Əˑɓ_`(516201256)
                            else -> dc.`_̓ȏƒǑ`(1860735921)
                        }
                        // VIDEO_CLOSEの場合はインプレッション時に記録したlookup時刻を使用
                        val eventTime = getEventTime(eventType, it)
                        // A later AD_LOOKUP overwrites startLookupTime, so VIDEO_CLOSE uses the
                        // copy taken at impression and still measures from the lookup that led to
                        // this ad.
                        val fromTime = if (eventType == EventType.VIDEO_CLOSE) it.impressionAfterLookupTime else it.startLookupTime
                        val lookupEvent = ((eventTime - fromTime) / 1000.0)
                        timeInfo.put(key, lookupEvent)
                        addTimeInformation(timeInformation, key, lookupEvent)
                    }
                    loadTimeMap[it.appId]?.let { loadTime ->
                        val key = when (eventType) {
                            EventType.AD_LOOKUP -> dc.`Ɏ̑ˎƓ`(-412310565)
                            EventType.AD_READY -> dc.`Əˑɓ_`(516202376)
                            EventType.VIDEO_IMPRESSION -> dc.`ʏ͔ǌɑ`(-1368016980)
                            EventType.VIDEO_FINISH -> dc.`ʒʔ̔Ɠ`(-1399819422)
                            else -> dc.`Əˑɓ_`(516201952)
                        }
                        val loadEvent = ((getEventTime(eventType, it) - loadTime) / 1000.0)
                        timeInfo.put(key, loadEvent)
                        addTimeInformation(timeInformation, key, loadEvent)
                    }
                    // The render to impression duration is written only for banner kinds other
                    // than 12 and 14.
                    if (adInfo.bannerKind != 12 && adInfo.bannerKind != 14
                            && eventType == EventType.VIDEO_IMPRESSION) {
                        val renderImpression = ((getEventTime(eventType, it) - it.startRenderTime) / 1000.0)
                        val key = dc.`_̓ȏƒǑ`(1860736849)
                        timeInfo.put(key, renderImpression)
                        addTimeInformation(timeInformation, key, renderImpression)
                    }
                    // Each later video stage also measures from earlier stages: from ready for all
                    // three, from impression for finish and close, and from finish for close.
                    if (eventType == EventType.VIDEO_IMPRESSION || eventType == EventType.VIDEO_FINISH || eventType == EventType.VIDEO_CLOSE) {
                        val key = when (eventType) {
                            EventType.VIDEO_IMPRESSION -> dc.`_̓ȏƒǑ`(1860737305)
                            EventType.VIDEO_FINISH -> dc.`_͎ɍɒ_`(-2049344123)
                            else -> dc.`Ɏ̑ˎƓ`(-412311029)
                        }
                        val readyLen = ((getEventTime(eventType, it) - it.startReadyTime) / 1000.0)
                        timeInfo.put(key, readyLen)
                        addTimeInformation(timeInformation, key, readyLen)
                    }
                    if (eventType == EventType.VIDEO_FINISH || eventType == EventType.VIDEO_CLOSE) {
                        val key = when (eventType) {
                            EventType.VIDEO_FINISH -> dc.`Ɏ̑ˎƓ`(-412308229)
                            else -> dc.`Ɏ̑ˎƓ`(-412307541)
                        }
                        val impressLen = ((getEventTime(eventType, it) - it.startImpressionTime) / 1000.0)
                        timeInfo.put(key, impressLen)
                        addTimeInformation(timeInformation, key, impressLen)
                    }
                    if (eventType == EventType.VIDEO_CLOSE) {
                        val finishLen = ((getEventTime(eventType, it) - it.startFinishTime) / 1000.0)
                        val key = dc.`ʎɎǒˏ`(785950647)
                        timeInfo.put(key, finishLen)
                        addTimeInformation(timeInformation, key, finishLen)
                    }
                }

                // Both containers are written even when no duration went into them.
                extInfo.put(dc.`Ɏ̑ˎƓ`(-412335973), timeInfo)

                extInfo.put(dc.`ʒʔ̔Ɠ`(-1399811566), timeInformation)
            }
        }
    }

    /**
     * RENDER timing: offsets from each available app stamp, plus lookup to render and ready to
     * render, all measured to startRenderTime, which recordDetailEvent has just set.
     */
    private fun putTimeInfo(extInfo: JSONObject, adInfo: AdInfo, adNetworkKey: String?, eventType: EventType) {
        adInfo.adInfoDetailArray.filter { it.adNetworkKey == adNetworkKey }.singleOrNull()?.let {
            val timeInfo = JSONObject()
            val timeInformation = JSONArray()

            initTimeMap[it.appId]?.let { initTime ->
                val initRender = ((getEventTime(eventType, it) - initTime) / 1000.0)
                val key = dc.`ʏ͔ǌɑ`(-1368046004)
                timeInfo.put(key, initRender)
                addTimeInformation(timeInformation, key, initRender)
            }
            requestGetInfoTimeMap[it.appId]?.let { getinfoTime ->
                val getinfoRender = ((getEventTime(eventType, it) - getinfoTime) / 1000.0)
                val key = dc.`Ɏ̑ˎƓ`(-412331869)
                timeInfo.put(key, getinfoRender)
                addTimeInformation(timeInformation, key, getinfoRender)
            }
            responseGetInfoTimeMap[it.appId]?.let { getinfoResponseTime ->
                val responseGetinfoRender = ((getEventTime(eventType, it) - getinfoResponseTime) / 1000.0)
                val key = dc.`_͎ɍɒ_`(-2049343467)
                timeInfo.put(key, responseGetinfoRender)
                addTimeInformation(timeInformation, key, responseGetinfoRender)
            }
            loadTimeMap[it.appId]?.let { loadTime ->
                val loadRender = ((getEventTime(eventType, it) - loadTime) / 1000.0)
                val key = dc.`Əˑɓ_`(516190200)
                timeInfo.put(key, loadRender)
                addTimeInformation(timeInformation, key, loadRender)
            }
            val lookupRender = ((getEventTime(eventType, it) - it.startLookupTime) / 1000.0)
            val lookupRenderKey = dc.`ʒʔ̔Ɠ`(-1399815822)
            timeInfo.put(lookupRenderKey, lookupRender)
            addTimeInformation(timeInformation, lookupRenderKey, lookupRender)

            val readyToRender = ((getEventTime(eventType, it) - it.startReadyTime) / 1000.0)
            timeInfo.put("ready_to_render", readyToRender)
            addTimeInformation(timeInformation, "ready_to_render", readyToRender)

            extInfo.put("time_info", timeInfo)

            extInfo.put("time_information", timeInformation)
        }
    }

    /**
     * Each entry is an object with the key and a numeric value in seconds.
     */
    private fun addTimeInformation(timeInformation: JSONArray, key: String, value: Double) {
        val json = JSONObject()
        json.put(dc.`_͎ɍɒ_`(-2047376651), key)
        json.put("value", value)
        timeInformation.put(json)
    }

    /**
     * Stamps the current time on the first detail whose key matches, for lookup, ready,
     * impression, finish and render; the time methods measure from these stamps. adnetwork_key is
     * written for any non-null key, even when no detail matched.
     */
    private fun recordDetailEvent(extInfo: JSONObject, adInfo: AdInfo, adNetworkKey: String?, eventType: EventType) {
        if (adNetworkKey != null) {
            if (!GlossomAdsUtils.isEmptyCollection(adInfo.adInfoDetailArray)) {
                var adInfoDetail: AdInfoDetail? = null
                for (detail: AdInfoDetail in adInfo.adInfoDetailArray) {
                    if (adNetworkKey == detail.adNetworkKey) {
                        adInfoDetail = detail
                        break
                    }
                }

                adInfoDetail?.let { detail ->
                    extInfo.put(dc.`ʏ͔ǌɑ`(-1368377844), detail.userAdId)
                    when (eventType) {
                        EventType.AD_LOOKUP -> {
                            detail.startLookupTime = System.currentTimeMillis()
                            // Looks up the adapter create time with the same appId plus userAdId
                            // join that setAdnetworkAdapterCreateTime uses, and reports it in
                            // seconds.
                            adapterCreateTimeMap[detail.appId + detail.userAdId]?.let { createTime ->
                                extInfo.put("adapter_create_time", createTime / 1000L)
                            }
                        }
                        EventType.AD_READY -> detail.startReadyTime = System.currentTimeMillis()
                        EventType.VIDEO_IMPRESSION -> detail.startImpressionTime = System.currentTimeMillis()
                        EventType.VIDEO_FINISH -> detail.startFinishTime = System.currentTimeMillis()
                        EventType.RENDER -> detail.startRenderTime = System.currentTimeMillis()
                        else -> {
                        }
                    }
                }
            }
            extInfo.put("adnetwork_key", adNetworkKey)
        }
    }

    /**
     * Delegates to both trackers; the timing maps and lists kept here are left unchanged.
     */
    fun clearEventData() {
        eventTracker.clearEventData()
        failedEventTracker.clearEventData()
    }

    fun getMLatestMediator(): BaseMediatorCommon? = latestMediator

    /**
     * The thin send wrappers below fill the unused arguments of sendEvent with null or 0.
     */
    fun sendAdClick(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: Map<String, String>?, getInfo: GetInfo? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, null, 0, 0L, 0L, null, customParams, EventType.AD_CLICK)
    }

    fun sendAdFill(mediator: BaseMediatorCommon? = null, getInfo: GetInfo? = null) {
        sendEvent(mediator, getInfo, null, null, 0, 0L, 0L, null, null, EventType.AD_FILL)
    }

    fun sendAdLoad(mediator: BaseMediatorCommon? = null, getInfo: GetInfo? = null) {
        sendEvent(mediator, getInfo, null, null, 0, 0L, 0L, null, null, EventType.AD_LOAD)
    }

    fun sendAdLookup(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, getInfo: GetInfo? = null, lookupId: String? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, null, EventType.AD_LOOKUP)
    }

    /**
     * nofillFrom is reported as nofill_from in ext.
     */
    fun sendAdNoFill(mediator: BaseMediatorCommon? = null, nofillFrom: Long, getInfo: GetInfo? = null) {
        sendEvent(mediator, getInfo, null, null, 0, 0L, nofillFrom, null, null, EventType.AD_NOFILL)
    }

    fun sendAdReady(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, retryCount: Int, tryTime: Long, getInfo: GetInfo? = null, lookupId: String? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, retryCount, tryTime, 0L, null, null, EventType.AD_READY)
    }

    fun sendAdRender(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, getInfo: GetInfo? = null, creativeId: String? = null) {
        // The creative id becomes the initial information list, to which sendEvent appends the
        // shared entries.
        sendEvent(mediator, getInfo, adNetworkKey, null, 0, 0L, 0L, null, null, EventType.RENDER, null,
            createCreativeIdInfo(creativeId))
    }

    /**
     * Sends the new, old, added and deleted key lists as one INFO event through the mediator
     * overload of sendInfo, so the level check and memory info apply.
     */
    fun sendAdapterInformationEvent(mediator: BaseMediatorCommon?, new: List<String>, old: List<String>, added: List<String>, deleted: List<String>) {
        val informationArray = JSONArray()
        val keyField = dc.`_͎ɍɒ_`(-2047376651)
        val valueField = dc.`_͎ɍɒ_`(-2047042803)
        informationArray.put(JSONObject().put(keyField, dc.`ʏ͔ǌɑ`(-1368016396)).put(valueField, new))
        informationArray.put(JSONObject().put(keyField, "old_adnw_keys").put(valueField, old))
        informationArray.put(JSONObject().put(keyField, "create_adnw_keys").put(valueField, added))
        informationArray.put(JSONObject().put(keyField, "delete_adnw_keys").put(valueField, deleted))

        sendInfo(mediator, dc.`Ɏ̑ˎƓ`(-412307949), informationArray)
    }

    /**
     * Adfurikun内のadnetworkにクリティカルエラーが発生した場合に送信します
     *
     * @param appId adfurikunアプリID
     */
    fun sendAdnwCriticalError(appId: String?) {
        val valueField = dc.`_͎ɍɒ_`(-2047042803)
        val keyField = dc.`_͎ɍɒ_`(-2047376651)
        if (appId != null) {
            try {
                // Each saved state is expected as three parts joined by #: key, state and time.
                // Other shapes and the NOTHING state are skipped. A kept entry becomes a SEVERE
                // event whose message is the state plus "_error"; it is sent without a GetInfo, so
                // sendSevereError takes its stored-URL path.
                FileUtil.getAdnwStates(appId)?.forEach {
                    val datas = it.split("#")
                    if (datas.size == 3 && datas[1] != FileUtil.AdnwState.NOTHING.value) {
                        val adnwKey = datas[0]
                        val stateKeyword = datas[1] + "_error"
                        val timeStr = datas[2]

                        val sessionId = FileUtil.getSessionId(appId)
                        val errorInfo = JSONArray().apply {
                            put(JSONObject().put(keyField, "exception_session_id").put(valueField, sessionId))
                            put(JSONObject().put(keyField, "exception_time").put(valueField, timeStr))
                        }
                        sendSevereError(null, stateKeyword, null, appId, adnwKey, errorInfo)
                    }
                }
                // All saved states are removed afterwards, whether or not any were sent. If an
                // exception occurs first, the states stay in storage.
                FileUtil.removeAdnwState(appId)
            } catch (ignored: Exception) {
            }
        }
    }

    fun sendAppInit(mediator: BaseMediatorCommon? = null, getInfo: GetInfo? = null) {
        sendEvent(mediator, getInfo, null, null, 0, 0L, 0L, null, null, EventType.APP_INIT)
    }

    /**
     * Callback errors are ERROR events with error code 0 and the caller's message.
     */
    fun sendCallbackError(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, message: String, getInfo: GetInfo? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, null, 0, 0L, 0L,
            EventErrorInfo(dc.`Ɏ̑ˎƓ`(-412309213), 0, message), null, EventType.ERROR)
    }

    /**
     * Needs a crash URL, a date and crash info, all non-blank. The envelope has no app id, session
     * or ad type, and the event type is the literal CRASH. Errors are logged, not thrown.
     */
    fun sendCrashLog() {
        try {
            val crashLogEventUrl = AdfurikunCrashReportHandler.getCrashLogEventUrl()
            val crashDate = AdfurikunCrashReportHandler.getCrashDate()
            val crashInfo = AdfurikunCrashReportHandler.getCrashInfo()
            if (!crashLogEventUrl.isNullOrBlank() && !crashDate.isNullOrBlank() && !crashInfo.isNullOrBlank()) {
                val common = createCommonInfo(null, null, null, null, null, null, null)
                val information = JSONObject()
                information.put("crash_date", crashDate)
                information.put("crash_info", crashInfo)
                createEventInfo(common, "CRASH", information)
                if (common != null) {
                    eventTracker.sendEvent(crashLogEventUrl, common)
                }
            }
        } catch (e: Exception) {
            LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), e)
        }
    }

    /**
     * Uses the DEBUG config. No level check is made, and the result goes into ext under the result
     * key.
     */
    fun sendDebugLog(getInfo: GetInfo?, result: String) {
        val debugResultKey = dc.`ʏ͔ǌɑ`(-1369450916)
        getInfo?.let { getInfo ->
            getInfo.adInfo?.let {
                try {
                    val adInfoEvent = it.adInfoEventMap[EventType.DEBUG.key]
                    if (adInfoEvent != null) {
                        if (1 == adInfoEvent.isValid || getInfo.isForceSendEvent) {
                            val information = JSONObject()

                            val eventBannerKind = getInfo.adInfo?.bannerKind ?: getInfo.adType
                            val common = createCommonInfo(getInfo.appId, it.alternate, getInfo.sessionId, null, null, it.serverTime, eventBannerKind, adInfoEvent.type, getInfo.mUserAgent, getInfo.trackingIdInfo, enableNetworkMonitoring = getInfo.enableNetworkMonitoring)
                            information.put(debugResultKey, result)
                            createEventInfo(common, adInfoEvent.type, information, getInfo)
                            if (common != null) {
                                lastEvent = common
                                eventTracker.sendEvent(adInfoEvent.url, common, getInfo.appId, it.eventBodyCompression)

                                AdfurikunEventNotification.notify(getInfo.appId, adInfoEvent.type, common.toString())
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), "")
                }
            }
        }
    }

    /**
     * Stores getInfo so that later log and retry sends have a destination, then calls
     * eventTracker.sendDiscardedEvent. latestMediator is left as it is and still takes priority.
     */
    fun sendDiscardedEvent(getInfo: GetInfo) {
        // 破棄されたイベント送信用の情報としてGetInfoを保持
        latestGetInfo = getInfo
        eventTracker.sendDiscardedEvent()
    }

    /**
     * Copies and clears the queue before sending, so each failure is sent at most once. Each one
     * becomes its own getinfo_fail INFO event with the fail time in seconds, the code and the
     * message. With a null getInfo the failures are dropped, because sendInfo returns at once.
     */
    @Synchronized
    fun sendGetInfoFailInfo(getInfo: GetInfo?) {
        try {
            if (getInfoFailInfoList.isNotEmpty()) {
                val tmpFailInfoList: MutableList<GetInfo.FailInfo> = ArrayList()
                tmpFailInfoList.addAll(getInfoFailInfoList)
                getInfoFailInfoList.clear()
                for (failInfo in tmpFailInfoList) {
                    val information = JSONArray()
                    information.put(JSONObject().put("key", "fail_time").put("value", failInfo.failTime.toString()))
                    information.put(JSONObject().put("key", "code").put("value", failInfo.code.toString()))
                    information.put(JSONObject().put("key", "message").put("value", failInfo.message))
                    sendInfo(getInfo, "getinfo_fail", information)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Sends the capture timing and activity names as an INFO ui_hierarchy event, using only the
     * mediator's GetInfo. Missing ids are written as empty strings, and no level check is made.
     */
    fun sendInfoUiHierarchy(mediator: BaseMediatorCommon?, adNetworkKey: String?, userAdId: String?, lookupId: String?, captureTiming: String, currentActivity: String, beforeActivity: String) {
        val valueField = dc.`_͎ɍɒ_`(-2047042803)
        val keyField = dc.`_͎ɍɒ_`(-2047376651)
        setLatestSendEventInfo(mediator, null)
        val getInfo = mediator?.mGetInfo
        getInfo?.let {
            it.adInfo?.let {
                try {
                    val adInfoEvent = it.adInfoEventMap[EventType.INFO.key]
                    if (adInfoEvent != null) {
                        if (1 == adInfoEvent.isValid || getInfo.isForceSendEvent) {
                            val information = JSONObject()
                            information.put("information_type", "ui_hierarchy")
                            information.put("adnetwork_key", adNetworkKey ?: "")
                            information.put("user_ad_id", userAdId ?: "")

                            val informationArray = JSONArray()
                            informationArray.put(JSONObject().put(keyField, "capture_timing").put(valueField, captureTiming))
                            informationArray.put(JSONObject().put(keyField, "current_activity").put(valueField, currentActivity))
                            informationArray.put(JSONObject().put(keyField, "before_activity").put(valueField, beforeActivity))

                            addMemoryInfo(informationArray)
                            information.put("information", informationArray)

                            val eventBannerKind = getInfo.adInfo?.bannerKind ?: getInfo.adType
                            val common = createCommonInfo(getInfo.appId, it.alternate, getInfo.sessionId, null, lookupId, it.serverTime, eventBannerKind, adInfoEvent.type, getInfo.mUserAgent, getInfo.trackingIdInfo, enableNetworkMonitoring = getInfo.enableNetworkMonitoring)
                            val initTime = initTimeMap[getInfo.appId]
                            if (initTime != null) {
                                information.put("adf_instance_create_time", initTime / 1000L)
                            }
                            createEventInfo(common, adInfoEvent.type, information, getInfo)
                            if (common != null) {
                                lastEvent = common
                                eventTracker.sendEvent(adInfoEvent.url, common.toString(), getInfo.appId, it.eventBodyCompression)

                                AdfurikunEventNotification.notify(getInfo.appId, adInfoEvent.type, common.toString())
                            }
                        }
                    }
                } catch (ignored: Exception) {
                    LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), "")
                }
            }
        }
    }

    fun sendIsPreparedError(mediator: BaseMediatorCommon?) {
        sendEvent(mediator, null, null, null, 0, 0L, 0L,
            EventErrorInfo(dc.`_̓ȏƒǑ`(1860738937)), null, EventType.ERROR)
    }

    /**
     * For each app id: skips ids whose stored launch flag is false (an unknown flag still sends),
     * uses the stored URL or the default one, and sends a LAUNCH event with the user id, or the
     * tracking id when the user id is blank. No GetInfo is used, so the envelope has no session or
     * ad type.
     */
    fun sendLaunchedEvent(appIds: List<String>, userId: String?) {
        appIds.forEach {
            if (false == FileUtil.isLaunchEventValid(it)) {
                return@forEach
            }
            val eventType = EventType.LAUNCH
            var url = FileUtil.getLaunchEventUrl(it)
            if (url.isBlank()) {
                url = ApiAccessUtil.getLaunchEventUrl()
            }
            if (url.isNotBlank()) {
                val information = JSONObject()
                val informationArray = JSONArray()
                informationArray.put(JSONObject()
                        .put("key", dc.`ǌƑˎˌ`(-159447994))
                        .put(dc.`_͎ɍɒ_`(-2047042803), if (!userId.isNullOrBlank()) userId else FileUtil.getAdfTrackingId()))
                information.put(dc.`ʎɎǒˏ`(785949295), informationArray)

                val common = createCommonInfo(it, null, null, null, null, null, null, eventType.key, null, null)
                createEventInfo(common, eventType.key, information, null)
                if (common != null) {
                    lastEvent = common

                    eventTracker.sendEvent(url, common, it)

                    AdfurikunEventNotification.notify(it, eventType.key, common.toString())
                }
            }
        }
    }

    fun sendLoadError(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, errorInfo: EventErrorInfo?, getInfo: GetInfo? = null, lookupId: String? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, errorInfo, null, EventType.AD_LOAD_FAIL)
    }

    fun sendNoContents(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, getInfo: GetInfo? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, null, 0, 0L, 0L,
            EventErrorInfo(dc.`Ɏ̑ˎƓ`(-412308877)), null, EventType.ERROR)
    }

    /**
     * 再生点イベント送信
     */
    fun sendPlayedPointInfo(appId: String, url: String, body: String, eventBodyCompression: Int) {
        // The body is sent as given, but it is first parsed into lastEvent. A body that is not a
        // JSON object throws, the exception is swallowed, and nothing is sent.
        try {
            if (!body.isBlank() && !url.isBlank()) {
                lastEvent = JSONObject(body)
                eventTracker.sendEvent(url, body, appId, eventBodyCompression)
                AdfurikunEventNotification.notify(appId, EventType.INFO.key, body)
            }
        } catch (ignored: Exception) {
        }
    }

    fun sendPurposeConsentEvent(movieMediator: BaseMediatorCommon) {
        // 二重送信防止
        if (purposeConsentSent || AdfurikunSdk.getCurrentActivity() == null) {
            return
        }

        val informationArray = JSONArray()
        val umpAllowListStr = AdfurikunMovieOptions.getUMPAllowListStr()
        val umpDenyListStr = AdfurikunMovieOptions.getUMPDenyListStr()
        val keyField = dc.`_͎ɍɒ_`(-2047376651)
        val valueField = dc.`_͎ɍɒ_`(-2047042803)
        informationArray.put(JSONObject().put(keyField, dc.`Ɏ̑ˎƓ`(-412306021)).put(valueField, umpAllowListStr))
        informationArray.put(JSONObject().put(keyField, dc.`ǌƑˎˌ`(-161802218)).put(valueField, umpDenyListStr))

        sendInfo(movieMediator, dc.`ʏ͔ǌɑ`(-1368022036), informationArray)

        // The flag is set after sendInfo returns, whether or not that event passed its own checks,
        // so only the first call made while an activity exists tries to send.
        purposeConsentSent = true
    }

    /**
     * Finds a GetInfo from the movie with this unique id, then latestMediator, then latestGetInfo,
     * and returns when none exists. It sends only when the INFO config is valid, retry reporting
     * is on in adInfoConfig and the level allows it, or when forced. The reason is timeout or the
     * prefix followed by the response code.
     */
    fun sendRetryInfo(uniqueId: String?, url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean) {
        val keyField = dc.`_͎ɍɒ_`(-2047376651)
        val httpPrefix = dc.`ʒʔ̔Ɠ`(-1399822846)
        try {
            val movie: AdfurikunMovie? = uniqueId?.let { AdfurikunSdk.mMovieMap[it] }
            val info = movie?.mMediator?.mGetInfo
                ?: latestMediator?.mGetInfo
                ?: latestGetInfo
                ?: return

            val adInfo = info.adInfo ?: return
            val adInfoEvent = adInfo.adInfoEventMap[EventType.INFO.key]
                ?: return

            val informationType = dc.`ʎɎǒˏ`(785956031)
            if ((1 == adInfoEvent.isValid
                    && 1 == adInfo.adInfoConfig.sendRetryInfo
                    && Util.isSendEventLevel(informationType, adInfo.eventLevel))
                || info.isForceSendEvent) {
                val information = JSONObject()

                information.put("information_type", informationType)

                val informationJsonArray = JSONArray()
                informationJsonArray.put(JSONObject().put(keyField, "url").put("value", url
                    ?: ""))
                informationJsonArray.put(JSONObject().put(keyField, "retry_times")
                    .put("value", retryCount.toString()))
                informationJsonArray.put(JSONObject().put(keyField, "reason")
                    .put("value", if (isTimeout) "timeout" else httpPrefix + responseCode))

                information.put("information", informationJsonArray)

                val eventBannerKind = info.adInfo?.bannerKind ?: info.adType
                val common = createCommonInfo(info.appId, adInfo.alternate, info.sessionId,
                    null, null, adInfo.serverTime, eventBannerKind, adInfoEvent.type,
                    info.mUserAgent, info.trackingIdInfo, enableNetworkMonitoring = info.enableNetworkMonitoring)
                val initTime = initTimeMap[info.appId]
                if (initTime != null) {
                    information.put("adf_instance_create_time", initTime / 1000L)
                }

                createEventInfo(common, adInfoEvent.type, information, info)
                if (common != null) {
                    eventTracker.sendEvent(adInfoEvent.url, common.toString(), info.appId, adInfo.eventBodyCompression)

                    AdfurikunEventNotification.notify(info.appId, adInfoEvent.type, common.toString())
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns whether sendEvent handed the event to the tracker.
     */
    fun sendRewarded(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: Map<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, isRewarded: Boolean): Boolean {
        return sendEvent(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams, EventType.REWARDED, isRewarded)
    }

    /**
     * When neither the mediator nor getInfo has adInfo, builds the SEVERE event directly. An unset
     * or true stored flag allows it, the URL comes from storage or the default, and a null appId
     * falls back to a fixed value for these lookups. Otherwise the event goes through sendEvent.
     */
    fun sendSevereError(mediator: BaseMediatorCommon? = null, message: String? = null, getInfo: GetInfo? = null, appId: String? = null, adnwKey: String? = null, infoArray: JSONArray? = null) {
        val eventType = EventType.SEVERE
        val errorInfo = EventErrorInfo(message = message)

        if (mediator?.mGetInfo?.adInfo == null && getInfo?.adInfo == null) {
            // getinfo情報が無い場合は保存済みの送信先へ直接送信
            val severeAppId = appId ?: dc.`_͎ɍɒ_`(-2049349659)
            if (false != FileUtil.isSevereEventValid(severeAppId)) {
                val severeEventUrl = FileUtil.getSevereEventUrl(severeAppId)
                val url = if (severeEventUrl.isBlank()) ApiAccessUtil.getSevereEventUrl() else severeEventUrl
                if (url.isNotBlank()) {
                    val common = createCommonInfo(appId, null, null, null, null, null, null, eventType.key, null, null)
                    val information = JSONObject()
                    if (adnwKey != null) {
                        information.put(dc.`_͎ɍɒ_`(-2049085995), adnwKey)
                    }
                    if (infoArray != null) {
                        // A caller's infoArray gets memory info appended in place; otherwise a new
                        // array holds only memory info.
                        addMemoryInfo(infoArray)
                        information.put("information", infoArray)
                    } else {
                        val memoryInfoArray = JSONArray()
                        addMemoryInfo(memoryInfoArray)
                        information.put("information", memoryInfoArray)
                    }

                    information.put(dc.`ʏ͔ǌɑ`(-1369905284), errorInfo.errorCode)
                    information.put(dc.`Ɏ̑ˎƓ`(-415108965), errorInfo.convertErrorMessage())

                    val createTime = initTimeMap[severeAppId]?.let { it / 1000L }
                    if (createTime != null) {
                        information.put(dc.`ʎɎǒˏ`(785924847), createTime)
                    }

                    createEventInfo(common, eventType.key, information)
                    if (common != null) {
                        lastEvent = common

                        eventTracker.sendEvent(url, common, severeAppId)

                        AdfurikunEventNotification.notify(severeAppId, eventType.key, common.toString())
                    }
                }
            }
            return
        }
        sendEvent(mediator, getInfo, null, null, 0, 0L, 0L, errorInfo, null, eventType)
    }

    fun sendSuspendAdNetworkError(mediator: BaseMediatorCommon?, infoArray: JSONArray, adNetworkKey: String?) {
        sendEvent(mediator, null, adNetworkKey, null, 0, 0L, 0L,
            EventErrorInfo(dc.`ʒʔ̔Ɠ`(-1399823054)), null, EventType.ERROR, infoArray = infoArray)
    }

    fun sendVideoClose(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: Map<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, isRewarded: Boolean? = null, creativeId: String? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams, EventType.VIDEO_CLOSE,
            isRewarded, createCreativeIdInfo(creativeId))
    }

    fun sendVideoError(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, errorInfo: EventErrorInfo?, getInfo: GetInfo? = null, lookupId: String? = null, creativeId: String? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, errorInfo, null, EventType.ERROR, null,
            createCreativeIdInfo(creativeId))
    }

    fun sendVideoFinish(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: Map<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, creativeId: String? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams, EventType.VIDEO_FINISH,
            null, createCreativeIdInfo(creativeId))
    }

    fun sendVideoImpression(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: Map<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, creativeId: String? = null) {
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams,
            EventType.VIDEO_IMPRESSION, null, createCreativeIdInfo(creativeId))
    }

    /**
     * Keyed by appId and userAdId joined directly: "A" and "12" give "A12". A later call
     * overwrites the time.
     */
    fun setAdnetworkAdapterCreateTime(appId: String?, userAdId: String?) {
        if (appId != null && userAdId != null) {
            adapterCreateTimeMap[(appId + userAdId)] = System.currentTimeMillis()
        }
    }

    /**
     * Records the time as whole seconds in an Int, and the message, or when it is blank the
     * exception message or an empty string, cut to 2048 UTF-8 bytes. Exceptions are swallowed, so
     * nothing is queued when one occurs.
     */
    @Synchronized
    fun setGetInfoFailInfo(code: Int, message: String?, exception: Exception?) {
        try {
            val time = (System.currentTimeMillis() / 1000).toInt()
            val failMessage: String = if (message.isNullOrBlank()) exception?.message ?: "" else message
            val cutMessage = Util.cutMaxStringFromBytesSize(failMessage, Charset.forName("UTF-8"), 2048)
            getInfoFailInfoList.add(GetInfo.FailInfo(time, code, cutMessage))
        } catch (ex: Exception) {
        }
    }

    /**
     * Each timing setter overwrites the stamp for its app; a null app id is ignored.
     */
    fun setInitTime(appId: String?) {
        appId?.let {
            initTimeMap[it] = System.currentTimeMillis()
        }
    }

    /**
     * Overwrites both fields, so a null argument clears the value stored earlier.
     */
    fun setLatestSendEventInfo(mediator: BaseMediatorCommon?, getInfo: GetInfo?) {
        latestMediator = mediator
        latestGetInfo = getInfo
    }

    fun setLifecycleState(appId: String?, state: String?) {
        if (appId != null && state != null) {
            lifecycleStateMap[appId] = state
        }
    }

    fun setLoadTime(appId: String?) {
        appId?.let {
            loadTimeMap[it] = System.currentTimeMillis()
        }
    }

    /**
     * Records the pause both in the list and as the base for the next resume.
     */
    fun setPauseTime() {
        System.currentTimeMillis().run {
            pauseTimes.add(this)
            pauseTime = this
        }
    }

    fun setRequestGetinfoTime(appId: String?) {
        appId?.let {
            requestGetInfoTimeMap[it] = System.currentTimeMillis()
        }
    }

    fun setResponseGetinfoTime(appId: String?) {
        appId?.let {
            responseGetInfoTimeMap[it] = System.currentTimeMillis()
        }
    }

    /**
     * Ignored until the first pause. Each resume adds its time and the whole seconds since the
     * last pause.
     */
    fun setResumeTime() {
        pauseTime?.also {
            val resume = System.currentTimeMillis()
            resumeTimes.add(resume)
            foregroundDurations.add((resume - it) / 1000L)
        }
    }

    /**
     * Sends a SEVERE event through the stored-URL path, since no mediator or GetInfo is passed,
     * and returns false for an invalid id.
     */
    fun validateAppIdAndSendIfSevere(appId: String?): Boolean {
        if (!AdfurikunSdk.validateAppId(appId)) {
            sendSevereError(message = dc.`ʏ͔ǌɑ`(-1368290668))
            return false
        }
        return true
    }
}
