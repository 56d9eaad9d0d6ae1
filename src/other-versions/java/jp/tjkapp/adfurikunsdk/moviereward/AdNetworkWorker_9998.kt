/*
 * Serves the SDK's own reward ads from downloaded content files instead of a third-party network.
 * initWorker reads the options bundle, builds contentUrls and creates the download manager.
 * onPrepare first checks the daily playback cap, then walks contentUrls one file at a time. Each
 * file comes from a valid cache entry or a fresh download, the listener advances the index, and
 * the last step reports success or error based on how many files are prepared. Every download
 * outcome is sent as an event array. play hands this worker to the AdfurikunRewardAd screen
 * through a static setter, and that screen calls back startPlaying, finishPlaying, adClick and
 * adClose.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import com.xshield.dc
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONObject

class AdNetworkWorker_9998 : AdNetworkWorker() {

    /**
     * Option keys whose values arrive as strings in the extras bundle; the numeric ones are parsed
     * with toIntOrNull in initWorker.
     */
    companion object {
        const val CONTENT_DIR = "rewardad"
        const val DEFAULT_CLOSE_SEC = 5
        const val KEY_CONTENTS_ID = "contents_id"
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_SKIP_SEC = "skip_sec"
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_LP_URL = "lp_url"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_CLICK_VALID_TIMING = "click_valid_timing"
        const val KEY_AD_CLOSE_BEFORE_TRANSITION = "ad_close_before_transition"
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency" /* 自社広告の再生回数上限 */
    }

    /**
     * initWorker picks ALWAYS only when the option parses to exactly 1; any other value, or a
     * missing option, leaves FINISH.
     */
    enum class ClickValidTiming{
        FINISH, ALWAYS
    }

    /**
     * Set to -1 when the option is missing or not a number; isSkipEnable requires a value above 0.
     */
    var skipSec = 0
    /**
     * Only the value 1 turns on the in-house flag passed to the download manager constructor.
     */
    var isInHouseContents = 0
    var playedEventInterval = 0
    var clickValidTiming = ClickValidTiming.FINISH
    /**
     * initWorker stores only 0 or 1 here, with 1 only for an option value of exactly 1.
     */
    var adCloseBeforeTransition = 0

    // 広告再生回数上限
    var playbackFrequency = 0

    /**
     * Order matters: in non-image mode index 0 is the content file and index 1 is the end card.
     */
    val contentUrls = arrayListOf<String>()

    /**
     * Stays null until initWorker finds at least one URL and goes back to null in destroy; while
     * null, onPrepare stops after the frequency check.
     */
    private var downloadManager: AdfurikunAdDownloadManager? = null
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    /**
     * Position in contentUrls of the file being handled; reset to 0 on each prepare, at the end of
     * the queue and in destroy.
     */
    private var downloadIndex = 0

    /**
     * Read from a bundle key built from a fixed prefix plus the region country code, so each
     * region can have its own end card.
     */
    var endCardImageUrl = ""

    var contentsId = ""
    /**
     * 1 means every URL is an image file; 0 switches to two-file mode (first content URL plus end
     * card).
     */
    var isImageContents = 1
    var lpUrl = ""
    var privacyPolicyUrl = ""
    /**
     * initWorker replaces non-positive or unparsable values with DEFAULT_CLOSE_SEC, so this stays
     * above 0.
     */
    var closeSec = DEFAULT_CLOSE_SEC

    /**
     * Built once and reused for every download. A failed file only sends a failure event; the
     * index still advances and the queue continues, so one bad URL does not stop the rest.
     */
    private fun getDownloadListener(): AdfurikunAdDownloadManager.Listener {
        if (downloadListener == null) {
            downloadListener = object : AdfurikunAdDownloadManager.Listener {
                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                    if (response.isCached) {
                        sendImageRewardDownloadCache(response.contentsUrl, response.contentFilePath)
                    } else {
                        if (response.isSuccess) {
                            sendImageRewardDownloadSuccess(response)
                        } else {
                            sendImageRewardDownloadFailed(response)
                        }
                    }

                    downloadIndex++
                    processDownloadQueue()
                }
            }
        }
        return downloadListener!!
    }

    /**
     * Handles one URL per call. On a cache hit it recurses at once; otherwise it returns and the
     * listener re-enters after the download. Example with 3 URLs and only the first cached: index
     * 0 sends a cache event, index 1 starts a download, the listener moves to 2, then 3 reaches
     * the else branch.
     */
    @Synchronized
    private fun processDownloadQueue()
    {
        if (contentUrls.size > downloadIndex) /* まだ次のファイルがある */ {

            downloadManager?.also { manager ->

                val targetUrl = contentUrls[downloadIndex]

                /* キャッシュ済みか確認 */
                val cachedFile = manager.setupValidAdCacheDownloadedFile(targetUrl)

                // A null result means no usable cached copy, so the file is fetched again.
                if (cachedFile == null) {
                    manager.startDownload(contentUrls[downloadIndex])

                } else /* キャッシュがあったらスキップ */ {

                    sendImageRewardDownloadCache(targetUrl, cachedFile)

                    downloadIndex++
                    processDownloadQueue()
                }
            }

        } else /* ダウンロード終わり */ {

            // Reset before the readiness check so the next prepare starts from the first URL.
            downloadIndex = 0
            // 画像コンテンツでない場合、コンテンツとエンドカードの2件が揃ったら準備完了
            // 画像だったらファイルを一件以上保存したら準備完了とする
            if ((isImageContents == 0 && preparedAdList().size == 2) || (isImageContents == 1 && preparedAdList().isNotEmpty())) {
                notifyPrepareSuccess()
            } else {
                notifyError(
                    AdNetworkError(getAdNetworkKey())
                )
            }
        }
    }

    /**
     * Skips sending when getMediatorCommon returns null.
     */
    private fun sendEventInfo(informationArray: JSONArray)
    {
        // イベント送信
        getMediatorCommon()?.also {
            AdfurikunEventTracker.sendInfo(it, dc.`ʏ͔ǌɑ`(-1368387836), informationArray, getAdNetworkKey())
        }
    }

    /**
     * Each array entry is an object with the same two keys (name and value). This one records a
     * status marker, URL, size, elapsed time, speed and downloadIndex. The index still points at
     * this file because the listener increments it only after this call.
     */
    fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response)
    {
        val informationArray = JSONArray()
        informationArray.put(
            JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916)).put(dc.`_͎ɍɒ_`(-2047042803), dc.`Ɏ̑ˎƓ`(-412933525))
        )
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`Əˑɓ_`(515988936)).put(dc.`_͎ɍɒ_`(-2047042803), response.contentsUrl))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`_̓ȏƒǑ`(1861047673)).put(dc.`_͎ɍɒ_`(-2047042803), response.contentsSize.toString()))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʒʔ̔Ɠ`(-1399475510)).put(dc.`_͎ɍɒ_`(-2047042803), response.elapsedTime.toString()))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1368361100)).put(dc.`_͎ɍɒ_`(-2047042803), response.downloadSpeed.toString()))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ǌƑˎˌ`(-161370090)).put(dc.`_͎ɍɒ_`(-2047042803), downloadIndex.toString()))

        // キャッシュ情報 (このファイルの情報)
        AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(response.contentFilePath)?.also { informationArray.put(it) }

        sendEventInfo(informationArray)
    }

    /**
     * Sends only the status marker, URL and cache info; with a null or unconvertible path, the
     * cache entry is left out.
     */
    fun sendImageRewardDownloadCache(contentsUrl: String, contentFilePath: File?)
    {
        val informationArray = JSONArray()
        informationArray.put(
            JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916)).put(dc.`_͎ɍɒ_`(-2047042803), dc.`ʏ͔ǌɑ`(-1368361268))
        )
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`Əˑɓ_`(515988936)).put(dc.`_͎ɍɒ_`(-2047042803), contentsUrl))

        // キャッシュ情報 (このファイルの情報)
        AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(contentFilePath)?.also { informationArray.put(it) }

        sendEventInfo(informationArray)
    }

    /**
     * Unlike the success event, this adds the error message and the partial downloaded size, and
     * has no cache info entry.
     */
    fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response)
    {
        val informationArray = JSONArray()
        informationArray.put(
            JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916)).put(dc.`_͎ɍɒ_`(-2047042803), dc.`_̓ȏƒǑ`(1861047577))
        )
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`Əˑɓ_`(515988936)).put(dc.`_͎ɍɒ_`(-2047042803), response.contentsUrl))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`_̓ȏƒǑ`(1861047673)).put(dc.`_͎ɍɒ_`(-2047042803), response.contentsSize.toString()))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʒʔ̔Ɠ`(-1399475510)).put(dc.`_͎ɍɒ_`(-2047042803), response.elapsedTime.toString()))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1368361100)).put(dc.`_͎ɍɒ_`(-2047042803), response.downloadSpeed.toString()))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`_͎ɍɒ_`(-2049133675)).put(dc.`_͎ɍɒ_`(-2047042803), response.errorMessage))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʒʔ̔Ɠ`(-1399475934)).put(dc.`_͎ɍɒ_`(-2047042803), response.downloadedContentsSize.toString()))
        informationArray.put(JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ǌƑˎˌ`(-161370090)).put(dc.`_͎ɍɒ_`(-2047042803), downloadIndex.toString()))

        sendEventInfo(informationArray)
    }

    /**
     * Passes getMediatorCommon straight to sendInfo, without the null check done in sendEventInfo.
     */
    fun sendApplicationStateEvent(isForeground: Boolean)
    {
        val informationArray = JSONArray()
        informationArray.put(
            JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916)).put(dc.`_͎ɍɒ_`(-2047042803), if (isForeground) "foreground" else "background")
        )

        AdfurikunEventTracker.sendInfo(getMediatorCommon(), dc.`ǌƑˎˌ`(-161559930), informationArray, getAdNetworkKey())
    }

    fun sendDisplayedCloseButtonEvent()
    {
        val informationArray = JSONArray()
        informationArray.put(
            JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1369450916)).put(dc.`_͎ɍɒ_`(-2047042803), dc.`ǌƑˎˌ`(-161560034))
        )

        AdfurikunEventTracker.sendInfo(getMediatorCommon(), dc.`_̓ȏƒǑ`(1861046993), informationArray, getAdNetworkKey())
    }

    fun sendPlayedIntervalEvent(seconds: Int)
    {
        val informationArray = JSONArray()
        informationArray.put(
            JSONObject().put(dc.`_͎ɍɒ_`(-2047376651), dc.`_͎ɍɒ_`(-2047347587)).put(dc.`_͎ɍɒ_`(-2047042803), seconds.toString())
        )

        AdfurikunEventTracker.sendInfo(getMediatorCommon(), dc.`ǌƑˎˌ`(-161558570), informationArray, getAdNetworkKey())
    }

    /**
     * Over the playback cap, the prepared list is cleared so isPrepared turns false, and the error
     * is reported before any download starts.
     */
    override fun onPrepare() {

        if (!checkFrequency()) {
            downloadIndex = 0
            downloadManager?.prepareAdList?.clear()

            notifyError(AdNetworkError(getAdNetworkKey()))
            LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʒʔ̔Ɠ`(-1399476102))
            return
        }

        // super.onPrepare runs only when a manager exists; clearing the prepared list first makes
        // readiness reflect this round only.
        downloadManager?.also {
            super.onPrepare()

            downloadIndex = 0
            downloadManager?.prepareAdList?.clear()
            processDownloadQueue()
        }
    }

    /**
     * Drops URLs, manager and listener, so a later prepare does nothing beyond the frequency check
     * until initWorker runs again.
     */
    override fun destroy() {
        super.destroy()

        contentUrls.clear()
        downloadIndex = 0

        downloadManager?.destroy()
        downloadManager = null

        downloadListener = null
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    /**
     * The adnw state is INITIALIZING while options are read and NOTHING afterwards. Each parse
     * sits in its own try, so an exception leaves that field at its previous value.
     */
    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʎɎǒˏ`(786240175))

        FileUtil.saveAdnwState(context, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

        try {
            isImageContents = extras?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (ex: Exception) { }

        val options = extras
        // URL lists are keyed by the region's country code; other regions' lists are ignored.
        val urlList = options?.getStringArrayList(Util.countryCodeFromRegion)

        if (urlList != null && urlList.isNotEmpty()) {
            // Example: list [a, b] with isImageContents 0 gives contentUrls [a]; the end card is
            // appended later, giving [a, endCard].
            if (isImageContents == 0) /* 画像コンテンツでない場合は先頭の1件のみ使う */ {
                contentUrls.add(urlList[0])
            } else {
                contentUrls.addAll(urlList)
            }
        }

        endCardImageUrl = options?.getString(dc.`Əˑɓ_`(515974752) + Util.countryCodeFromRegion).orEmpty()

        contentsId = options?.getString(dc.`Ɏ̑ˎƓ`(-412523221)).orEmpty()

        try {
            skipSec = options?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (ex: Exception) { }

        try {
            isInHouseContents = options?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (ex: Exception) { }

        lpUrl = options?.getString(dc.`ʒʔ̔Ɠ`(-1399474318)).orEmpty()
        privacyPolicyUrl = options?.getString(dc.`ǌƑˎˌ`(-161384074)).orEmpty()

        try {
            // Example: "0", "-3" or "abc" all yield 5; "8" yields 8.
            closeSec = (options?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC).let {
                if (it > 0) { it } else { DEFAULT_CLOSE_SEC }
            }
        } catch (ex: Exception) { }

        try {
            playedEventInterval = options?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (ex: Exception) { }

        try {
            clickValidTiming = if (options?.getString(KEY_CLICK_VALID_TIMING)?.toIntOrNull() == 1) ClickValidTiming.ALWAYS else ClickValidTiming.FINISH
        } catch (ex: Exception) { }

        try {
            adCloseBeforeTransition = if (options?.getString(KEY_AD_CLOSE_BEFORE_TRANSITION)?.toIntOrNull() == 1) 1 else 0
        } catch (ex: Exception) { }

        try {
            playbackFrequency = options?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (ex: Exception) { }

        // Appended after the content URL so the end card is always second in two-file mode.
        if (isImageContents == 0) {
            if (endCardImageUrl.isNotBlank()) {
                contentUrls.add(endCardImageUrl)
            }
        }

        // With no URLs, no manager is created and mIsSdkInitialized stays unchanged.
        if (contentUrls.isNotEmpty()) {
            val manager = AdfurikunAdDownloadManager(dc.`ʒʔ̔Ɠ`(-1399474510), isInHouseContents == 1)

            val adInfoConfig = getMediatorCommon()?.mGetInfo?.adInfo?.adInfoConfig
            // Free-space and cache-count limits come from the ad info config and may be null when
            // that config is missing.
            manager.init(getDownloadListener(), adInfoConfig?.inhouseAdEnoughFreeSpace, adInfoConfig?.inhouseAdMaxCacheCount)

            mIsSdkInitialized = true
            downloadManager = manager
        }

        FileUtil.saveAdnwState(context, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
    }

    override fun getAdNetworkKey(): String {
        return "9998"
    }

    override fun getAdNetworkName(): String {
        return "Own Company Ads"
    }

    /**
     * True only when the region-keyed URL list has at least one entry; the end card option is not
     * checked here.
     */
    override fun isCheckParams(options: Bundle?): Boolean {

        options?.apply {
            getStringArrayList(Util.countryCodeFromRegion)?.also { value ->
                if (0 < value.size) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Uses the same file-count rule as the end of processDownloadQueue, and also requires that no
     * load is in progress.
     */
    override fun isPrepared(): Boolean {
        val prepared = ((isImageContents == 0 && preparedAdList().size == 2) || (isImageContents == 1 && preparedAdList().isNotEmpty())) && !mIsLoading

        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʒʔ̔Ɠ`(-1399474686) + prepared)
        return prepared
    }

    /**
     * Returns the manager's prepared list when there is one, otherwise a new empty list, so
     * callers never get null.
     */
    fun preparedAdList(): ArrayList<File> {
        downloadManager?.also { manager ->
            manager.existPrepareAdList()?.also {
                return it
            }
        }

        return arrayListOf()
    }

    /**
     * The worker is handed over through a static setter before the activity starts, so the screen
     * can find it. With no current activity nothing is shown and mIsPlaying stays unchanged.
     */
    override fun play() {
        super.play()

        AdfurikunSdk.getCurrentActivity()?.also { activity ->

            mIsPlaying = true

            AdfurikunRewardAd.setSAdNetworkWorker(this)

            activity.startActivity(Intent(activity, AdfurikunRewardAd::class.java))
        }
    }

    /**
     * Increments the count that checkFrequency compares against playbackFrequency, then reports
     * the impression.
     */
    fun startPlaying()
    {
        FileUtil.incrementInHouseAdFrequency(mUserAdId)

        showAd()
    }

    fun finishPlaying()
    {
        notifyFinishPlaying()
    }

    /**
     * Always reports the fixed code 200 with INTERNAL_ERROR, alongside the given code and message.
     */
    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "")
    {
        notifyPlayError(errorCode, errorMessage, 200, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
    }

    fun adClick()
    {
        notifyClick()
    }

    /**
     * The close is reported before resources are released.
     */
    fun adClose()
    {
        notifyAdClose()

        releaseResources()
    }

    /**
     * Needs a positive skipSec and the base class's canSkip to both agree.
     */
    fun isSkipEnable(): Boolean = (skipSec > 0 && canSkip())

    /**
     * A playbackFrequency of 0 means no cap. When today's formatted date equals the stored
     * last-impression date, playback is allowed only below the cap: with a cap of 3, a count of 2
     * passes and 3 fails. On a different date, the stored date is removed and playback is allowed.
     */
    fun checkFrequency(): Boolean {
        // checks the entitlement of playback frequency.
        if (playbackFrequency == 0) return true

        val dateFormat = SimpleDateFormat(dc.`Əˑɓ_`(515974920), Locale.getDefault())
        val dateString = dateFormat.format(Date())
        if (dateString == FileUtil.inHouseAdLastImpDate) {
            val freq = FileUtil.getInHouseAdFrequency(mUserAdId)
            LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ǌƑˎˌ`(-161565066) + freq + dc.`ʏ͔ǌɑ`(-1370128044) + playbackFrequency)
            return freq < playbackFrequency
        } else {
            FileUtil.removeInHouseAdLastImpDate()
            return true
        }
    }

    /**
     * True only after initWorker created a download manager.
     */
    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }
}
