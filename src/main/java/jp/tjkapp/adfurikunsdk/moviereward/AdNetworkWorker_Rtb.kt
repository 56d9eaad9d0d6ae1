/*
 * Serves one real-time-bid video ad slot, with an optional end card and opt-out image. initWorker
 * reads the content id, played-event interval and any inline content from the bundle and sets up a
 * download manager. prepareAd then uses that inline content, or posts a request for it with at
 * most one retry. collectContentUrls feeds each media URL through downloadNextContent and the
 * download listener, which share downloadIndex; after the last URL the worker reports prepare
 * success or a typed load failure. play hands the worker to a full-screen activity, and the public
 * callbacks fire beacons, tracking URLs and info events.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.xshield.dc

import java.io.File

import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBAd
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbContent
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbErrorType
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbTrackingEventType
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon.AdfurikunRTBBeaconTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking.AdfurikunRTBTrackingTracker

import org.json.JSONArray
import org.json.JSONObject

/**
 * adNetworkKey is what getAdNetworkKey returns, and it tags every load error and info event this
 * worker sends.
 */
class AdNetworkWorker_Rtb(private val adNetworkKey: String): AdNetworkWorker() {

    companion object {
        /** contents cache directory name */
        const val CONTENT_DIR = "rtb"

        /** default timeout for obtaining contents information. */
        const val DEFAULT_CONNECTION_TIMEOUT_MS = 5000
        /**
         * Read timeout in ms; requestContentInfo passes it to the content-info loader together
         * with the connection timeout.
         */
        const val DEFAULT_READ_TIMEOUT_MS = 5000

        /**
         * Bundle key whose string value initWorker parses into rtbContent, so a prepare can skip
         * the network request.
         */
        const val KEY_CONTENT = "content"
        const val KEY_CONTENT_ID = "content_id"
        /**
         * Bundle key read in initWorker; a missing or non-numeric value leaves playedEventInterval
         * at 0.
         */
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
    }

    /** index of content currently downloading. */
    private var downloadIndex: Int = 0

    /**
     * Parsed from the bundle in initWorker, and 0 when the bundle holds no parsable number.
     */
    var playedEventInterval: Int = 0

    /**
     * Parsed ad content holding the video, optional end card, optional opt-out, beacons, tracking
     * lists and expiry. It is set in initWorker from the bundle or in the load listener from the
     * server response, and cleared in destroy.
     */
    internal var rtbContent: RtbContent? = null

    /**
     * A blank id makes prepareAd fail with INVALID_CONTENT_ID. The id is also stored as played,
     * built into the request URL and sent in beacons and hash input.
     */
    var contentId: String = ""

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Rtb"
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        // Reads the bundle under the same key that initWorker later uses for contentId.
        return AdNetworkSetting.isAdNetworkParamsValid(bundle?.getString(dc.`Əˑɓ_`(516575920)))
    }

    override val isSdkInitialized: Boolean
        get() = mIsSdkInitialized

    override fun isPrepared(): Boolean {
        val video = rtbContent?.video
        val endCard = rtbContent?.endCard
        // A missing end card never blocks readiness, but an invalid one does. Readiness also needs
        // a valid video, unexpired content and no load in progress.
        val isPrepared = video != null && video.isValid() && (endCard == null || endCard.isValid()) && !isContentExpired() && !mIsLoading
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), name + dc.`ʒʔ̔Ɠ`(-1399474686) + isPrepared)
        return isPrepared
    }

    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), name + dc.`ʎɎǒˏ`(786240175))
        // The state stays INITIALIZING until the download manager and both trackers are set up,
        // then switches to NOTHING.
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        contentId = mBundle?.getString(dc.`Əˑɓ_`(516575920)) ?: ""
        try {
            playedEventInterval = mBundle?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) {

        }
        // bundleにcontent情報があればこの時点で生成.
        try {
            // A parse failure is swallowed, so rtbContent stays null on a first init and prepareAd
            // falls back to requesting the content.
            rtbContent = RtbContent.getRtbContent(mBundle?.getString(KEY_CONTENT))
        } catch (e: Exception) {

        }

        //-- RTBコンテンツ（画像など）ダウンロード関連の処理 --//
        downloadManager = AdfurikunAdDownloadManager(CONTENT_DIR, true).apply {
            // Free-space and max-cache limits come from the mediator's ad info config; both are
            // passed as null when any link in that chain is missing.
            val adInfoConfig = getBaseMediatorCommon()?.mGetInfo?.adInfo?.adInfoConfig
            init(getDownloadListener, adInfoConfig?.inhouseAdEnoughFreeSpace, adInfoConfig?.inhouseAdMaxCacheCount)
        }

        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
        AdfurikunRTBBeaconTracker.init()
        AdfurikunRTBTrackingTracker.init()

        // Set last, so isSdkInitialized turns true only after the download manager and trackers
        // exist.
        mIsSdkInitialized = true
    }

    override fun prepareAd() {
        super.prepareAd()

        // Checked first so that no request or download starts without an id.
        if (contentId.isBlank()) {
            notifyLoadFail(AdNetworkError(
                    adNetworkKey,
                    RtbErrorType.INVALID_CONTENT_ID.code
            ))
            LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), name + dc.`ʎɎǒˏ`(786056255))
            return
        }

        // A content id already recorded by startPlaying is refused here before any download
        // starts.
        if (FileUtil.isRTBAdPlayedContentId(getAppId(), contentId)) {
            notifyLoadFail(AdNetworkError(
                    adNetworkKey,
                    RtbErrorType.ALREADY_PLAYED_CONTENT_ID.code
            ))
            LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), name + dc.`ǌƑˎˌ`(-161881362))
            return
        }

        // Inline content goes straight to downloads. Otherwise retryCount is reset to 0, so this
        // prepare gets exactly one retry of the content request.
        if (rtbContent != null) {
            collectContentUrls()
        } else {
            retryCount = 0
            requestContentInfo()
        }
    }

    /**
     * Beyond super.play(), nothing happens when there is no current activity, so mIsPlaying stays
     * unchanged.
     */
    override fun play() {
        super.play()
        val activity: Activity? = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            mIsPlaying = true
            setPlayingContentId(null)
            setPlayingContentId(contentId)
            // Stored in a static field of the activity class before the activity starts, so the
            // new screen can reach this worker's callbacks.
            AdfurikunRTBAd.sAdNetworkWorker = this
            activity.startActivity(Intent(activity, AdfurikunRTBAd::class.java))
        }
    }

    /**
     * Download queue in this order: video media URL, then the end-card resource when its type
     * matches a fixed value, then the opt-out image when both its link and image URLs are
     * non-blank. collectContentUrls rebuilds it and downloadIndex walks it.
     */
    val contentUrls = ArrayList<String>()

    /**
     * Synchronized because it is entered both recursively on a cache hit and from the download
     * listener after each finish. Example with three URLs where only the first is cached: the
     * index goes 0 to 1, the download of URL 1 starts, and the listener later advances to 2 and
     * calls back here.
     */
    @Synchronized
    private fun downloadNextContent() {
        if (contentUrls.size > downloadIndex) {
            val contentUrl = contentUrls[downloadIndex]
            val contentFile = downloadManager?.setupValidAdCacheDownloadedFile(contentUrl)
            contentFile?.let {
                setDownloadedFilePaths(contentUrl, it)
                sendImageRewardDownloadCache(contentUrl, it)
                downloadIndex += 1
                downloadNextContent()
            } ?: run {
                // Only one download runs at a time; onDownloadFinish increments downloadIndex and
                // calls back here to continue the walk.
                downloadManager?.startDownload(contentUrls[downloadIndex])
            }
        } else {
            // Every URL has been handled, so the index resets and validity alone decides the
            // result. A failed download only advanced the index and left its path unset.
            downloadIndex = 0
            if (rtbContent?.video != null && rtbContent?.video?.isValid() == true) {
                // videoは必須. endcardは設定されていなくても問題ない
                if (rtbContent?.endCard == null) {
                    // endcardが無いなら即success報告
                    sendTracking(RtbTrackingEventType.LOADED)
                    notifyPrepareSuccess()
                    return
                } else if (rtbContent?.endCard?.isValid() == true) {
                    // endcardが有効ならsuccess報告
                    sendTracking(RtbTrackingEventType.LOADED)
                    notifyPrepareSuccess()
                    return
                }
            }
            // videoが無効ならvideo取得失敗、それ以外はendcard取得失敗
            val errorType = if (rtbContent?.video?.isValid() != true) {
                RtbErrorType.VIDEO_ACQUISITION_FAILURE.code
            } else {
                RtbErrorType.END_CARD_ACQUISITION_FAILURE.code
            }
            notifyLoadFail(
                    AdNetworkError(adNetworkKey, errorType)
            )
        }
    }

    /**
     * Rebuilds contentUrls from rtbContent and restarts the walk from index 0. When
     * downloadManager is null, as after destroy, nothing downloads and no result is reported.
     */
    private fun collectContentUrls() {
        contentUrls.clear()

        rtbContent?.video?.media?.url?.let {
            if (it.isNotBlank()) {
                contentUrls.add(it)
            }
        }
        // Only an end card whose resourceType equals this fixed value has its resource downloaded;
        // other types add no URL.
        if (rtbContent?.endCard?.resourceType == dc.`ʎɎǒˏ`(786815047)) {
            rtbContent?.endCard?.resource?.let {
                if (it.isNotBlank()) {
                    contentUrls.add(it)
                }
            }
        }
        rtbContent?.optOut?.let {
            if (!it.url.isNullOrBlank() && !it.imgUrl.isNullOrBlank()) {
                // imgUrl was just checked as non-blank, so the empty fallback is never taken.
                contentUrls.add(it.imgUrl ?: "")
            }
        }

        downloadManager?.let { manager ->
            // 初期化
            downloadIndex = 0
            // Entries from an earlier prepare are dropped before the new walk starts.
            manager.prepareAdList?.clear()

            // ローカルファイルのパスをクリア
            clearDownloadedFilePaths()

            // ダウンロード開始
            downloadNextContent()
        }
    }

    /** 各コンテンツキャッシュの参照用ファイルパスを保持します。 */
    private fun setDownloadedFilePaths(contentUrl: String, contentFile: File?) {
        // Every downloaded file is passed with its URL to all three parts.
        rtbContent?.video?.setDlVideoPath(contentFile, contentUrl)
        rtbContent?.endCard?.setDlImagePath(contentFile, contentUrl)
        rtbContent?.optOut?.setDlImagePath(contentFile, contentUrl)
    }

    /**
     * Clears the cached-file references on all three parts. It runs before each new download walk,
     * after a playback failure and on close.
     */
    private fun clearDownloadedFilePaths() {
        rtbContent?.video?.setDlVideoPath(null)
        rtbContent?.endCard?.setDlImagePath(null, "")
        rtbContent?.optOut?.setDlImagePath(null)
    }

    //-- beaconリクエストに関する処理 --//
    private fun sendBeacon(url: String) {
        // Sends nothing when content is null. Otherwise it builds one JSON body of app, user,
        // session, device and time fields and hands it with the URL to the beacon tracker.
        if (rtbContent != null) {
            val json = JSONObject().apply {
                // beaconのパラメータ.
                put(dc.`ʎɎǒˏ`(786584351), getChkappid().let { if (it.isBlank()) getAppId() else it })
                put(dc.`Əˑɓ_`(516324176), getChkappid())
                put(dc.`ʒʔ̔Ɠ`(-1399679766), getAppId())
                put(dc.`_͎ɍɒ_`(-2049085995), getAdNetworkKey())

                put("user_ad_id", mUserAdId)

                // Custom params go out as an array of key/value objects, and the field is left out
                // when there are none.
                val params = customParams
                if (params != null && params.isNotEmpty()) {
                    val jsonArray = JSONArray()
                    params.forEach {
                        jsonArray.put(JSONObject().apply {
                            put(dc.`_͎ɍɒ_`(-2047376651), it.key)
                            put(dc.`_͎ɍɒ_`(-2047042803), it.value)
                        })
                    }

                    put(dc.`ʒʔ̔Ɠ`(-1399142862), jsonArray)
                }

                val currentTimeMs = System.currentTimeMillis()

                // Seconds and milliseconds come from one clock reading: 1234567 ms is sent as 1234
                // s and as 1234567 ms.
                put(dc.`ǌƑˎˌ`(-161879210), currentTimeMs / 1000)
                put("sdk_time_ms", currentTimeMs)

                val infoId = getBaseMediatorCommon()?.mGetInfo?.adInfo?.infoId ?: ""
                put(dc.`_͎ɍɒ_`(-2049098867), infoId)
                val sessionId = getBaseMediatorCommon()?.mGetInfo?.sessionId ?: ""
                put(dc.`Əˑɓ_`(516324808), sessionId)
                val loadId = getBaseMediatorCommon()?.mGetInfo?.loadId ?: ""
                put(dc.`ʎɎǒˏ`(786059063), loadId)

                // Hash input is the current time in ms, then contentId, then a fixed suffix. The
                // same currentTimeMs is sent in the two time fields, so hash and times agree.
                val txt = currentTimeMs.toString() + contentId + dc.`_͎ɍɒ_`(-2049208051)
                val sha256IDAndroid = GlossomAdsUtils.convertToSHA256(txt)
                put(dc.`_̓ȏƒǑ`(1859308945), sha256IDAndroid)

                put(dc.`ʏ͔ǌɑ`(-1367911300), dc.`Əˑɓ_`(519934696))
                put(dc.`Əˑɓ_`(516575920), contentId)

                val advertisingId = AdfurikunSdk.getAdvertisingIdByLimitAdTracking()
                put(dc.`Ɏ̑ˎƓ`(-414268773), advertisingId)
                val deviceInfo = AdfurikunSdk.getDeviceInfo()
                put(dc.`ǌƑˎˌ`(-161878090), deviceInfo?.country)

                // The same 1 or 0 limit-ad-tracking flag is written here and under the next key.
                put(dc.`Ɏ̑ˎƓ`(-414646645), if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
                put(dc.`ǌƑˎˌ`(-159528642), if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
                val deviceId = getDeviceId()
                put(dc.`Ɏ̑ˎƓ`(-414647061), deviceId)

                val countryCode = Util.getCurrentCountryCode()
                put(dc.`_̓ȏƒǑ`(1858325297), countryCode)
                val adnwTrkCd = FileUtil.getAdfTrackingId()
                put(dc.`Ɏ̑ˎƓ`(-412204389), adnwTrkCd)
            }

            // The body is serialized once and sent with the app id; the tracker handles delivery.
            AdfurikunRTBBeaconTracker.sendEvent(url, getAppId(), json.toString())
        }
    }

    /**
     * Runs when playback starts. It reports the start, fires the impression beacon when non-blank,
     * records contentId as played, then fires START tracking.
     */
    fun startPlaying() {
        notifyStartPlaying()

        // コンテンツ再生時に実行するべきAPICallを実行. エラー報告は行わない
        rtbContent?.beaconImpression?.let {
            if (it.isNotBlank()) {
                sendBeacon(it)
            }
        }
        // Recording at start rather than at finish means an interrupted play still makes prepareAd
        // refuse this content id.
        FileUtil.saveRTBAdPlayedContentId(getAppId(), contentId)

        sendTracking(RtbTrackingEventType.START)
    }

    /**
     * Reports the failure with the fixed value 200 and INTERNAL_ERROR type, then clears cached
     * paths so a later prepare must record them again.
     */
    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyAdFailed(errorCode, errorMessage, 200, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)

        clearDownloadedFilePaths()
    }

    /**
     * Reports the finish and fires the finish beacon when non-blank.
     */
    fun finishPlaying() {
        notifyFinishPlaying()

        rtbContent?.beaconFinish?.let {
            if (it.isNotBlank()) {
                sendBeacon(it)
            }
        }

        // Each event type is found in only one tracking map, so COMPLETE sends video URLs and
        // CREATIVE_VIEW sends end-card URLs.
        sendTracking(RtbTrackingEventType.COMPLETE)
        sendTracking(RtbTrackingEventType.CREATIVE_VIEW)
    }

    /**
     * finishResult runs before the paths are cleared. CLOSE_LINEAR still sends afterwards, because
     * the tracking lists live on rtbContent, which is kept until destroy.
     */
    fun adClose() {
        notifyAdClose()

        finishResult()

        // ローカルに保持しているファイルパスをクリア
        clearDownloadedFilePaths()

        sendTracking(RtbTrackingEventType.CLOSE_LINEAR)
    }

    /**
     * Drops both listeners, so the lazy getters would build new ones, and clears the content and
     * URL queue. downloadManager stays null, so a later collectContentUrls downloads nothing.
     */
    override fun destroy() {
        super.destroy()

        downloadIndex = 0

        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null
        loadFinishListener = null

        rtbContent = null
        contentUrls.clear()
    }


    //-- インフォメーションをサーバに送信する --//
    private fun sendInformation(informationArray: JSONArray) {
        // Nothing is sent when there is no mediator.
        getBaseMediatorCommon()?.let {
            AdfurikunEventTracker.sendInfo(it, dc.`ʏ͔ǌɑ`(-1368387836), informationArray, adNetworkKey)
        }
    }

    /**
     * Reports a cache hit with a status entry, the URL, and a cache-file entry when the path
     * converts to one.
     */
    fun sendImageRewardDownloadCache(contentsUrl: String, contentFilePath: File?) {
        val jsonArray = JSONArray()
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916))
                    put(dc.`_͎ɍɒ_`(-2047042803), dc.`ʏ͔ǌɑ`(-1368361268))
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`Əˑɓ_`(515988936))
                    put(dc.`_͎ɍɒ_`(-2047042803), contentsUrl)
                }
        )
        AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(contentFilePath)?.let {
            jsonArray.put(it)
        }

        sendInformation(jsonArray)
    }

    /**
     * Reports a failed download with its URL, sizes, elapsed time, speed, error message and
     * downloadIndex. The index still points at the failed URL, because the listener increments it
     * only after this call.
     */
    internal fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        val jsonArray = JSONArray()
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916))
                    put(dc.`_͎ɍɒ_`(-2047042803), dc.`_̓ȏƒǑ`(1861047577))
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`Əˑɓ_`(515988936))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.contentsUrl)
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`_̓ȏƒǑ`(1861047673))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.contentsSize.toString())
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʒʔ̔Ɠ`(-1399475510))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.elapsedTime.toString())
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1368361100))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.downloadSpeed.toString())
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`_͎ɍɒ_`(-2049133675))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.errorMessage)
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʒʔ̔Ɠ`(-1399475934))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.downloadedContentsSize.toString())
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ǌƑˎˌ`(-161370090))
                    put(dc.`_͎ɍɒ_`(-2047042803), downloadIndex.toString())
                }
        )

        sendInformation(jsonArray)
    }

    /**
     * Same shape as the failure report, without the error message and downloaded size, plus the
     * cache-file entry. downloadIndex is still the finished URL's index here.
     */
    internal fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val jsonArray = JSONArray()
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916))
                    put(dc.`_͎ɍɒ_`(-2047042803), dc.`Ɏ̑ˎƓ`(-412933525))
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`Əˑɓ_`(515988936))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.contentsUrl)
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`_̓ȏƒǑ`(1861047673))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.contentsSize.toString())
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʒʔ̔Ɠ`(-1399475510))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.elapsedTime.toString())
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1368361100))
                    put(dc.`_͎ɍɒ_`(-2047042803), response.downloadSpeed.toString())
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ǌƑˎˌ`(-161370090))
                    put(dc.`_͎ɍɒ_`(-2047042803), downloadIndex.toString())
                }
        )
        AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(response.contentFilePath)?.let {
            jsonArray.put(it)
        }

        sendInformation(jsonArray)
    }

    /**
     * Looks the event up in both the end-card and the video tracking maps. CREATIVE_VIEW and
     * CLICK_ENDCARD match only end-card lists, and the other listed types match only video lists.
     * Nothing is sent when the content, the tracking object or the matched list is null.
     */
    fun sendTracking(type: RtbTrackingEventType) {
        rtbContent?.endCard?.tracking?.let {
            val urls = when (type) {
                RtbTrackingEventType.CREATIVE_VIEW -> {
                    it.creativeView
                }
                RtbTrackingEventType.CLICK_ENDCARD -> {
                    it.click
                }
                else -> {
                    null
                }
            }

            urls?.let {
                sendTracking(it)
            }
        }

        rtbContent?.video?.tracking?.let {
            val urls = when (type) {
                RtbTrackingEventType.MUTE -> {
                    it.mute
                }
                RtbTrackingEventType.UN_MUTE -> {
                    it.unMute
                }
                RtbTrackingEventType.PAUSE -> {
                    it.pause
                }
                RtbTrackingEventType.RESUME -> {
                    it.resume
                }
                RtbTrackingEventType.SKIP -> {
                    it.skip
                }
                RtbTrackingEventType.LOADED -> {
                    it.loaded
                }
                RtbTrackingEventType.START -> {
                    it.start
                }
                RtbTrackingEventType.COMPLETE -> {
                    it.complete
                }
                RtbTrackingEventType.CLOSE_LINEAR -> {
                    it.close
                }
                RtbTrackingEventType.CLICK_VIDEO -> {
                    it.click
                }
                else -> {
                    null
                }
            }

            urls?.let {
                sendTracking(it)
            }
        }
    }

    /**
     * Passes the URL list with the app id to the tracking tracker.
     */
    fun sendTracking(urls: List<String>) {
        AdfurikunRTBTrackingTracker.sendEvents(getAppId(), urls)
    }

    /**
     * Sends a single status entry holding foreground or background.
     */
    fun sendApplicationStateEvent(isForeground: Boolean) {
        val jsonArray = JSONArray()
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916))
                    val status = if (isForeground) {
                        "foreground"
                    } else {
                        "background"
                    }
                    put(dc.`_͎ɍɒ_`(-2047042803), status)
                }
        )

        // Unlike sendInformation, this calls sendInfo even when the mediator is null.
        AdfurikunEventTracker.sendInfo(getBaseMediatorCommon(), dc.`ǌƑˎˌ`(-161559930), jsonArray, adNetworkKey)
    }

    /**
     * Sends the given seconds as a string in a single entry.
     */
    fun sendPlayedIntervalEvent(seconds: Int) {
        val jsonArray = JSONArray()
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`_͎ɍɒ_`(-2047347587))
                    put(dc.`_͎ɍɒ_`(-2047042803), seconds.toString())
                }
        )

        AdfurikunEventTracker.sendInfo(getBaseMediatorCommon(), dc.`ǌƑˎˌ`(-161558570), jsonArray, adNetworkKey)
    }

    fun sendDisplayedCloseButtonEvent() {
        val jsonArray = JSONArray()
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916))
                    put(dc.`_͎ɍɒ_`(-2047042803), dc.`ǌƑˎˌ`(-161560034))
                }
        )

        AdfurikunEventTracker.sendInfo(getBaseMediatorCommon(), dc.`_̓ȏƒǑ`(1861046993), jsonArray, adNetworkKey)
    }

    /**
     * A null resource type or resource is sent as an empty string.
     */
    fun sendShowDefaultEndCardInfo(resourceType: String?, resource: String?) {
        val jsonArray = JSONArray()
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`_̓ȏƒǑ`(1860859497))
                    put(dc.`_͎ɍɒ_`(-2047042803), resourceType ?: "")
                }
        )
        jsonArray.put(
                JSONObject().apply {
                    put(dc.`_͎ɍɒ_`(-2047376651), dc.`Əˑɓ_`(516321712))
                    put(dc.`_͎ɍɒ_`(-2047042803), resource ?: "")
                }
        )

        AdfurikunEventTracker.sendInfo(getBaseMediatorCommon(), dc.`Ɏ̑ˎƓ`(-412201685), jsonArray, adNetworkKey)
    }


    //-- RTBコンテンツ（画像など）ダウンロード関連の処理 --//
    private var downloadManager: AdfurikunAdDownloadManager? = null


    // 広告画像と動画ファイルのダウンロード終了時の処理
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null

    /**
     * Lazily creates one listener and reuses it until destroy nulls it. Each finish advances
     * downloadIndex and continues the walk, whether the file was cached, downloaded or failed, so
     * a failed URL does not stop the others.
     */
    private val getDownloadListener: AdfurikunAdDownloadManager.Listener
        get() {
            if (downloadListener == null) {
                downloadListener = object : AdfurikunAdDownloadManager.Listener {
                    override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                        if (response.isCached) {
                            setDownloadedFilePaths(response.contentsUrl, response.contentFilePath)
                            sendImageRewardDownloadCache(response.contentsUrl, response.contentFilePath)
                        } else {
                            if (response.isSuccess) {
                                setDownloadedFilePaths(response.contentsUrl, response.contentFilePath)
                                sendImageRewardDownloadSuccess(response)
                            } else {
                                sendImageRewardDownloadFailed(response)
                            }
                        }
                        downloadIndex += 1
                        downloadNextContent()
                    }
                }
            }
            return downloadListener!!
        }

    /** 読込に成功した場合、動画/画像 のDL を始めます。*/
    private var loadFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null
    /**
     * Lazily creates one listener for the content-info response and reuses it until destroy nulls
     * it.
     */
    private val getLoadFinishListener: GlossomAdsLoader.OnLoaderFinishListener
        get() {
            if (loadFinishListener == null) {
                loadFinishListener = object : GlossomAdsLoader.OnLoaderFinishListener {
                    override fun finishLoad(response: GlossomAdsResponse?) {
                        if (response?.isSuccess == true) {
                            // A successful response that does not parse fails with the parse error
                            // and is not retried.
                            RtbContent.getRtbContent(response.data)?.let {
                                rtbContent = it
                                collectContentUrls()
                            } ?: run {
                                notifyLoadFail(AdNetworkError(
                                        adNetworkKey,
                                        RtbErrorType.DISTRIBUTION_INFORMATION_PARSE_FAILURE.code
                                ))
                            }
                        } else {
                            logDebug("${dc.`ʒʔ̔Ɠ`(-1399679110)}${response?.responseCode}${dc.`_͎ɍɒ_`(-2048891083)}${response?.errorMessage}")
                            // retryCount starts at 0 from prepareAd, so the first failure (count
                            // 1) retries once. The second failure (count 2) reports timeout or
                            // acquisition failure.
                            retryCount += 1
                            if (retryCount <= 1) {
                                requestContentInfo()
                            } else {
                                if (response?.isTimeout == true) {
                                    notifyLoadFail(AdNetworkError(
                                            adNetworkKey,
                                            RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_TIMEOUT.code
                                    ))
                                } else {
                                    notifyLoadFail(AdNetworkError(
                                            adNetworkKey,
                                            RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE.code
                                    ))
                                }
                            }
                        }
                    }
                }
            }
            return loadFinishListener!!
        }

    /**
     * Shared by the load-start check and the response listener, so the two failure kinds together
     * allow one retry.
     */
    private var retryCount = 0
    private fun requestContentInfo() {
        // The URL is the RTB base, then getChkappid (or getAppId when blank), then "/" and
        // contentId; app id A and content id 42 give the base followed by A/42.
        val url = ApiAccessUtil.getRtbAdUrl() + getChkappid().let { if (it.isBlank()) getAppId() else it } + "/$contentId"
        val jsonObject = JSONObject()
        val appInfo = AdfurikunSdk.getAppInfo()

        jsonObject.put(dc.`_͎ɍɒ_`(-2049207227), appInfo?.appVersionName)
        val limitAdTracking = AdfurikunSdk.getLimitAdTracking()
        jsonObject.put(dc.`ǌƑˎˌ`(-159528642), if (limitAdTracking) 1 else 0)
        val advertisingId = AdfurikunSdk.getAdvertisingIdByLimitAdTracking()
        jsonObject.put(dc.`Ɏ̑ˎƓ`(-414268773), advertisingId)

        val infoId = getBaseMediatorCommon()?.mGetInfo?.adInfo?.infoId
        jsonObject.put(dc.`_͎ɍɒ_`(-2049098867), infoId)
        val loadId = getBaseMediatorCommon()?.mGetInfo?.loadId
        jsonObject.put(dc.`ʎɎǒˏ`(786059063), loadId)

        jsonObject.put(dc.`_̓ȏƒǑ`(1860858833), dc.`Əˑɓ_`(519934696))
        jsonObject.put("sdk_ver", dc.`ǌƑˎˌ`(-161690074))
        val sessionId = getBaseMediatorCommon()?.mGetInfo?.sessionId
        jsonObject.put("session_id", sessionId)
        // POSTs the JSON body with 5000 ms connect and read timeouts; the result arrives in the
        // load-finish listener.
        val loader = GlossomAdsDataLoader(
                getBaseMediatorCommon()?.mHandler,
                getLoadFinishListener,
                url,
                GlossomAdsLoader.HttpMethod.POST,
                jsonObject.toString(),
                DEFAULT_CONNECTION_TIMEOUT_MS,
                DEFAULT_READ_TIMEOUT_MS,
                1
        )
        // A false return means the request did not start; this counts toward the same single retry
        // as a failed response.
        if (!loader.load()) {
            retryCount += 1
            if (retryCount <= 1) {
                requestContentInfo()
            } else {
                notifyLoadFail(AdNetworkError(
                        adNetworkKey,
                        RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE.code
                ))
            }
        }
    }

    /**
     * expiredAt is compared in epoch seconds against the current time cut to Int, and a value of 0
     * or less means no expiry. For example, expiredAt 1000 is expired at 1001 but not at 1000.
     */
    private fun isContentExpired(): Boolean {
        rtbContent?.let { content ->
            if (content.expiredAt > 0) {
                val current = (System.currentTimeMillis() / 1000).toInt()
                if (content.expiredAt < current) {
                    return true
                }
            }
        }
        return false
    }
}
