/*
 * Runs the in-house ad network keyed "9998": it reads content URLs and playback settings from the
 * mediation options bundle, downloads those contents one at a time, and reports a load success
 * once enough files are prepared. initWorker must run first, because it fills the fields and
 * creates the download manager that loadAd depends on. loadAd checks a daily frequency cap, resets
 * the queue and enters processDownloadQueue, which the download listener re-enters after each
 * file. Every download, failure or cache hit is reported to the event tracker as a JSON array of
 * key/value objects. After a successful load, an AdfurikunInHouseNativeAd provides the view and
 * playback, and each movie start increments the stored frequency count.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.xshield.dc

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

import org.json.JSONArray
import org.json.JSONObject

class NativeAdWorker_9998 : NativeAdWorker() {

    /**
     * Assigned only when the download queue finishes with enough prepared files; isPrepared,
     * getNativeAdView, resizing and playback all depend on it being non-null, and destroy clears
     * it.
     */
    private var inHouseAd: AdfurikunInHouseNativeAd? = null

    /**
     * Ordered download queue. For movie contents (isImageContents == 0) it holds the first
     * regional URL plus the end card URL; for image contents it holds every regional URL.
     */
    val contentUrls = ArrayList<String>()
    var endCardImageUrl = ""
    var contentsId = ""
    /**
     * 1 selects image contents and 0 selects movie contents; processDownloadQueue tests only these
     * two values when deciding whether the load succeeded.
     */
    var isImageContents = 1
    var lpUrl = ""
    var privacyPolicyUrl = ""
    /**
     * Starts at 0, but initWorker sets it to -1 when the option is missing or not numeric.
     */
    var skipSec = 0
    /**
     * Falls back to DEFAULT_CLOSE_SEC when the option is missing, not numeric, zero or negative.
     */
    var closeSec = DEFAULT_CLOSE_SEC
    var isInHouseContents = 0
    var playedEventInterval = 0
    /**
     * Daily impression cap enforced by checkFrequency; 0 disables the cap.
     */
    var playbackFrequency = 0
    /**
     * initWorker sets ALWAYS only when the option parses to 1; any other value, including a
     * missing one, gives FINISH.
     */
    var clickValidTiming = ClickValidTiming.FINISH

    private var downloadManager: AdfurikunAdDownloadManager? = null
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    /**
     * Position of the next URL in contentUrls; it is also sent in the event info.
     */
    private var downloadIndex: Int = 0

    enum class ClickValidTiming {
        FINISH,
        ALWAYS
    }

    /**
     * [Listener] Ad download listener.
     */
    private fun getDownloadListener(): AdfurikunAdDownloadManager.Listener {
        // Built lazily once and reused across loads; destroy drops it, so the next initWorker
        // builds a fresh one.
        if (downloadListener == null) {
            downloadListener = object : AdfurikunAdDownloadManager.Listener {
                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {

                    // Whether the file was cached, downloaded or failed, the index still advances,
                    // so one failed file does not stop the rest of the queue; the outcome is
                    // judged later from the prepared list size.
                    if (response.isCached) {
                        sendImageRewardDownloadCache(response.contentsUrl, response.contentFilePath)
                    }
                    else {
                        if (response.isSuccess) {
                            sendImageRewardDownloadSuccess(response)
                        }
                        else {
                            sendImageRewardDownloadFailed(response)
                        }
                    }
                    downloadIndex++
                    processDownloadQueue()
                }
            }
        }
        return downloadListener as AdfurikunAdDownloadManager.Listener
    }

    /**
     * Synchronized on this worker because loadAd and the listener callback both enter here; the
     * lock is reentrant, so the recursive calls below do not block.
     */
    @Synchronized
    private fun processDownloadQueue() {
        // Items are handled one at a time in list order. downloadIndex is the index of the next
        // URL, and the listener advances it after each download and calls back in here.
        if (contentUrls.size > downloadIndex) {
            downloadManager?.also {
                val url = contentUrls[downloadIndex]
                // A valid cached file skips the network and recurses to the next index. For
                // example, with three URLs all cached, it recurses three times and then reaches
                // the else branch with downloadIndex 3.
                val cached = it.setupValidAdCacheDownloadedFile(url)
                if (cached != null) {
                    sendImageRewardDownloadCache(url, cached)
                    downloadIndex++
                    processDownloadQueue()
                } else {
                    it.startDownload(contentUrls[downloadIndex])
                }
            }
        }
        else {
            // Reset so that the next load starts again from the first URL.
            downloadIndex = 0

            // Movie contents need exactly two prepared files, the movie and the end card, while
            // image contents need at least one. For example, if a movie's end card download
            // failed, only one file is prepared and the load fails.
            if ((isImageContents == 0 && preparedAdList().size == 2) || (isImageContents == 1 && preparedAdList().isNotEmpty())) {
                val info = AdfurikunNativeAdInfo(this, getAdNetworkKey(), mUserAdId)
                info.mediaTypeStatus = "Movie"
                val context = AdfurikunSdk.appContext
                if (context == null) {
                    notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                    return
                }

                // The static reference is set before construction; the view size is taken from the
                // view holder, or 0 when there is none.
                AdfurikunInHouseNativeAd.sAdNetworkWorker = this
                inHouseAd = AdfurikunInHouseNativeAd(context, getMediatorCommon()?.mViewHolder?.width ?: 0, getMediatorCommon()?.mViewHolder?.height ?: 0)

                // Sent only after inHouseAd is assigned, so isPrepared already returns true when
                // listeners are notified.
                notifyLoadSuccess(info)
            }
            else {
                notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            }
        }
    }

    /**
     * [Listener] Delivers image reward download-related information.
     */
    private fun sendInformation(informationArray: JSONArray) {
        // Nothing is sent when there is no mediator common.
        val common = getMediatorCommon() ?: return
        AdfurikunEventTracker.sendInfo(common, dc.`ʏ͔ǌɑ`(-1368387836), informationArray, getAdNetworkKey())
    }

    private fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val eventKey = dc.`_͎ɍɒ_`(-2047376651)
        val eventValue = dc.`_͎ɍɒ_`(-2047042803)
        val informationArray = JSONArray()
        // The first entry identifies the event kind and differs between the success, failure and
        // cache reports. The downloadIndex sent below is the index of the item just finished,
        // because the listener increments it only after this returns.
        informationArray.put(JSONObject().put(eventKey, dc.`ʏ͔ǌɑ`(-1369450916)).put(eventValue, dc.`Ɏ̑ˎƓ`(-412933525)))
        informationArray.put(JSONObject().put(eventKey, dc.`Əˑɓ_`(515988936)).put(eventValue, response.contentsUrl))
        informationArray.put(JSONObject().put(eventKey, dc.`_̓ȏƒǑ`(1861047673)).put(eventValue, response.contentsSize.toString()))
        informationArray.put(JSONObject().put(eventKey, dc.`ʒʔ̔Ɠ`(-1399475510)).put(eventValue, response.elapsedTime.toString()))
        informationArray.put(JSONObject().put(eventKey, dc.`ʏ͔ǌɑ`(-1368361100)).put(eventValue, response.downloadSpeed.toString()))
        informationArray.put(JSONObject().put(eventKey, dc.`ǌƑˎˌ`(-161370090)).put(eventValue, downloadIndex.toString()))

        // Metadata for the cached file is appended only when it can be built.
        val cachedJson = AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(response.contentFilePath)
        if (cachedJson != null) {
            informationArray.put(cachedJson)
        }

        sendInformation(informationArray)
    }

    private fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        val eventKey = dc.`_͎ɍɒ_`(-2047376651)
        val eventValue = dc.`_͎ɍɒ_`(-2047042803)
        val informationArray = JSONArray()
        informationArray.put(JSONObject().put(eventKey, dc.`ʏ͔ǌɑ`(-1369450916)).put(eventValue, dc.`_̓ȏƒǑ`(1861047577)))
        informationArray.put(JSONObject().put(eventKey, dc.`Əˑɓ_`(515988936)).put(eventValue, response.contentsUrl))
        informationArray.put(JSONObject().put(eventKey, dc.`_̓ȏƒǑ`(1861047673)).put(eventValue, response.contentsSize.toString()))
        informationArray.put(JSONObject().put(eventKey, dc.`ʒʔ̔Ɠ`(-1399475510)).put(eventValue, response.elapsedTime.toString()))
        informationArray.put(JSONObject().put(eventKey, dc.`ʏ͔ǌɑ`(-1368361100)).put(eventValue, response.downloadSpeed.toString()))
        // Failure reports also add the error message and the number of bytes downloaded before the
        // failure.
        informationArray.put(JSONObject().put(eventKey, dc.`_͎ɍɒ_`(-2049133675)).put(eventValue, response.errorMessage))
        informationArray.put(JSONObject().put(eventKey, dc.`ʒʔ̔Ɠ`(-1399475934)).put(eventValue, response.downloadedContentsSize.toString()))
        informationArray.put(JSONObject().put(eventKey, dc.`ǌƑˎˌ`(-161370090)).put(eventValue, downloadIndex.toString()))
        sendInformation(informationArray)
    }

    /**
     * Called both by the listener, when the manager reports a cached file, and by
     * processDownloadQueue's own cache check; it sends only the event kind, the URL and the cache
     * file metadata.
     */
    fun sendImageRewardDownloadCache(contentsUrl: String, contentFilePath: File?) {
        val eventKey = dc.`_͎ɍɒ_`(-2047376651)
        val eventValue = dc.`_͎ɍɒ_`(-2047042803)
        val informationArray = JSONArray()
        informationArray.put(JSONObject().put(eventKey, dc.`ʏ͔ǌɑ`(-1369450916)).put(eventValue, dc.`ʏ͔ǌɑ`(-1368361268)))
        informationArray.put(JSONObject().put(eventKey, dc.`Əˑɓ_`(515988936)).put(eventValue, contentsUrl))

        val cachedJson = AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(contentFilePath)
        if (cachedJson != null) {
            informationArray.put(cachedJson)
        }
        sendInformation(informationArray)
    }

    /**
     * Returns true when no cap is set. If the formatted current time equals the stored last
     * impression date, it allows the load only while the stored count is below the cap; with a cap
     * of 3 and a count of 3 it returns false. Otherwise it removes the stored date and allows the
     * load.
     */
    fun checkFrequency(): Boolean {
        if (playbackFrequency == 0) {
            return true
        }

        val sdf = SimpleDateFormat(dc.`Əˑɓ_`(515974920), Locale.getDefault())
        val now = sdf.format(Date())

        if (now == FileUtil.inHouseAdLastImpDate) {
            val frequency = FileUtil.getInHouseAdFrequency(mUserAdId)
            LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ǌƑˎˌ`(-161565066) + frequency + dc.`ʏ͔ǌɑ`(-1370128044) + playbackFrequency)
            return frequency < playbackFrequency
        } else {
            FileUtil.removeInHouseAdLastImpDate()
            return true
        }
    }

    /**
     * Empty when there is no download manager, so neither prepared-count test in
     * processDownloadQueue can pass.
     */
    fun preparedAdList() = downloadManager?.existPrepareAdList() ?: ArrayList<File>()

    fun onClick() {
        notifyClick()
    }

    fun finishPlaying() {
        notifyMovieFinish(true)
    }

    /**
     * Reports an internal error with the given code and message, which default to 0 and an empty
     * string.
     */
    fun failedPlaying(errorCode: Int = 0,
                      errorMessage: String = "") {
        notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR),
                errorCode, errorMessage, 200)
    }

    override fun getAdNetworkKey() = "9998"

    override fun getAdNetworkName() = "Own Company Ads"

    override fun getNativeAdView(): View? {
        return inHouseAd?.mainView
    }

    /**
     * The layout params are replaced as well, so the view takes the new size inside its
     * FrameLayout parent.
     */
    override fun changeAdSize(width: Int, height: Int) {
        inHouseAd?.also {
            it.changeAdSize(width, height)
            it.mainView?.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    /**
     * True only when options hold a non-empty string list under the current region's country code
     * key; null options give false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        options?.apply {
            return (getStringArrayList(Util.getCountryCodeFromRegion())?.size ?: 0) > 0
        }
        return false
    }

    override fun isPrepared(): Boolean {
        return inHouseAd != null
    }

    /**
     * Each numeric option is parsed with toIntOrNull, so a non-numeric value falls back to its
     * default instead of throwing.
     */
    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʎɎǒˏ`(786240175))
        val context = getContext()
        FileUtil.saveAdnwState(context, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

        try {
            isImageContents = getOptions()?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (_: Exception) {}

        // Movie mode keeps only the first URL, and the end card is appended further down.
        getOptions()?.getStringArrayList(Util.getCountryCodeFromRegion())?.also {
            if (it.isNotEmpty()) {
                if (isImageContents == 0) {
                    contentUrls.add(it[0])
                } else {
                    contentUrls.addAll(it)
                }
            }
        }
        endCardImageUrl = getOptions()?.getString(dc.`Əˑɓ_`(515974752) + Util.getCountryCodeFromRegion()) ?: ""
        contentsId = getOptions()?.getString(dc.`Ɏ̑ˎƓ`(-412523221)) ?: ""

        try {
            skipSec = getOptions()?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (_: Exception) {}

        try {
            isInHouseContents = getOptions()?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (_: Exception) {}

        lpUrl = getOptions()?.getString(dc.`ʒʔ̔Ɠ`(-1399474318)) ?: ""
        privacyPolicyUrl = getOptions()?.getString(dc.`ǌƑˎˌ`(-161384074)) ?: ""

        try {
            closeSec = getOptions()?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        } catch (_: Exception) {}

        try {
            playedEventInterval = getOptions()?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (_: Exception) {}

        try {
            playbackFrequency = getOptions()?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (_: Exception) {}

        try {
            clickValidTiming = when (getOptions()?.getString(KEY_CLICK_VALID_TIMING)?.toIntOrNull()) {
                1 -> ClickValidTiming.ALWAYS
                else -> ClickValidTiming.FINISH
            }
        } catch (_: Exception) {}

        // Appended after the movie URL, giving the two-item queue that processDownloadQueue
        // expects for movie contents.
        if (isImageContents == 0 && endCardImageUrl.isNotBlank()) {
            contentUrls.add(endCardImageUrl)
        }

        if (contentUrls.isNotEmpty()) {
            // Created only when there is something to download; without it, loadAd returns without
            // notifying anything. The cache limits come from the ad info config and may be null.
            downloadManager = AdfurikunAdDownloadManager(dc.`ʒʔ̔Ɠ`(-1399474510), isInHouseContents == 1).also {
                val adInfoConfig = getMediatorCommon()?.mGetInfo?.adInfo?.adInfoConfig
                it.init(getDownloadListener(), adInfoConfig?.inhouseAdEnoughFreeSpace, adInfoConfig?.inhouseAdMaxCacheCount)
            }
        }
        FileUtil.saveAdnwState(context, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
        mIsSdkInitialized = true
    }

    override fun loadAd() {
        // The frequency cap is checked before any download starts, so a capped load fails right
        // away.
        if (checkFrequency() == false) {
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʎɎǒˏ`(785917575))
            return
        }

        downloadManager?.apply {
            downloadIndex = 0
            // Clears files prepared by an earlier load so that the counts in processDownloadQueue
            // reflect only this load.
            prepareAdList?.clear()
            processDownloadQueue()
            // Runs after processDownloadQueue returns; if every file was cached, load success has
            // already been notified by then.
            super.loadAd()
        }
    }

    override fun pause() {
        inHouseAd?.pause()
        super.pause()
    }

    override fun resume() {
        inHouseAd?.resume()
        super.resume()
    }

    /**
     * The media player is set up only after the base play step, followed by the viewable checker.
     */
    override fun play() {
        super.play()
        inHouseAd?.setupMediaPlayer()
        createViewableChecker()
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    /**
     * Resizes only once the ad is prepared; before that, inHouseAd is null.
     */
    override fun setup(width: Int, height: Int) {
        if (isPrepared()) {
            inHouseAd?.also {
                it.changeAdSize(width, height)
                it.mainView?.layoutParams = FrameLayout.LayoutParams(width, height)
            }
        }
    }

    override fun notifyMovieStart() {
        inHouseAd?.movieStart()
        // Each movie start raises the stored count that checkFrequency compares with
        // playbackFrequency.
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        super.notifyMovieStart()
    }

    /**
     * Empties the queue and drops the manager, listener and ad, so initWorker must run again
     * before another load can download anything.
     */
    override fun destroy() {
        super.destroy()
        contentUrls.clear()
        downloadIndex = 0

        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null
        inHouseAd = null
    }

    companion object {
        internal const val KEY_CONTENTS_ID = "contents_id"
        internal const val KEY_LP_URL = "lp_url"
        internal const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        internal const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        internal const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"
        internal const val KEY_SKIP_SEC = "skip_sec"
        internal const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        internal const val KEY_CLOSE_SEC = "close_sec"
        internal const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        internal const val KEY_CLICK_VALID_TIMING = "click_valid_timing"

        // default
        internal const val DEFAULT_CLOSE_SEC = 5

        internal const val CONTENT_DIR = "rewardad"
    }
}
