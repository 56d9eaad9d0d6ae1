package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.provider.Settings

/**
 * Base of the AdNetworkWorker_* classes: the worker name lookup, and for a worker such as
 * AdNetworkWorker_Rtb its params from the ad info entry, the load and play state, and the reports
 * to the listener that its mediator sets.
 */
abstract class AdNetworkWorker {
    companion object {
        @JvmStatic
        fun getEnableAdNetworkWorkerName(adNetworkKey: String, adType: Int, isLibraryEnableCheck: Boolean = true): String =
            AdNetworkWorkerCommon.findWorkerName("AdNetworkWorker", adNetworkKey)
    }

    /** What a worker reports to its mediator. */
    interface WorkerListener {
        fun onPrepareSuccess(adNetworkKey: String)
        fun onLoadFail(adNetworkError: AdNetworkError)
        fun onStartPlaying(adNetworkKey: String)
        fun onFinishPlaying(adNetworkKey: String)
        fun onFailedPlaying(adNetworkKey: String, movieError: AdfurikunMovieError)
        fun onAdClose(adNetworkKey: String)
    }

    var workerListener: WorkerListener? = null
    var mBundle: Bundle? = null
    var mUserAdId: String? = null
    var customParams: Map<String, String>? = null
    var mIsSdkInitialized = false
    var mIsLoading = false
    var mIsPlaying = false
    private var mAppId = ""
    private var mMediator: BaseMediatorCommon? = null
    private var mPlayingContentId: String? = null

    /** Log prefix: the network's name and key. */
    val name: String
        get() = "${getAdNetworkName()}(${getAdNetworkKey()}): "

    abstract fun getAdNetworkKey(): String
    abstract fun getAdNetworkName(): String
    abstract fun isProvideTestMode(): Boolean
    abstract fun isCheckParams(bundle: Bundle?): Boolean
    abstract val isSdkInitialized: Boolean
    abstract fun isPrepared(): Boolean
    abstract fun initWorker()

    /**
     * Takes the params, user ad id and app id of the ad info entry; initializes the worker only when
     * its params pass its check, and tells whether they did.
     */
    fun init(adInfoDetail: AdInfoDetail?, mediator: BaseMediatorCommon?): Boolean {
        mMediator = mediator
        mAppId = adInfoDetail?.appId ?: mediator?.mGetInfo?.appId ?: ""
        mBundle = adInfoDetail?.convertParamToBundle()
        mUserAdId = adInfoDetail?.userAdId
        if (!isCheckParams(mBundle)) {
            return false
        }
        initWorker()
        return true
    }

    open fun prepareAd() {
        mIsLoading = true
    }

    open fun play() {
        AdfurikunSdk.isAdPlaying = true
    }

    open fun destroy() {
        mIsLoading = false
        mIsPlaying = false
        workerListener = null
    }

    fun getAppId(): String = mAppId
    fun getBaseMediatorCommon(): BaseMediatorCommon? = mMediator
    /** The id the app is checked under, from the params; blank when it has none. */
    fun getChkappid(): String = mBundle?.getString("chkappid") ?: ""
    fun getDeviceId(): String? = AdfurikunSdk.appContext?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }

    fun setPlayingContentId(contentId: String?) {
        mPlayingContentId = contentId
    }

    fun logDebug(message: String) = LogUtil.d("adfurikun", name + message)

    fun notifyPrepareSuccess() {
        mIsLoading = false
        post { it.onPrepareSuccess(getAdNetworkKey()) }
    }

    fun notifyLoadFail(error: AdNetworkError) {
        mIsLoading = false
        post { it.onLoadFail(error) }
    }

    fun notifyStartPlaying() = post { it.onStartPlaying(getAdNetworkKey()) }

    fun notifyFinishPlaying() = post { it.onFinishPlaying(getAdNetworkKey()) }

    /** statusCode is the HTTP status of the content the play came from. */
    fun notifyAdFailed(errorCode: Int, errorMessage: String, statusCode: Int, type: AdfurikunMovieError.MovieErrorType) {
        mIsPlaying = false
        val error = AdfurikunMovieError(type, listOf(AdNetworkError(getAdNetworkKey(), errorCode, errorMessage)))
        post { it.onFailedPlaying(getAdNetworkKey(), error) }
    }

    fun notifyAdClose() = post { it.onAdClose(getAdNetworkKey()) }

    /** Ends the play: the worker no longer counts as playing its content. */
    fun finishResult() {
        mIsPlaying = false
        mPlayingContentId = null
    }

    /** Listener calls go through the main thread handler when there is one. */
    private fun post(call: (WorkerListener) -> Unit) {
        val handler = AdfurikunSdk.mainThreadHandler
        if (handler == null) workerListener?.let(call) else handler.post { workerListener?.let(call) }
    }
}
