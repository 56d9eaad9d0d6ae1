/*
 * Sends RTB tracking events for a list of URLs, one at a time, through a primary tracker. Events
 * that use up their retries go to a second tracker that queues them again. Each tracker gets its
 * own listener, which logs progress and hands max-retry events to the failed tracker's enqueue.
 * The init block attaches the listeners once, on first access. Each URL is sent separately, so an
 * exception on one URL does not stop the rest.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking

import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

/**
 * RTB Tracking Tracker module for Adfurikun SDK(Video ads).
 */
object AdfurikunRTBTrackingTracker {
    private val TAG = AdfurikunRTBTrackingTracker::class.java.simpleName

    private val rtbTracker = GlossomAdsRTBTrackingTracker()
    private val failedRtbTracker = GlossomAdsFailedRTBTrackingTracker()
    /**
     * Listener for the primary tracker. Besides logging, onMaxRetryCount moves the event, with its
     * retry count and compression setting, into the failed tracker's queue.
     */
    private val trackerListener = object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        override fun onStartEvent(url: String?, uniqueId: String?) {
            LogUtil.i(dc.`_̓ȏƒǑ`(1861167593), TAG + dc.`Ɏ̑ˎƓ`(-412321341) + url)
        }

        override fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", "$TAG.mTracker: onRetryEvent url= $url, retryCount= $retryCount")
        }

        override fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, paramString: String?, bodyCompression: Int) {
            failedRtbTracker.enqueue(url, uniqueId, retryCount, paramString, bodyCompression)
        }

        override fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", TAG + dc.`ʒʔ̔Ɠ`(-1399804702) + url + dc.ʎɎǒˏ(785937607) + isSuccess)
        }
    }
    /**
     * Listener for the failed tracker. An event that reaches its limit there is enqueued again
     * into the same failed tracker.
     */
    private val failedTrackerListener = object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        override fun onStartEvent(url: String?, uniqueId: String?) {
            LogUtil.i(dc.`_̓ȏƒǑ`(1861167593), TAG + dc.`Ɏ̑ˎƓ`(-412319845) + url)
        }

        override fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", "$TAG.mFailedTracker: onRetryEvent url= $url, retryCount= $retryCount")
        }

        override fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, paramString: String?, bodyCompression: Int) {
            failedRtbTracker.enqueue(url, uniqueId, retryCount, paramString, bodyCompression)
        }

        override fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", TAG + dc.`_͎ɍɒ_`(-2049331907) + url + dc.ʎɎǒˏ(785937607) + isSuccess)
        }
    }

    /**
     * Keeps init() idempotent. It must be declared before the init block, or its false initializer
     * would run after init() and clear the flag.
     */
    private var initialized = false

    /**
     * Initialize method is called automatically.
     */
    init {
        init()
    }

    /**
     * Clear both event data in memory
     */
    fun clearEventData() {
        rtbTracker.clearEventData()
        failedRtbTracker.clearEventData()
    }

    /**
     * Initialize this module.
     * This method is called automatically.
     */
    fun init() {
        if (initialized) {
            return
        }
        rtbTracker.setGlossomAdsEventListener(trackerListener)
        failedRtbTracker.setGlossomAdsEventListener(failedTrackerListener)
        initialized = true
    }

    /**
     * Send RTB Tracking Event
     *
     * @param url Tracking URL
     * @return Event sending result
     */
    private fun sendSingleEvent(url: String, id: String?): Boolean {
        // A null or blank URL returns true here without sending, because the tracker's own
        // sendEvent returns early for it. An exception is logged and turns into false.
        return try {
            rtbTracker.sendEvent(url, id)
            true
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "")
            false
        }
    }

    /**
     * Send RTB Tracking Events
     *
     * @param appId Id passed to the tracker as the unique id
     * @param urls Tracking URL list
     */
    fun sendEvents(appId: String?, urls: List<String>) {
        // An empty list sends nothing. The Boolean from each send is ignored, and a null appId is
        // passed on as a null unique id.
        urls.forEach {
            sendSingleEvent(it, appId)
        }
    }
}
