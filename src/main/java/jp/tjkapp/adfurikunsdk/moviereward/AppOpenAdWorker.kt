/*
 * Creates app-open ad workers by reflection from a network key and gives them a shared lifecycle
 * that subclasses drive. createWorker turns the key into a network name, builds a class name in
 * this package with APP_OPEN_AD_PREFIX_WORKER_NAME, and calls that class's String constructor.
 * After init stores the config and calls initWorker, loadAd starts a timed lookup. Subclasses then
 * report results through the notify methods, which send tracking events and pass callbacks to
 * workerListener, mostly through the main thread handler. destroy clears the listener, the info
 * and the ad data.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {
    companion object {
        /**
         * The key is matched against three fixed groups of values. Each group maps to one display
         * name, and any other key returns an empty string.
         */
        fun convertAdNetworkKeyToName(adNetworkKey: String): String {
            when(adNetworkKey) {
                dc.`ʒʔ̔Ɠ`(-1399373934), dc.`Ɏ̑ˎƓ`(-412571765), dc.ǌƑˎˌ(-161543842), dc.ʎɎǒˏ(786214095), dc.ǌƑˎˌ(-161543874), dc.ǌƑˎˌ(-161543730), dc.ʎɎǒˏ(786213951), dc.`ʒʔ̔Ɠ`(-1399556470), dc.`Ɏ̑ˎƓ`(-412572293), dc.`ʏ͔ǌɑ`(-1368280476) -> {
                    return "Pangle"
                }
                dc.Əˑɓ_(516149584), dc.Əˑɓ_(515938896), dc.`_͎ɍɒ_`(-2049083899), dc.`_̓ȏƒǑ`(1860997841), dc.`Ɏ̑ˎƓ`(-412571925), dc.Əˑɓ_(515938960), dc.`_͎ɍɒ_`(-2049083579), dc.`Ɏ̑ˎƓ`(-412571877), dc.`Ɏ̑ˎƓ`(-412571861), dc.`_͎ɍɒ_`(-2049083403) -> {
                    return "Mintegral"
                }
                dc.`_͎ɍɒ_`(-2049033067), dc.`Ɏ̑ˎƓ`(-412364549), dc.`_͎ɍɒ_`(-2049081499) -> {
                    return "AdMob"
                }
                else -> return ""
            }
        }
        const val APP_OPEN_AD_PREFIX_WORKER_NAME = "AppOpenAdWorker_"

        /**
         * Returns null instead of throwing. A blank worker name, a missing class or constructor,
         * or a failing constructor is logged and swallowed. The result is cast with as?, so a
         * loaded class that is not an AppOpenAdWorker also gives null.
         */
        fun createWorker(adNetworkKey: String): AppOpenAdWorker? {
            val tag = dc.`_̓ȏƒǑ`(1861167593)
            val workerError = dc.`_̓ȏƒǑ`(1861033977)
            try {
                val workerName = getEnableOpenAdsWorkerName(adNetworkKey)
                if (workerName.isBlank()) {
                    LogUtil.e(tag, "$workerError$adNetworkKey: sdk not found.")
                    return null
                }

                LogUtil.d(tag, dc.`_͎ɍɒ_`(-2049217419) + workerName + "]")
                val cls = Class.forName(workerName)
                // The worker class must have a public constructor that takes exactly one String,
                // and the key is passed to it.
                val ctor = cls.getConstructor(String::class.java)
                val worker = ctor.newInstance(adNetworkKey)

                return worker as? AppOpenAdWorker

            } catch (e: Exception) {
                LogUtil.e(tag, dc.`Ɏ̑ˎƓ`(-412535621) + adNetworkKey)
            }
            return null
        }

        /**
         * For example, a matched network name Foo produces
         * jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdWorker_Foo. A name that matches none of the
         * three branches gives a blank pair, and so an empty result.
         */
        fun getEnableOpenAdsWorkerName(adNetworkKey: String, isLibraryEnableCheck: Boolean = true): String {
            val adNetworkName = convertAdNetworkKeyToName(adNetworkKey)
            val (networkName, versionName) = when (adNetworkName) {
                dc.ʎɎǒˏ(786518575) -> {
                    Pair(dc.ʎɎǒˏ(786518575), dc.Əˑɓ_(515965360)) }
                dc.`Ɏ̑ˎƓ`(-413544845) -> {
                    Pair(dc.`Ɏ̑ˎƓ`(-413544845), dc.`_̓ȏƒǑ`(1860865489)) }
                dc.Əˑɓ_(519173072) -> {
                    Pair(dc.Əˑɓ_(519173072), dc.`ʏ͔ǌɑ`(-1367889916)) }
                else -> { Pair("", "") } }
            // The library check runs before the blank-name check, so an unmatched key still
            // reaches isEnable, with a blank version. Passing false skips only this check.
            if (isLibraryEnableCheck && !AdNetworkWorkerCommon.isEnable(adNetworkKey, versionName)) {
                return ""
            }
            if (networkName.isBlank()) {
                return ""
            }
            return "${AppOpenAdWorker::class.java.`package`?.name}.$APP_OPEN_AD_PREFIX_WORKER_NAME$networkName"
        }
    }

    interface WorkerListener {

        fun onAdClose(adData: AppOpenAdData)

        fun onStartPlaying(adData: AppOpenAdData)

        fun onFailedPlaying(adData: AppOpenAdData, adfurikunMovieError: AdfurikunMovieError?)

        fun onLoadFail(adNetworkError: AdNetworkError?)

        fun onLoadSuccess(adNetworkKey: String?)
    }

    var workerListener: WorkerListener? = null
    var mGetInfo: GetInfo? = null
    private var appOpenAdData: AppOpenAdData? = null
    /**
     * Holds the wall-clock time in milliseconds, set by startLookup and read by notifyLoadSuccess
     * to work out the load time.
     */
    private var lookupStartTime: Long = 0
    var mAppLogoIcon: Int? = null
    /**
     * Defaults to 3 and is replaced in init by the configured value when one exists.
     */
    var adnwTimeout: Int = 3

    /**
     * Reports ready without checking any load state; subclasses may override this.
     */
    override fun isPrepared(): Boolean {
        return true
    }

    override fun destroy() {
        super.destroy()
        workerListener = null
        mGetInfo = null
        appOpenAdData = null
    }

    override fun play() {
        super.play()
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.`ʏ͔ǌɑ`(-1367888868) + adNetworkKey)
        FileUtil.clearFullscreenAdStatusTime(appId)
        // Resets the close guard, so each play can produce one close notification.
        isClosed = false
    }

    override fun loadAd() {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.Əˑɓ_(516340152) + adNetworkKey)
        startLookup()
    }

    /**
     * initCommon runs first and initWorker runs last, so the subclass setup sees appId, userAgent,
     * adType and mGetInfo already set. AppOpenAdData is built from the raw appId argument, while
     * the field gets an empty string in place of null.
     */
    fun init(adInfoDetail: AdInfoDetail?, getInfo: GetInfo?, appId: String?, userAgent: String?, adType: Int, appLogoIcon: Int?) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, dc.Əˑɓ_(516326632) + adNetworkKey)
        this.initCommon(adInfoDetail)
        mAdInfoDetail = adInfoDetail
        this.mGetInfo = getInfo
        this.adnwTimeout = getInfo?.adInfo?.adInfoConfig?.adnwTimeout ?: 3
        this.appId = appId ?: ""
        this.userAgent = userAgent ?: ""
        this.adType = adType
        this.appOpenAdData = AppOpenAdData(appId, adNetworkKey, adNetworkName)
        this.mAppLogoIcon = appLogoIcon

        // SDK別初期化処理
        initWorker()
    }

    private fun startLookup() {
        createLookupId()
        lookupStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(adNetworkKey = adNetworkKey, getInfo = mGetInfo)
    }

    open fun notifyLoadSuccess() {
        // Integer division truncates to whole seconds, so 2500 ms is reported as 2.
        val loadTime = (System.currentTimeMillis() - lookupStartTime) / 1000
        AdfurikunEventTracker.sendAdReady(adNetworkKey = adNetworkKey, retryCount = 0, tryTime = loadTime, getInfo = mGetInfo)
        AdfurikunEventTracker.sendAdFill(getInfo = mGetInfo)
        workerListener?.onLoadSuccess(adNetworkKey)
    }

    open fun notifyLoadError(errorCode: Int?, errorMessage: String?) {
        // Unlike the play callbacks, this calls the listener directly on the current thread.
        workerListener?.onLoadFail(AdNetworkError(adNetworkKey, errorCode, errorMessage))
    }

    open fun notifyPlaySuccess() {
        // ログ表示（コールバック項目）
        val logMessage = "onStartPlaying: [コールバック]動画視聴開始(アドネットワーク:$mOriginalAdNetworkName, アドネットワークキー:$adNetworkKey)"
        LogUtil.i(dc.`_̓ȏƒǑ`(1861167593), logMessage)

        // Copying the id keeps the close event tied to the lookup that produced this impression,
        // even if createLookupId later replaces mLookupId.
        mImpressionLookupId = mLookupId
        onPlayStart()

        // インプレッション送信
        AdfurikunEventTracker.sendVideoImpression(adNetworkKey = adNetworkKey, customParams = customParams, getInfo = mGetInfo)

        // 「広告視聴成功」の送信
        // Listener callbacks go through the main thread handler. If the handler is null, no
        // callback fires, but tracking and time recording still happen.
        AdfurikunSdk.mainThreadHandler?.post {
            workerListener?.onStartPlaying(buildAdData())
        }

        // 動画視聴開始時間を記録
        FileUtil.setPlayStartTimeInfo(appId, adNetworkKey)
    }

    /**
     * The flag is set first, and tracking and the fail-time record happen even when no main thread
     * handler exists. Only the listener callback depends on the handler.
     */
    open fun notifyPlayFail(errorCode: Int = 0, errorMessage: String? = "", errorType: AdfurikunMovieError.MovieErrorType) {
        mIsFailedPlaying = true
        AdfurikunEventTracker.sendVideoError(adNetworkKey = adNetworkKey, errorInfo = EventErrorInfo(dc.`_͎ɍɒ_`(-2048604483), errorCode, errorMessage),
            getInfo = mGetInfo, lookupId = mLookupId)
        AdfurikunSdk.mainThreadHandler?.post {
            val movieError = AdfurikunMovieError(errorType, arrayListOf(AdNetworkError(adNetworkKey, errorCode, errorMessage)))
            workerListener?.onFailedPlaying(buildAdData(), movieError)
        }
        FileUtil.setPlayFailTimeInfo(appId, adNetworkKey)
    }

    /**
     * Guards against duplicate closes: only the first notifyAdClose after each play sends
     * tracking, posts the callback and records the time.
     */
    private var isClosed = false
    open fun notifyAdClose() {
        if (!isClosed) {
            isClosed = true

            // ログ表示（コールバック項目）
            val logMessage = "onAdClose: [コールバック]広告を閉じた(アドネットワーク:$mOriginalAdNetworkName, アドネットワークキー:$adNetworkKey)"
            LogUtil.i(dc.`_̓ȏƒǑ`(1861167593), logMessage)

            AdfurikunEventTracker.sendVideoClose(adNetworkKey = adNetworkKey, customParams = customParams, getInfo = mGetInfo, lookupId = mImpressionLookupId)

            // 「広告を閉じた」の送信
            AdfurikunSdk.mainThreadHandler?.post {
                workerListener?.onAdClose(buildAdData())
            }

            // 広告を閉じた時間を記録
            FileUtil.setCloseTimeInfo(appId, adNetworkKey)
        }
    }

    /**
     * Falls back to fresh data when init has not run or destroy has cleared the stored instance.
     */
    private fun buildAdData(): AppOpenAdData {
        return appOpenAdData?: AppOpenAdData(appId, adNetworkKey, adNetworkName)
    }

    /**
     * Defaults to false; subclasses override it to report test-mode support.
     */
    open val isProvideTestMode: Boolean
        get() = false
}
