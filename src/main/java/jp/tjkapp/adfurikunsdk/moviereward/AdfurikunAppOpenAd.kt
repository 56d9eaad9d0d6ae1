/*
 * Loads and shows an app-open ad by fetching ad configuration, ordering its network entries, and
 * trying one network worker at a time until one preloads or a deadline passes. load() arms a
 * timeout on a private HandlerThread and asks the prepare GetInfo for ad info, using the cache
 * unless a crash flag is set. The prepare listener checks playback limits, then handleAdInfo
 * orders the entries and tryNextWorker walks them by detailIndex. A worker that preloads becomes
 * readyWorker, which play() consumes once; failures and timeouts end in failPreparation, which
 * posts onPrepareFailure on the main thread. A separate initialize GetInfo pre-initializes one
 * worker per network, and state such as loading, playing and the worker fields is shared between
 * the caller, main-thread posts and the handler thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import com.xshield.dc

import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.UUID

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

class AdfurikunAppOpenAd(
    private val appId: String?,
    context: Context?,
) {
    /**
     * Some callbacks are invoked directly on the calling thread (validation failures in load and
     * play, onStartPlaying), others are posted to the main thread.
     */
    internal var listener: AdfurikunAppOpenAdListener? = null

    // Fires once the load timeout has elapsed
    private val timeoutTask = object : Runnable {
        override fun run() {
            checkTimeout()
        }
    }
    /**
     * Index into adDetails of the entry being tried; it starts at -1 because pickNextDetail
     * increments before reading, so the first pick is index 0.
     */
    private var detailIndex = -1
    private var loading = false
    private var playing = false
    private var handler: Handler? = null
    private var prepareInfo: GetInfo? = null
    private var prepareListener: GetInfo.GetInfoListener? = null
    /**
     * Absolute deadline in SystemClock.uptimeMillis for the current load; it stays 0 until the
     * first load is posted.
     */
    private var timeoutAt = 0L
    /**
     * Ordered entries for the current load; load resets it to null so handleAdInfo builds it only
     * once per load.
     */
    private var adDetails: MutableList<AdInfoDetail>? = null
    private var userAgent: String? = null
    /**
     * The worker currently preloading; on success it moves to readyWorker, which play() hands the
     * ad to and then clears.
     */
    private var loadingWorker: AppOpenAdWorker? = null
    private var readyWorker: AppOpenAdWorker? = null
    /**
     * Errors from failed networks in the current load, attached to the failure reported by
     * failPreparation.
     */
    private var errors: MutableList<AdNetworkError>? = null

    // SDK initialization process
    private var appInitSent = false
    /**
     * Makes initialize act only on its first call.
     */
    private var initialized = false
    private var appLogoIcon: Int? = null
    private var initializeInfo: GetInfo? = null
    private var initializeListener: GetInfo.GetInfoListener? = null
    /**
     * True from initialize() until initial ad info is handled or fails; load clears it so
     * pre-initialization is skipped once a load has begun.
     */
    private var initPending = false

    init {
        AdfurikunSdk.init(context)

        // Setup below runs only when validation passes; otherwise prepareInfo, initializeInfo and
        // handler stay null, so requestAdInfo and initialize do nothing and no timeout is ever
        // scheduled.
        if (AdfurikunEventTracker.validateAppIdAndSendIfSevere(appId)) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.`_̓ȏƒǑ`(1861206505))

            AdfurikunEventTracker.setInitTime(appId)

            val sessionId = UUID.randomUUID().toString()

            // The GetInfo objects below receive whatever userAgent holds when they are
            // constructed.
            GlossomAdsDevice.loadUserAgent(AdfurikunSdk.getAppContext()) { userAgent = it }

            appId?.let { FileUtil.saveSessionId(it, sessionId) }
            // Both GetInfo objects share one session id, but each has its own listener, so prepare
            // and initialize results never cross.
            prepareInfo = GetInfo(appId ?: "", userAgent, 27, sessionId).also {
                it.setGetInfoListener(obtainPrepareListener())
            }

            // for Initialization process
            initializeInfo = GetInfo(appId ?: "", userAgent, 27, sessionId).also {
                it.setGetInfoListener(obtainInitializeListener())
            }

            // The thread's looper only runs timeoutTask; destroy quits it.
            HandlerThread("adfurikun_app_open_ads").also {
                it.start()
                handler = Handler(it.looper)
            }
        }
    }

    /**
     * Synchronized because it runs from the timer thread, from worker callbacks and from
     * tryNextWorker; returning true tells callers the load is already over and reported.
     */
    @Synchronized
    private fun checkTimeout(): Boolean {
        if (isTimedOut()) {
            loading = false
            detailIndex = -1
            adDetails = null
            loadingWorker?.destroy()
            loadingWorker = null
            errors = null
            failPreparation(AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK)
            return true
        } else {
            return false
        }
    }

    /**
     * One listener shared by every worker that tryNextWorker starts.
     */
    private val workerListener: AppOpenAdWorker.WorkerListener = object : AppOpenAdWorker.WorkerListener {
        override fun onLoadSuccess(adNetworkKey: String?) {
            // The timer is cancelled first, but the deadline is still checked, since it may have
            // passed before the callback arrived.
            handler?.removeCallbacks(timeoutTask)
            FileUtil.removeAdfCrashFlg(appId)

            if (!checkTimeout()) {
                loading = false
                // The previous ready worker is destroyed unless it is the same object, so at most
                // one ready worker is held.
                if (readyWorker !== loadingWorker) readyWorker?.destroy()
                readyWorker = loadingWorker
                AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.`Əˑɓ_`(516150408) + adNetworkKey)
                AdfurikunSdk.getMainThreadHandler()?.post {
                    listener?.onPrepareSuccess(getAppId())
                }
            }
        }

        override fun onLoadFail(error: AdNetworkError?) {
            // With 3 entries, a failure at index 2 gives 3 > 2, so tryNextWorker runs;
            // pickNextDetail then moves to index 3, finds nothing and calls back here with null,
            // where 3 > 3 is false and OUT_OF_STOCK is reported.
            val size = adDetails?.size ?: 0
            error?.let {
                errors?.add(it)
            }

            if (size > detailIndex) {
                tryNextWorker()
            } else {
                FileUtil.removeAdfCrashFlg(appId)
                if (!checkTimeout()) {
                    failPreparation(AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK)
                }
            }
        }

        override fun onStartPlaying(adData: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.`ʒʔ̔Ɠ`(-1399375574) + adData.adnetworkKey)
            listener?.onStartPlaying(adData)
        }

        override fun onAdClose(adData: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.`ʒʔ̔Ɠ`(-1399374222) + adData.adnetworkKey)
            FileUtil.removeAdfCrashFlg(appId)
            playing = false
            listener?.onAdClose(adData)
            // This refresh reaches onInitialAdInfo, which only pre-initializes workers while
            // initPending is set.
            initializeInfo?.forceUpdate()
        }

        override fun onFailedPlaying(adData: AppOpenAdData, error: AdfurikunMovieError?) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.`Ɏ̑ˎƓ`(-412356925) + adData.adnetworkKey + ", error: " + error?.errorType?.name)
            playing = false
            listener?.onFailedPlaying(adData, error)
        }
    }

    /**
     * Creates the listener once and caches it; later calls return the cached instance.
     */
    private fun obtainInitializeListener(): GetInfo.GetInfoListener {
        initializeListener ?: object : GetInfo.GetInfoListener {
            override fun updateFail(failType: Int, reason: String?, e: Exception?) {
                // A failed fetch just ends the pending state; no error is reported to the
                // listener.
                initPending = false
            }

            override fun updateSuccess(adInfo: AdInfo?) {
                onInitialAdInfo(adInfo)
            }
        }.also {
            initializeListener = it
        }

        return initializeListener!!
    }

    private fun onInitialAdInfo(adInfo: AdInfo?) {
        // Pre-initialization is skipped while a load is running or when initialize() has not asked
        // for it.
        if (loading || !initPending) {
            return
        }

        AdfurikunSdk.getMainThreadHandler()?.post {
            try {
                // Initialize one worker per ad network
                val initializedNetworks = HashSet<String?>()
                adInfo?.adInfoDetailArray?.let { details ->
                    for (detail in details) {
                        val networkName = AppOpenAdWorker.convertAdNetworkKeyToName(detail.adNetworkKey)
                        if (!initializedNetworks.contains(networkName)) {
                            val worker = AppOpenAdWorker.createWorker(detail.adNetworkKey)
                            if (worker != null && worker.isCheckParams(detail.convertParamToBundle())) {
                                worker.init(detail, prepareInfo, appId, userAgent, 27, appLogoIcon)
                                initializedNetworks.add(networkName)
                            }
                        }
                    }
                }
            } catch (ignore: Exception) {
            }
        }

        // Cleared at once, before the posted block runs, so a second result does not post again.
        initPending = false
    }

    private fun obtainPrepareListener(): GetInfo.GetInfoListener {
        prepareListener ?: object : GetInfo.GetInfoListener {
            override fun updateFail(failType: Int, reason: String?, e: Exception?) {
                // Results arriving after the load has ended or timed out are ignored.
                if (loading) {
                    failPreparation(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                }
            }

            override fun updateSuccess(adInfo: AdInfo?) {
                if (!loading) {
                    return
                }

                if (adInfo != null) {
                    if (checkPlaybackFrequency(adInfo)) {
                        handleAdInfo(adInfo)
                    }
                } else {
                    failPreparation(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                }
            }
        }.also {
            prepareListener = it
        }

        return prepareListener!!
    }

    /**
     * Returns false after reporting the failure, true otherwise, including when reading the config
     * throws. With playbackFrequency 5 and a saved count of 5, EXCEED_FREQUENCY is reported. With
     * interval 3, saved values 1, 2, 4 and 5 fail with SHORT_INTERVAL while 3 and 6 pass; a saved
     * value of 0 skips the check.
     */
    private fun checkPlaybackFrequency(adInfo: AdInfo): Boolean {
        return try {
            val frequency = adInfo.adInfoConfig.playbackFrequency
            if (frequency > 0) {
                val savedFrequency = FileUtil.getPlaybackFrequency(appId)
                if (savedFrequency >= frequency) {
                    failPreparation(AdfurikunMovieError.MovieErrorType.EXCEED_FREQUENCY)
                    return false
                }
            }

            val intervalFrequency = adInfo.adInfoConfig.playbackFrequencyInterval
            val savedIntervalFrequency = FileUtil.getPlaybackFrequencyInterval(appId)
            if (intervalFrequency > 1 && savedIntervalFrequency > 0) {
                if (savedIntervalFrequency < intervalFrequency || savedIntervalFrequency % intervalFrequency > 0) {
                    FileUtil.savePlaybackFrequencyInterval(appId)
                    failPreparation(AdfurikunMovieError.MovieErrorType.SHORT_INTERVAL)
                    return false
                }
            }
            true
        } catch (ex: Exception) {
            true
        }
    }

    private fun requestAdInfo() {
        prepareInfo?.let { info ->
            AdfurikunEventTracker.setRequestGetinfoTime(appId)

            // The crash flag is saved before cached info is used and removed in onLoadSuccess, the
            // final onLoadFail and onAdClose; while it is still set, the next request skips the
            // cache and forces a fresh fetch.
            val isCrash = FileUtil.isAdfCrashFlg(appId)
            val cachedAd = if (!isCrash) info.adInfoCache else null

            if (cachedAd != null) {
                FileUtil.saveAdfCrashFlg(appId)
                info.adInfo = cachedAd
                AdfurikunEventTracker.setResponseGetinfoTime(appId)

                if (checkPlaybackFrequency(cachedAd)) {
                    handleAdInfo(cachedAd)
                }
            } else {
                // The fetched result arrives through the prepare listener's updateSuccess or
                // updateFail.
                info.forceUpdate()
            }
        }
    }

    @Synchronized
    private fun handleAdInfo(adInfo: AdInfo?) {
        if (adInfo == null) return

        AdfurikunEventTracker.setResponseGetinfoTime(appId)

        // Send App Init log
        if (!appInitSent) {
            appInitSent = true
            AdfurikunEventTracker.sendAppInit(getInfo = prepareInfo)
        }
        prepareInfo?.createLoadId()
        prepareInfo?.let {
            AdfurikunEventTracker.sendAdLoad(getInfo = it)
        }

        try {
            // WATERFALL replaces the entries only when the converted list is non-empty; HYBRID
            // sorts in place; any exception leaves the order as it was.
            if (DeliveryWeightMode.WATERFALL == adInfo.deliveryWeightMode) {
                val list = Util.convertSameAdNetworkWeight(adInfo.adInfoDetailArray)
                if (list.size > 0) {
                    adInfo.adInfoDetailArray.clear()
                    adInfo.adInfoDetailArray.addAll(list)
                }
            } else if (DeliveryWeightMode.HYBRID == adInfo.deliveryWeightMode) {
                adInfo.sortOnHybrid()
            }
        } catch (ignore: Exception) {
        }

        if (adDetails == null) {
            adDetails = orderAdDetails(adInfo)
        }

        if (adDetails.isNullOrEmpty()) {
            failPreparation(AdfurikunMovieError.MovieErrorType.NO_AD_NETWORK)
        } else {
            tryNextWorker()
        }
    }

    /**
     * Synchronized with checkTimeout and handleAdInfo so the index and loadingWorker change under
     * one lock.
     */
    @Synchronized
    private fun tryNextWorker() {
        if (checkTimeout()) return

        // No entry left: the null error sends onLoadFail to its final branch, which reports
        // OUT_OF_STOCK unless the timeout already did.
        val detail = pickNextDetail(adDetails) ?: run {
            loading = false
            workerListener.onLoadFail(null)
            return
        }

        val adNetworkKey = detail.adNetworkKey
        LogUtil.w("adfurikun", "作成対象: $adNetworkKey")

        val worker = AppOpenAdWorker.createWorker(adNetworkKey)
        // An unusable entry is skipped by recursing, and each recursion advances detailIndex by
        // one.
        if (worker == null || !worker.isCheckParams(detail.convertParamToBundle())) {
            LogUtil.i("adfurikun", "作成できない: $adNetworkKey")
            tryNextWorker()
            return
        }

        // Set before the posted init so a timeout can destroy this worker even if it has not
        // started preloading.
        loadingWorker = worker

        AdfurikunSdk.getMainThreadHandler()?.post {
            try {
                worker.init(detail, prepareInfo, appId, userAgent, 27, appLogoIcon)
                worker.workerListener = workerListener
                worker.preload()
                LogUtil.i("adfurikun", "作成した: $adNetworkKey")
            } catch (e: Exception) {
                // An exception during setup counts as this network failing, so the next entry is
                // tried.
                workerListener.onLoadFail(AdNetworkError(adNetworkKey, null, e.message))
            }
        }
    }

    /**
     * For non-RANDOM modes the same list object held by adInfo is returned, not a copy.
     */
    private fun orderAdDetails(adInfo: AdInfo): MutableList<AdInfoDetail> {
        if (DeliveryWeightMode.RANDOM != adInfo.deliveryWeightMode) {
            return adInfo.adInfoDetailArray
        }

        try {
            val size = adInfo.adInfoDetailArray.size
            if (size > 0) {
                val details = adInfo.adInfoDetailArray
                val selector = RandomWeightSelector()
                val countryCode = Util.getCountryCodeFromRegion()

                for (detail in details) {
                    val weight = detail.weight
                    var value = 0
                    // An entry with no weight for the device's country gets weight 0.
                    if (weight != null && weight.containsKey(countryCode)) {
                        value = weight[countryCode] ?: 0
                    }
                    selector.add(detail.adNetworkKey, value, detail)
                }

                // The same list is cleared and refilled by drawing size times; draws that yield no
                // AdInfoDetail are dropped, so the result can be shorter than the input.
                details.clear()
                for (i in 0 until size) {
                    val nextDetail = selector.nextEntity()?.userdata as? AdInfoDetail
                    if (nextDetail != null) {
                        details.add(nextDetail)
                    }
                }
                return details
            }
        } catch (ignore: Exception) {
        }
        return adInfo.adInfoDetailArray
    }

    /**
     * Any index past the end, or a null list, yields null through the caught exception or the safe
     * call.
     */
    private fun pickNextDetail(details: MutableList<AdInfoDetail>?): AdInfoDetail? {
        return try {
            detailIndex++
            details?.get(detailIndex)
        } catch (ignore: Exception) {
            null
        }
    }

    /**
     * Only loading and the timer are reset here; adDetails and detailIndex remain until the next
     * load resets them.
     */
    private fun failPreparation(errorType: AdfurikunMovieError.MovieErrorType) {
        loading = false
        handler?.removeCallbacks(timeoutTask)
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.`_̓ȏƒǑ`(1861206889) + errorType.name)

        AdfurikunSdk.getMainThreadHandler()?.post {
            listener?.onPrepareFailure(appId, AdfurikunMovieError(errorType, errors))
        }
    }

    private fun isTimedOut(): Boolean {
        // timeoutAt of 0 means no load has started, so it never counts as timed out. It is on the
        // handler's clock, so the timer firing at the deadline counts as timed out.
        return timeoutAt > 0 && timeoutAt <= SystemClock.uptimeMillis()
    }

    /**
     * Releases both GetInfo objects, all workers and the timer thread; the listener field is left
     * as it is.
     */
    @Synchronized
    fun destroy() {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad destroy called")

        prepareInfo?.destroy()
        prepareInfo = null
        prepareListener = null

        // Initialization process
        initializeInfo?.destroy()
        initializeInfo = null
        initializeListener = null

        adDetails?.clear()
        adDetails = null
        errors = null

        loadingWorker?.destroy()
        loadingWorker = null
        readyWorker?.destroy()
        readyWorker = null

        handler?.removeCallbacks(timeoutTask)
        handler?.looper?.quitSafely()
    }

    fun getAppId(): String? = this.appId

    /**
     * Uses cached ad info at once when present; otherwise a forced fetch delivers it later through
     * the initialize listener.
     */
    fun initialize(appLogoIcon: Int? = null) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.`ʏ͔ǌɑ`(-1368201228) + appLogoIcon)

        if (initialized) return
        initialized = true
        initPending = true
        this.appLogoIcon = appLogoIcon

        initializeInfo?.let { info ->
            val cache = info.adInfoCache
            if (cache != null) {
                onInitialAdInfo(cache)
            } else {
                info.forceUpdate()
            }
        }
    }

    /**
     * True from a successful preload until play() hands the ad to the worker.
     */
    fun isPrepared(): Boolean = readyWorker != null

    @Synchronized
    fun load(timeoutInMillis: Long) {
        if (!AdfurikunSdk.validateAppId(appId)) {
            listener?.onPrepareFailure(appId, AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INVALID_APP_ID))
            return
        }

        if (!AdfurikunSdk.isConnected()) {
            listener?.onPrepareFailure(appId, AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NETWORK_DISCONNECT))
            return
        }

        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad load($timeoutInMillis) called. isLoading: $loading")

        AdfurikunSdk.getMainThreadHandler()?.post {
            if (!loading) {
                loading = true
                initPending = false
                // A non-positive timeout falls back to 3000 ms, so load(0) sets the deadline to
                // now plus 3000.
                val timeout = if (timeoutInMillis > 0) timeoutInMillis else 3000L
                timeoutAt = SystemClock.uptimeMillis() + timeout

                detailIndex = -1
                adDetails = null
                loadingWorker = null
                // Synchronized list because worker callbacks add errors from other threads.
                errors = Collections.synchronizedList(ArrayList<AdNetworkError>())

                handler?.postDelayed(timeoutTask, timeout)

                requestAdInfo()
            } else {
                listener?.onPrepareFailure(appId, AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.ALREADY_LOADING))
            }
        }
    }

    @Synchronized
    fun play(activity: Activity) {
        if (!AdfurikunSdk.isConnected()) {
            listener?.onFailedPlaying(AppOpenAdData(appId, "Unknown", "Play error."), AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NETWORK_DISCONNECT))
            return
        }

        if (!isPrepared()) {
            listener?.onFailedPlaying(AppOpenAdData(appId, "Unknown", "Play error."), AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
            return
        }

        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad play called. isPlaying: $playing")

        AdfurikunSdk.getMainThreadHandler()?.post {
            if (!playing) {
                readyWorker?.let { worker ->
                    FileUtil.savePlaybackFrequency(appId)
                    FileUtil.savePlaybackFrequencyInterval(appId)
                    FileUtil.saveAdfCrashFlg(appId)

                    AdfurikunSdk.setActivity(activity)

                    playing = true
                    worker.play()

                    // Cleared so each successful load is played at most once; isPrepared turns
                    // false until the next load succeeds.
                    readyWorker = null
                }
            }
        }
    }

    fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        this.listener = listener
    }

    companion object
}
