/*
 * Keeps events that failed to send in a persisted queue and resends them later, with a rising
 * delay between attempts. An HTTP attempt counter is stored in preferences under the tracker's
 * pref name. incrementRetryCount raises it, finishCurrentEvent resets it to 0, and scheduleRetry
 * reads it to pick either a delayed resend or giving up. enqueue posts onto the tracker's handler.
 * It stamps each entry with a next_retry_time, and peekNextEvent holds the entry back until that
 * time has passed. Settings read from FileUtil can stop resending after a set number of retries,
 * or switch off saving entirely.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker

import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsHandlerUtils
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

import org.json.JSONObject

// GlossomAdsFailedEventTrackerBase - 失败事件跟踪器基类
// 继承自GlossomAdsEventTrackerBase，添加失败重试机制、队列处理等功能
// 用于处理事件发送失败的场景
open class GlossomAdsFailedEventTrackerBase(
    trackerType: GlossomAdsEventTrackerBase.TrackerType,
    prefName: String,
    queueName: String,
    handlerThreadName: String,
    timeout: Int,
    retryInterval: Int,
    maxRetryCount: Int,
    httpMethod: GlossomAdsLoader.HttpMethod
) : GlossomAdsEventTrackerBase(
    trackerType,
    prefName,
    queueName,
    handlerThreadName,
    timeout,
    retryInterval,
    maxRetryCount,
    httpMethod
) {
    /**
     * Read once at construction; when above 0, scheduleRetry drops the event once the
     * pre-increment retry count reaches it, with no onMaxRetryCount callback. A value of 0 or less
     * turns this cap off.
     */
    private val retryCountForRemove: Int // 删除前最大重试次数
    /**
     * When 0 or less, enqueue stores nothing and prepareNextEvent wipes all data. Otherwise it is
     * added, times 1000, to the current time to set each entry's next_retry_time.
     */
    private val resendMinInterval: Int   // 重新发送最小间隔（秒）

    init {
        retryCountForRemove = FileUtil.retryCountForRemove
        resendMinInterval = FileUtil.resendMinInterval
    }

    // 结束当前事件 - 重写父类方法，重置重试次数
    override fun finishCurrentEvent() {
        // Sets the persisted attempt counter back to 0 before the parent finishes, so the next
        // event starts its backoff from a zero delay.
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, getPrefName(), dc.ʎɎǒˏ(785941919), 0)
        super.finishCurrentEvent()
    }

    // 准备下一个事件 - 重写父类方法，添加队列清理逻辑
    override fun prepareNextEvent() {
        // 如果重发最小间隔不大于0，删除所有数据
        if (resendMinInterval <= 0) {
            // With no resend interval nothing is meant to be kept, so leftover data is cleared
            // before the queue is trimmed.
            clearAllData()
        }

        // 修剪队列以删除旧残留数据
        trimQueue(getQueue())
        sendNextEvent()
    }
    
    // 安排重试 - 重写父类方法，添加失败重试逻辑
    override fun scheduleRetry() {
        // All retry handling runs only while connected; when offline this call changes nothing.
        if (GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
            setTrackerStat(TrackerStat.IDLE)

            // Read before incrementRetryCount runs, so both the cap check and the delay use the
            // pre-increment value.
            val countHttp = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.appContext, getPrefName(), dc.ʎɎǒˏ(785941919), 0)

            // 重试次数等于上限时累计失败数
            if (countHttp == getMaxRetryCount()) {
                val url = getUrl()
                if (url != null && !url.isBlank()) {
                    // Raised only on the call where the counter equals the maximum exactly, so
                    // each event adds at most one failure here, and only if its URL is not blank.
                    setFailedCount(getFailedCount() + 1)
                }
            }

            val currentRetryCount = getRetryCount()
            incrementRetryCount()

            val logTag = dc.`_̓ȏƒǑ`(1861167593)

            // 通过重试发送限制次数完成（无保留）
            if (retryCountForRemove > 0 && currentRetryCount >= retryCountForRemove) {
                if (getListener() != null) {
                    val decodedUrl = GlossomAdsUtils.decode(getUrl())
                    if (!decodedUrl.isBlank()) {
                        getListener()!!.onFinishEvent(decodedUrl, false, getCurrentUniqueId())
                    } else {
                        LogUtil.v(logTag, "send finish event failed. decoded url is null, trash event")
                    }
                }

                // Ends the event, which also resets the persisted counter to 0.
                finishCurrentEvent()
                return
            }

            // 通过重试发送限制次数完成
            if (countHttp >= getMaxRetryCount()) {
                if (getListener() != null) {
                    val decodedUrl = GlossomAdsUtils.decode(getUrl())
                    if (!decodedUrl.isBlank()) {
                        getListener()!!.onFinishEvent(decodedUrl, false, getCurrentUniqueId())
                    } else {
                        LogUtil.v(logTag, dc.`ʒʔ̔Ɠ`(-1399820398))
                    }
                }

                // Passes the raw URL, the pre-increment retry count, the params and the
                // compression: the same fields that enqueue accepts.
                getListener()?.onMaxRetryCount(
                    getUrl(),
                    getCurrentUniqueId(),
                    currentRetryCount,
                    getParamString(),
                    getBodyCompression()
                )

                finishCurrentEvent()
                return
            }

            if (GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
                // 设置延迟时间（随重试次数的平方增长）
                val delayMillis = countHttp * countHttp * getRetryInterval() * 1000

                LogUtil.v(logTag, (dc.`ʒʔ̔Ɠ`(-1399828302)) + (delayMillis / 1000) + (dc.ǌƑˎˌ(-161800026)))

                // Removes any pending post of the same runnable first, so only one resend is
                // scheduled at a time.
                getHandler()?.removeCallbacks(getNextEventRunnable())
                GlossomAdsHandlerUtils.postDelayed(getHandler(), getNextEventRunnable(), delayMillis.toLong())
            }
        }
    }

    // 增加重试计数 - 重写父类方法，同时更新持久化存储中的计数
    override fun incrementRetryCount() {
        // Besides the parent's count, adds 1 to the counter stored in preferences, which
        // scheduleRetry and finishCurrentEvent also use.
        super.incrementRetryCount()
        val countHttp = GlossomAdsPreferencesUtil.getInt(
            AdfurikunSdk.appContext,
            getPrefName(),
            dc.ʎɎǒˏ(785941919),
            0
        )
        GlossomAdsPreferencesUtil.setInt(
            AdfurikunSdk.appContext,
            getPrefName(),
            dc.ʎɎǒˏ(785941919),
            countHttp + 1
        )
    }

    // 入队方法 - 将事件添加到重试队列中
    fun enqueue(
        url: String?,
        uniqueId: String?,
        retryCount: Int,
        params: String?,
        bodyCompression: Int
    ) {
        // 仅当重发最小间隔大于0时才保存
        if (resendMinInterval > 0) {
            // The queue change runs on the handler thread, in order with the tracker's other work
            // there.
            getHandler()?.post {
                addToQueue(
                    this,
                    url,
                    uniqueId,
                    params,
                    retryCount,
                    bodyCompression
                )
            }
        }
    }

    // 查看下一个事件 - 重写父类方法，检查事件是否到了重试时间
    @Synchronized
    override fun peekNextEvent(): JSONObject? {
        // Null when the parent has no event at its head.
        val jsonObject = super.peekNextEvent() ?: return null

        // An entry without the field defaults to -1, which is earlier than now, so it is returned
        // at once; a blank value holds the entry back.
        val nextRetryTime = jsonObject.optString("next_retry_time", "-1") ?: "-1"
        if (nextRetryTime.isBlank()) {
            return null
        }

        val time = System.currentTimeMillis()
        // Example: next_retry_time = T + 60000 stays hidden until the clock reaches T + 60000 ms.
        return if (nextRetryTime.toLong() > time) {
            null
        } else {
            jsonObject
        }
    }

    companion object {
        // addToQueue方法（内部）- 将失败事件添加到持久化队列
        private fun addToQueue(
            tracker: GlossomAdsFailedEventTrackerBase,
            url: String?,
            uniqueId: String?,
            paramString: String?,
            retryCount: Int,
            bodyCompression: Int
        ) {
            try {
                // With no queue nothing is stored; any exception while building or adding is
                // ignored.
                tracker.getQueue()?.let {
                    val map = mutableMapOf<String, String>()
                    // A null URL is stored as an empty string. The unique ID is stored only when
                    // it is not blank.
                    map[KEY_URL] = url ?: ""
                    if (uniqueId != null && uniqueId.isNotBlank()) {
                        map[KEY_UNIQUE_ID] = uniqueId
                    }
                    if (tracker.getHttpMethod() == GlossomAdsLoader.HttpMethod.POST) {
                        if (paramString != null && paramString.isNotBlank()) {
                            // Params are kept only for POST trackers.
                            map[KEY_PRAM_STRING] = paramString
                        }
                    }
                    map[KEY_RETRY_COUNT] = retryCount.toString()
                    // With resendMinInterval 30 and the current time T, this stores T + 30000.
                    map["next_retry_time"] = (System.currentTimeMillis() + tracker.resendMinInterval * 1000).toString()
                    map[KEY_BODY_COMPRESSION] = bodyCompression.toString()

                    // The queue is trimmed after each add to keep it within its limits.
                    it.add(JSONObject(map))
                    
                    // 添加后修剪队列
                    tracker.trimQueue(it)
                }
            } catch (_: Exception) {
            }
        }
    }
}
