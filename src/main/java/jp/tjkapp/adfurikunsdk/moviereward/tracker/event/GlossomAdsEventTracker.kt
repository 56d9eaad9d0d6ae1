/*
 * Sends EVENT-type tracking data by POST through the base tracker, and also keeps a separate
 * file-based queue of discarded event strings. That queue is trimmed once its contents are
 * restored and again after each add. addDiscardedEvent and sendDiscardedEvent both post their work
 * onto the tracker's handler. A drain reads the application_log array from each stored entry and
 * passes it to AdfurikunApplicationLogSender. clearEventData empties the discarded queue along
 * with the base data.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunApplicationLogSender
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsFileBasedQueue
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

import org.json.JSONObject

/**
 * Timeout 10, retry interval 2 and at most 4 retries, sent with POST.
 */
class GlossomAdsEventTracker : GlossomAdsEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.EVENT,
    dc.`ʏ͔ǌɑ`(-1368022652),
    dc.Əˑɓ_(518792032),
    dc.`ʏ͔ǌɑ`(-1368021284),
    10,
    2,
    4,
    GlossomAdsLoader.HttpMethod.POST
) {
    private val discardedQueueName = dc.Əˑɓ_(516197720)
    private var discardedQueue: GlossomAdsFileBasedQueue?

    init {
        // Uses the same handler as the tracker; the queue is trimmed only after its restore
        // completes.
        discardedQueue = GlossomAdsFileBasedQueue.getInstance(discardedQueueName, AdfurikunSdk.appContext, getHandler(), object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
            override fun onComplete() {
                trimDiscardedQueue()
            }
        })
    }

    fun sendEvent(url: String?, jsonObject: JSONObject?) {
        // A null JSONObject is passed on as a null string.
        sendEvent(url, jsonObject?.toString())
    }

    /**
     * A two-argument call resolves to the overload above, because Kotlin prefers the candidate
     * that needs no default arguments.
     */
    fun sendEvent(url: String?, jsonObject: JSONObject?, uniqueId: String? = null, bodyCompression: Int = 0) {
        sendEvent(url, jsonObject?.toString(), uniqueId, bodyCompression)
    }

    fun addDiscardedEvent(eventInfo: String) {
        getHandler()?.post {
            // Runs on the handler thread, so adds and drains of the discarded queue are done one
            // after another.
            addEventToQueue(this, eventInfo)
        }
    }

    override fun clearEventData() {
        super.clearEventData()

        try {
            // Errors while clearing are ignored, so the base data is cleared even if this step
            // fails.
            discardedQueue?.clear()
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun sendDiscardedEvent() {
        // @Synchronized covers only the posting; the drain itself runs later on the handler
        // thread.
        getHandler()?.post {
            sendQueuedEvents(this)
        }
    }

    private fun trimDiscardedQueue() {
        try {
            // 仅当队列超过上限时才修剪
            val q = discardedQueue
            // Trims only when the queue is over its count limit or over its size limit.
            if (q == null || !isQueueOverLimit(q) && !isQueueTooLarge(q)) {
                return
            }

            // 根据 remainQueuePercentage 决定修剪方式
            if (getRemainQueuePercentage() <= 0) { // 清空全部
                q.clear()
            } else { // 按指定比率修剪后重新入队
                val queueSize = q.size
                // Example: a percentage of 30 with 10 entries gives remainCount 3 and removeCount
                // 7. If remainCount rounds down to 0, the queue is left unchanged.
                val remainCount = (getRemainQueuePercentage() * queueSize / 100f).toInt()
                val removeCount = queueSize - remainCount

                if (removeCount > 0 && remainCount > 0) {
                    // 取出全部数据后清空队列，只保留最新的 remainCount 件（丢弃最旧的 removeCount 件）
                    val tmpJsonList = mutableListOf<JSONObject?>()
                    for (i in 0 until queueSize) {
                        val json = q.poll()
                        // Polls every entry, dropping the first removeCount polled and keeping the
                        // rest, the most recently added.
                        if (json != null && i >= removeCount) {
                            tmpJsonList.add(json)
                        }
                    }
                    // Cleared after polling, and the kept entries are added back in the order they
                    // were polled.
                    q.clear()

                    // 将保留的数据重新入队
                    tmpJsonList.forEach { json ->
                        if (json != null) {
                            q.add(json)
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    companion object {
        private fun addEventToQueue(tracker: GlossomAdsEventTracker, paramString: String) {
            try {
                tracker.discardedQueue?.let {
                    val map = mutableMapOf<String, String>()
                    // Stored under KEY_PRAM_STRING, which sendQueuedEvents reads back.
                    map[KEY_PRAM_STRING] = paramString

                    it.add(JSONObject(map))

                    tracker.trimDiscardedQueue()
                }
            } catch (_: Exception) {
            }
        }

        private fun sendQueuedEvents(tracker: GlossomAdsEventTracker) {
            try {
                // 发送队列中残留的数据
                val q = tracker.discardedQueue
                if (q == null || q.size<=0) {
                    return
                }

                while (true) {
                    // Repeats until poll returns null, so one call tries to empty the whole queue.
                    val jsonData = q.poll() ?: return
                    // An entry without a param string parses "" and throws, so the catch below
                    // ends the drain and leaves later entries queued.
                    val eventParams = JSONObject(jsonData.optString(KEY_PRAM_STRING, ""))

                    if (eventParams.toString().isNotBlank()) {
                        // A missing id becomes "" and a missing sdk_time_ms becomes the current
                        // time.
                        val uniqueId = eventParams.optString("id", "")
                        val sdkTimeMs = eventParams.optLong("sdk_time_ms", System.currentTimeMillis())
                        val applicationLogJsonArray = eventParams.optJSONArray("application_log")
                        // An entry without application_log has already been polled, so it is
                        // dropped without being sent.
                        if (applicationLogJsonArray != null) {
                            AdfurikunApplicationLogSender.sendEvent(applicationLogJsonArray, uniqueId, sdkTimeMs)
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }
}
