/*
 * Queues outgoing tracking requests in a file-backed queue and sends them one at a time on a
 * dedicated handler thread, retrying failures with a growing delay. sendEvent posts to the
 * handler. sendTrackerEvent appends a JSON event and trims the queue. sendNextEvent then peeks the
 * oldest event into currentEvent and hands it to executeRequest, whose loader reports back to one
 * shared finish listener. That listener either calls finishCurrentEvent, which removes the event
 * and posts the next send, or scheduleRetry, which counts the attempt inside the event and reposts
 * after a delay. The status field keeps a single request in flight, and oversized queues move
 * their newer events into timestamped backup queues that are drained back once the main queue
 * empties.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker

import android.os.Handler
import android.os.HandlerThread
import com.xshield.dc
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsDataLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsFileBasedQueue
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsHandlerUtils
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsResponse
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses fix the queue and preference names and the send policy. timeout and retryInterval are
 * seconds, since both are multiplied by 1000 before use as milliseconds. maxRetryCount is the
 * retry count at which an event is abandoned. httpMethod decides whether a parameter string is
 * stored, compared and sent.
 */
abstract class GlossomAdsEventTrackerBase(
    private val trackerType: TrackerType,
    private val prefName: String,
    private val queueName: String,
    private val handlerThreadName: String,
    private val timeout: Int,
    private val retryInterval: Int,
    private val maxRetryCount: Int,
    private val httpMethod: GlossomAdsLoader.HttpMethod
) {

    /**
     * onStartEvent and onMaxRetryCount receive the URL as stored in the event. onFinishEvent gets
     * "" for a blank stored URL and otherwise the URL after GlossomAdsUtils.decode. On every path
     * that decodes, a blank decoded URL skips the callback and logs instead.
     */
    interface GlossomAdsEventListener {
        fun onStartEvent(url: String?, uniqueId: String?)
        fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?)
        fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?)
        fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, paramString: String?, bodyCompression: Int)
    }

    // tracker の種類
    enum class TrackerType {
        /**
         * Only EVENT changes behaviour in this class: it enables the statistics attached to POST
         * bodies and the event id read for those statistics.
         */
        EVENT,
        BEACON,
        TRACKING
    }

    // 動作状態
    protected enum class TrackerStat {
        /**
         * RUNNING makes sendNextEvent return, so only one request is in flight. PAUSE also stops
         * retry() and keeps finishCurrentEvent from posting the next send; it can only be set
         * through setTrackerStat.
         */
        IDLE, RUNNING, PAUSE
    }

    companion object {
        /**
         * Keys of the JSON event built by sendTrackerEvent. Every event carries the URL and body
         * compression, while the unique id and parameter string are added only when present.
         */
        const val KEY_URL: String = "url"
        const val KEY_PRAM_STRING: String = "pramString"
        const val KEY_UNIQUE_ID: String = "uniqueId"
        const val KEY_RETRY_COUNT: String = "retryCount"
        const val KEY_BODY_COMPRESSION: String = "bodyCompression"
    }

    /**
     * Construction time, used to report the runtime statistic in whole seconds.
     */
    private val startTime: Long = System.currentTimeMillis()
    /**
     * Set only when a non-blank URL is sent. sendNextEvent defers a resend of the same event until
     * timeout seconds after this time, and resetCounters puts it back to 0.
     */
    private var lastSendTime: Long = 0

    /**
     * Start of the latest request. finishLoad turns the gap to its response into lastLatency in
     * seconds, e.g. a response 1500 ms later gives 1.5.
     */
    private var lastRequestTime: Long = 0
    /**
     * Successful sends with a non-blank URL, reported as increment_count.
     */
    private var incrementCount: Int = 0
    /**
     * Events abandoned at the retry limit. It is counted once per event because scheduleRetry
     * increments it only when the retry count equals maxRetryCount exactly.
     */
    private var failedEventCount: Int = 0
    private var lastLatency: Float = 0f

    // バックアップキュー名の接頭辞
    private val backupQueuePrefix = "${queueName}_backup_"
    /**
     * Limit in units of 1024 KB: isQueueTooLarge compares the file size in KB against this value
     * times 1024, so 2.0 allows 2048 KB.
     */
    private val maxFileSize: Float = FileUtil.getEventMaxFileSize()
    /**
     * Event count above which isQueueOverLimit reports the main queue as too long.
     */
    private val maxQueueingSize: Int = FileUtil.getEventMaxQueueingSize()
    /**
     * Percentage of events moved to a backup queue when trimming. Zero or below instead discards
     * the main queue when a trim is triggered, and all backup queues in prepareNextEvent.
     */
    private val remainQueuePercentage: Int = FileUtil.getRemainQueuePercentage()

    // バックアップキューのリスト
    private val backupQueues: ConcurrentLinkedQueue<GlossomAdsFileBasedQueue> = ConcurrentLinkedQueue()

    // 送信待ちイベントを格納する GlossomAdsFileBasedQueue
    private var queue: GlossomAdsFileBasedQueue?

    // 現在送信する候補となっているイベント
    private var currentEvent: JSONObject? = null

    // イベント送信に使用する Handler
    private var handler: Handler? = null

    // イベント送信の結果を受け取るリスナ
    private var listener: GlossomAdsEventListener? = null

    /**
     * Id and URL of the last successful send, reported once in the next statistics block and then
     * cleared.
     */
    private var lastEventId: String = ""
    private var lastEventType: String = ""

    /**
     * Id and URL of the last failed send, reported with lastErrorReason in the next statistics
     * block and then cleared.
     */
    private var lastFailedEventId: String = ""
    private var lastFailedEventType: String = ""
    private var lastErrorReason: String = ""

    // 現在の状態（IDLE, RUNNING, PAUSE）
    private var status = TrackerStat.IDLE

    // Dataloader のリスナ
    private var loaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null

    // 復元が完了したキューの数
    private var restoredQueueCount = 0

    // リトライ時ループ用
    private val retryRunnable = Runnable { retry() }

    // 次のイベント実行用
    private val nextEventRunnable = Runnable { sendNextEvent() }

    // コンストラクタで必要なキューを復元
    init {
        // Files whose names start with backupQueuePrefix and end in .q are reopened with the same
        // restore listener as the main queue, so onQueueRestored can wait for one completion per
        // queue.
        val backupQueuePaths = FileUtil.findMatchingFileNames(AdfurikunSdk.getAppContext(), backupQueuePrefix, ".q")
        val onQueueRestoreCompleteListener = object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
            override fun onComplete() {
                onQueueRestored()
            }
        }
        // getHandler creates the handler thread here, during construction. The handler field is
        // declared above this block, so its null initialiser has already run and cannot overwrite
        // the new handler.
        queue = GlossomAdsFileBasedQueue.getInstance(queueName, AdfurikunSdk.getAppContext(), getHandler(), onQueueRestoreCompleteListener)
        for (backupQueue in backupQueuePaths) {
            backupQueues.add(GlossomAdsFileBasedQueue.getInstance(
                backupQueue,
                AdfurikunSdk.getAppContext(),
                getHandler(),
                onQueueRestoreCompleteListener
            ))
        }
    }

    // イベント送信の結果を受け取るリスナのセッター
    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener?) {
        this.listener = listener
    }

    // すべてのキューデータを削除
    open fun clearEventData() {
        // Swallows any exception. currentEvent and status are left as they are.
        try {
            clearAllData()
        } catch (e: Exception) {
            // do nothing
        }
    }

    // 動作状態のリセット
    private fun resetCounters() {
        // Called when nothing is left to send. Zeroing lastSendTime lets the next event pass the
        // resend check in sendNextEvent at once.
        lastSendTime = 0
        status = TrackerStat.IDLE
    }

    // 全データ削除
    protected fun clearAllData() {
        // Clears the main queue first, then every backup. An exception in the main clear is
        // swallowed and skips the backups.
        try {
            clearMainQueue()
            clearQueues()
        } catch (e: Exception) {
            // do nothing
        }
    }

    // 全バックアップキューのデータを削除
    private fun clearQueues() {
        // Each backup file is emptied before the list is dropped, so later peeks find no backups
        // to drain.
        for (queue in backupQueues) {
            queue.clear()
        }
        backupQueues.clear()
    }

    private fun clearMainQueue() {
        queue?.clear()
    }

    // 送信中のイベントと同じかどうか
    private fun isCurrentEvent(event: JSONObject?): Boolean {
        // Compares the given event with currentEvent by URL, and for POST also by parameter
        // string; missing keys compare as "". If either side is null, the result is false.
        // sendNextEvent passes the previous currentEvent to tell a resend of the same event from a
        // new one.
        if (event != null && currentEvent != null) {
            // すべてのタイプで url を比較する
            val isEquals = event.optString(dc.`ʏ͔ǌɑ`(-1369480748), "") == getUrl()
            if (GlossomAdsLoader.HttpMethod.POST == httpMethod) {
                // POST 送信時のみ paramString も比較する
                return isEquals && event.optString(dc.`Əˑɓ_`(516209056), "") == getParamString()
            } else {
                return isEquals
            }
        }
        return false
    }

    // 現在の候補となっているイベントの取得
    @Synchronized
    protected open fun peekNextEvent(): JSONObject? {
        // Synchronized and non-removing. A set currentEvent is returned as is; otherwise the head
        // of the main queue is peeked and stays queued until removeCurrentEvent. When the main
        // queue is empty, at most one backup queue, the head of backupQueues, is copied into the
        // main queue and its file cleared.
        var event = currentEvent
        if (event != null) {
            return event
        } else {
            event = queue?.let {
                val queueSize = it.size
                if (queueSize > 0) {
                    // 順次送信できるように、先頭を peek しておく
                    it.peek()
                } else {
                    null
                }
            }
            if (event == null && !backupQueues.isEmpty()) {
                val backupQueue = backupQueues.poll()
                if (backupQueue != null) {
                    // バックアップキューの内容をメインキューに戻す
                    for (tmpEvent in backupQueue) {
                        queue?.add(tmpEvent)
                    }
                }
                // Cleared after its events are copied, so the backup file no longer holds events
                // now stored in the main queue.
                backupQueue?.clear()
                queue?.let {
                    val queueSize = it.size
                    if (queueSize > 0) {
                        event = it.peek() // メインキューの先頭を peek
                    }
                }
            }
        }
        return event
    }

    // ファイルサイズが大きすぎるかどうか
    protected fun isQueueTooLarge(queue: GlossomAdsFileBasedQueue): Boolean {
        // A missing file counts as not too large.
        val queueFile = File(queue.filePath)
        // データファイルが存在しなければ処理を終わらせる
        if (!queueFile.exists()) return false

        // Example: a 3,145,728-byte file is 3072 KB, which exceeds the 2048 KB limit when
        // maxFileSize is 2.0.
        val fileSizeInKB = queueFile.length() / 1024.0
        val maxQueueSize = maxFileSize.toDouble() * 1024
        return fileSizeInKB > maxQueueSize
    }

    // キューを適正サイズに削減する
    protected fun trimQueue(queue: GlossomAdsFileBasedQueue?) {
        // moveQueueNumber counts the oldest events kept in the main queue, and remainQueue the
        // newer events moved out. With 120 events and 25 percent, 30.0 gives 90 kept and 30 moved.
        // All 120 are polled, the 90 are re-added in their original order, and the 30 newest go to
        // a new backup queue. Any exception is swallowed.
        try {
            if (queue != null && (isQueueOverLimit(queue) || isQueueTooLarge(queue))) {
                // A zero or negative percentage discards the whole main queue instead of moving
                // anything.
                if (remainQueuePercentage <= 0) {
                    // 無条件でデータを破棄したい場合はクリアして処理を終わらせる
                    queue.clear()
                    return
                }

                val queueSize = queue.size
                // バックアップキューに移す件数
                val remainQueue = remainQueuePercentage * queueSize / 100.0f
                val moveQueueNumber = queueSize - remainQueue.toInt()
                // Nothing moves when either part is zero. 100 percent or more keeps no events, and
                // 10 percent of 3 events gives 0.3, which truncates to 0.
                if (moveQueueNumber > 0 && remainQueue.toInt() > 0) {
                    // メインキューに戻すデータを一旦退避するリスト
                    val moveQueueData = ArrayList<JSONObject>()
                    // Polls the oldest events into a list so the newer ones come to the head.
                    for (i in 0 until moveQueueNumber) {
                        val event = queue.poll() // 古いイベントから取り出す
                        if (event != null) {
                            moveQueueData.add(event) // リストに追加
                        }
                    }
                    // バックアップキュー上に退避するデータをキューに追加
                    val backupQueue = createBackupQueue()
                    // After the first loop the newer events are at the head, and these are polled
                    // into the backup queue.
                    for (i in 0 until remainQueue.toInt()) {
                        val event = queue.poll()
                        if (event != null) {
                            backupQueue?.add(event) // リストの残りをバックアップキューに
                        }
                    }
                    // バックアップキューを登録
                    backupQueues.add(backupQueue)
                    // 退避用リストからデータを取り出してメインキューに追加
                    for (event in moveQueueData) {
                        // The main queue is empty by now, so re-adding the oldest events puts them
                        // back in their original order.
                        queue.add(event)
                    }
                }
            }
        } catch (e: Exception) {
            // do nothing
        }
    }

    // キューの件数が上限を超えているかどうか
    protected fun isQueueOverLimit(queue: GlossomAdsFileBasedQueue): Boolean {
        // Strictly greater: a queue holding exactly maxQueueingSize events is not over the limit.
        return queue.size > maxQueueingSize
    }

    // 現在の送信イベントを削除する
    private fun removeCurrentEvent() {
        // Clearing the reference makes the next peekNextEvent read the new head instead of
        // returning the finished event again.
        currentEvent?.let {
            queue?.remove(it)
        }
        currentEvent = null
    }

    // バックアップキューが作成されファイル上の .q データより復元処理が完了した時のステータスを制御する
    private fun onQueueRestored() {
        // Each reopened queue reports once, so with two backup files the third completion triggers
        // prepareNextEvent. Queues from createBackupQueue use a listener that does nothing, so
        // they never count here.
        restoredQueueCount++
        if (restoredQueueCount == backupQueues.size + 1) {
            // 全てのキューが復元されたら、イベント送信準備処理を行う
            prepareNextEvent()
        }
    }

    // 送信処理を終了する
    open protected fun finishCurrentEvent() {
        // 送信が終わったので現在の送信イベントを削除
        removeCurrentEvent()
        // リトライ関連データのクリア
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.getAppContext(), prefName, dc.`ʏ͔ǌɑ`(-1368020548), -1)
        // Resets the stored response code to -1 and the timeout flag to false, the defaults
        // retry() reads. This keeps the next event's retry callback from reporting this event's
        // failure.
        GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.getAppContext(), prefName, dc.`ʏ͔ǌɑ`(-1368020700), false)
        // PAUSE じゃなけば IDLE に
        if (status != TrackerStat.PAUSE) {
            // While paused the event is still removed, but nothing is posted, so sending stops
            // until sendNextEvent is called again.
            status = TrackerStat.IDLE
            // handler を使って次のイベント送信を実行
            getHandler()?.removeCallbacks(nextEventRunnable)
            // Removing first keeps a single pending nextEventRunnable and also cancels a delayed
            // send posted by scheduleRetry.
            getHandler()?.post(getNextEventRunnable())
        }
    }

    // 送信失敗時の再送信をスケジュールする
    open protected fun scheduleRetry() {
        // Offline, the method returns before counting the attempt, so no retry is scheduled and
        // the retry count is unchanged. Online, status goes back to IDLE so the delayed
        // sendNextEvent is not blocked by RUNNING.
        if (GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())) {
            // オンラインなら待機状態に戻し、予約した sendNextEvent が再送できるようにする
            status = TrackerStat.IDLE
        } else {
            return
        }

        // リトライ実施前に現在のリトライ回数を取得
        val retryCount = getRetryCount()
        // リトライ回数のインクリメント
        incrementRetryCount()

        // 最大リトライ回数までリトライした時に
        if (retryCount == maxRetryCount) {
            // 失敗回数をインクリメント
            getUrl()?.let {
                // retryCount is the value before this failure's increment. With maxRetryCount 3,
                // failures at counts 0, 1 and 2 reschedule, and the failure at count 3 counts the
                // event as failed and ends it: four attempts in all.
                if (it.isNotBlank()) {
                    failedEventCount++
                }
            }
        }
        // 最大リトライ回数を超えたら一旦リクエストを終了
        if (retryCount >= maxRetryCount) {
            // The listener first hears the ordinary failed finish. It then gets onMaxRetryCount
            // with the undecoded URL, the count reached, and the event's parameter string and
            // compression.
            listener?.let {
                val decodedUrl = GlossomAdsUtils.decode(getUrl())
                if (decodedUrl.isNotBlank()) {
                    it.onFinishEvent(decodedUrl, false, getCurrentUniqueId())
                } else {
                    LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), dc.`ʒʔ̔Ɠ`(-1399820398))
                }
                // 最大リトライ回数に達したことが確定した段階でコールバックを呼び出す
                it.onMaxRetryCount(
                    getUrl(), getCurrentUniqueId(), retryCount,
                    getParamString(),
                    getBodyCompression()
                )
            }
            // Removes the event from the queue so it is not tried again, and posts the next send
            // unless paused.
            finishCurrentEvent()
            return
        }

        // The delay grows with the pre-increment count: with retryInterval 5, failures at counts
        // 0, 1 and 2 wait 0, 5000 and 10000 ms. Even a zero delay passes through sendNextEvent,
        // whose timeout check can push the resend back further. If connectivity dropped since the
        // first check, nothing is posted.
        if (GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())) {
            // リトライ間隔の計算
            val retryDuration = retryCount * retryInterval * 1000

            // リトライ間隔後にイベント送信を実行
            LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), dc.`ʒʔ̔Ɠ`(-1399828302) + retryDuration / 1000 + dc.`ǌƑˎˌ`(-161800026))
            // handler を使って次のイベント送信を実行
            getHandler()?.removeCallbacks(nextEventRunnable)
            // Cancelling first keeps at most one pending nextEventRunnable.
            GlossomAdsHandlerUtils.postDelayed(getHandler(), getNextEventRunnable(), retryDuration.toLong())
        }
    }

    // 次回送信イベントを準備
    open protected fun prepareNextEvent() {
        // 割合が 0 以下であれば、バックアップキューをすべてクリア
        if (remainQueuePercentage <= 0) {
            // Runs once all queues are restored. A percentage of zero or less drops every backup.
            // The method then trims and only picks currentEvent without sending; the send comes
            // from a later sendNextEvent.
            clearQueues()
        }
        // キューが大きくなりすぎないように調整を行う
        trimQueue(queue)
        // 一番古いイベントを現在送信対象に
        currentEvent = peekNextEvent()
    }

    // リトライ回数を +1 する
    protected open fun incrementRetryCount() {
        // The count lives in the event JSON as a decimal string that getRetryCount parses back.
        // With no current event nothing is written.
        val retryCount = getRetryCount() + 1
        currentEvent?.put(dc.`ʒʔ̔Ɠ`(-1399824454), retryCount.toString())
    }

    // 「圧縮」の情報取出
    protected fun getBodyCompression(): Int {
        // A blank value gives 0, and a value that does not parse as an integer is caught and also
        // gives 0. sendTrackerEvent stores the value passed to sendEvent as a string.
        try {
            val defaultValue = dc.`Əˑɓ_`(518525296)
            val bodyCompressionOfEvent = currentEvent?.optString(KEY_BODY_COMPRESSION, defaultValue) ?: defaultValue
            return when {
                bodyCompressionOfEvent.isBlank() -> 0
                else -> bodyCompressionOfEvent.toInt()
            }
        } catch (e: Exception) {
            return 0
        }
    }

    // 現在の送信イベントの uniqueId を取得
    protected fun getCurrentUniqueId(): String? {
        // null when there is no current event, and "" when the event has no id stored.
        return currentEvent?.optString(dc.`_͎ɍɒ_`(-2047065499), "")
    }

    // 現在の動作状態を設定
    protected fun setTrackerStat(newStat: TrackerStat) {
        // Setting PAUSE stops sendNextEvent and retry(). Setting IDLE or RUNNING does not start
        // anything by itself.
        status = newStat
    }

    // バックアップキューを新規作成する
    private fun createBackupQueue(): GlossomAdsFileBasedQueue? {
        // The name ends in the current time in milliseconds, so it starts with the prefix init
        // searches for. The listener does nothing, so onQueueRestored never counts these queues.
        val queueName = backupQueuePrefix + System.currentTimeMillis()
        return GlossomAdsFileBasedQueue.getInstance(queueName, AdfurikunSdk.getAppContext(), getHandler(),
            object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
                override fun onComplete() {
                }
            })
    }

    // 現在のイベントを送信する
    private fun executeRequest() {
        // Recorded only for a non-blank URL, before any callback. sendNextEvent measures its
        // resend delay from this time.
        val url = getUrl()
        if (url != null && url.isNotBlank()) {
            // 送信時刻を記録
            lastSendTime = System.currentTimeMillis()
        }
        // Fires for every attempt, including retries and blank URLs, with the URL as stored.
        listener?.onStartEvent(url, getCurrentUniqueId())

        // 接続先の URL が空の場合は失敗のコールバックを呼んで送信処理を終了する
        if (url == null || url.isBlank()) {
            // A blank URL is treated as a failed finish: the listener gets "" and the event is
            // removed, so it is never retried.
            listener?.onFinishEvent("", false, getCurrentUniqueId())
            finishCurrentEvent()
            return
        }
        // Without an application context the method returns here with no further callback and
        // without changing status.
        if (AdfurikunSdk.getAppContext() == null) return
        // データローダーの作成
        val dataLoader: GlossomAdsLoader

        // The request time feeds lastLatency once the loader responds.
        if (getUrl() != null && getUrl()!!.isNotBlank()) {
            // リクエスト時刻を記録
            lastRequestTime = System.currentTimeMillis()
        }

        // Only POST sends a body, and attachStatistics rewrites it just before each attempt, so
        // every retry carries current statistics. Both branches pass 15000 for the two timeout
        // arguments.
        dataLoader = if (GlossomAdsLoader.HttpMethod.POST == httpMethod) {
            // ステータス情報の添付
            val paramString = attachStatistics(getParamString())
            GlossomAdsDataLoader(
                getHandler(), getLoaderFinishListener(), url, httpMethod, paramString, 15000, 15000,
                getBodyCompression()
            )
        } else {
            GlossomAdsDataLoader(
                getHandler(), getLoaderFinishListener(), url, httpMethod, 15000, 15000,
                getBodyCompression()
            )
        }
        // 送信を開始できなかった場合は1秒後にリトライする
        if (!dataLoader.load()) {
            // load() returning false means the send could not start. The listener hears a failure,
            // the loader is cancelled, and retryRunnable reruns the event after 1000 ms without
            // counting a retry.
            listener?.let {
                val decodedUrl = GlossomAdsUtils.decode(url)
                if (decodedUrl.isNotBlank()) {
                    it.onFinishEvent(decodedUrl, false, getCurrentUniqueId())
                } else {
                    LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), dc.`ʒʔ̔Ɠ`(-1399820398))
                }
            }
            dataLoader.cancel()
            status = TrackerStat.IDLE
            // Cancelling first keeps at most one pending retryRunnable.
            getHandler()?.removeCallbacks(retryRunnable)
            GlossomAdsHandlerUtils.postDelayed(getHandler(), retryRunnable, 1000L)  // 1秒遅延
        }
    }

    // リトライを実施する
    private fun retry() {
        // When paused or offline the loop ends, with nothing rescheduled.
        if (isPausedOrOffline()) return

        val retryCount = getRetryCount()
        // These were stored by the finish listener on the last failure. After finishCurrentEvent
        // they read -1 and false.
        val responseCode = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.getAppContext(), prefName, dc.`ʏ͔ǌɑ`(-1368020548), -1)
        val isTimeout = GlossomAdsPreferencesUtil.getBoolean(AdfurikunSdk.getAppContext(), prefName, dc.`ʏ͔ǌɑ`(-1368020700), false)

        listener?.let {
            val decodedUrl = GlossomAdsUtils.decode(getUrl())
            if (decodedUrl.isNotBlank()) it.onRetryEvent(decodedUrl,
                retryCount, responseCode, isTimeout, getCurrentUniqueId())
            else LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), dc.`ʎɎǒˏ`(785952927))
        }
        LogUtil.v(dc.`_̓ȏƒǑ`(1861167593),
            dc.`ʏ͔ǌɑ`(-1368019924) + GlossomAdsUtils.decode(getUrl()) + dc.`ʏ͔ǌɑ`(-1368019708) + retryCount + ")")
        // Calls executeRequest directly, skipping sendNextEvent's RUNNING check and resend delay,
        // and leaves status as it was.
        executeRequest()
    }

    /**
     * Built once and reused for every loader, so all responses go through the same handling.
     */
    private fun getLoaderFinishListener(): GlossomAdsLoader.OnLoaderFinishListener? {
        if (loaderFinishListener == null) {
            loaderFinishListener = object : GlossomAdsLoader.OnLoaderFinishListener {
                override fun finishLoad(response: GlossomAdsResponse?) {
                    // The outcome is judged by the URL in the response, not the current event. A
                    // null response counts as a failure with an empty URL.
                    val requestUrl = response?.requestUrl ?: ""

                    val responseCode = response?.responseCode ?: 0
                    val isTimeout = response?.isTimeout ?: false

                    val success = response?.isSuccess ?: false
                    if (requestUrl.isNotBlank()) {
                        // 結果が返ってきたので、レイテンシーの算出
                        lastLatency = (System.currentTimeMillis() - lastRequestTime) / 1000f
                    }
                    // Success needs both the success flag and no timeout.
                    if (!isTimeout && success) {
                        // 送信回数のインクリメント
                        if (requestUrl.isNotBlank()) {
                            // Counts the success and records this event's id and URL for the next
                            // statistics block.
                            incrementCount++

                            lastEventId = getCurrentEventId()
                            lastEventType = requestUrl
                        }

                        listener?.let {
                            val decodedUrl = GlossomAdsUtils.decode(requestUrl)
                            if (decodedUrl.isNotBlank()) it.onFinishEvent(decodedUrl, true, getCurrentUniqueId())
                            else LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), dc.`ʒʔ̔Ɠ`(-1399820398))
                        }
                        LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), dc.`ʏ͔ǌɑ`(-1368020156) + GlossomAdsUtils.decode(requestUrl))
                        // 送信処理を終了
                        finishCurrentEvent()
                        // Returning here skips the failure handling below.
                        return
                    }

                    // Dataloader の結果が想定外だから送信失敗として処理
                    LogUtil.v(dc.`_̓ȏƒǑ`(1861167593),
                        dc.`_̓ȏƒǑ`(1860733833) + GlossomAdsUtils.decode(requestUrl) + dc.`Əˑɓ_`(516194944) + (response?.errorMessage ?: ""))
                    // A non-blank URL goes to the retry path. A blank one ends the event as failed
                    // without retrying.
                    if (requestUrl.isNotBlank()) {
                        lastErrorReason = response?.errorMessage ?: ""

                        lastFailedEventId = getCurrentEventId()
                        lastFailedEventType = requestUrl

                        // レスポンスコードとタイムアウト有無を保存し、リトライを予約する
                        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.getAppContext(), getPrefName(), dc.`ʏ͔ǌɑ`(-1368020548), responseCode)
                        // Stored in preferences under prefName so retry() can report the response
                        // code and timeout flag through onRetryEvent.
                        GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.getAppContext(), getPrefName(), dc.`ʏ͔ǌɑ`(-1368020700), isTimeout)
                        // Counts the attempt, then either schedules the next try or abandons the
                        // event at the limit.
                        scheduleRetry()
                    } else {
                        // URL が空の場合は送信を終了する
                        listener?.let {
                            val decodedUrl = GlossomAdsUtils.decode(requestUrl)
                            if (decodedUrl.isNotBlank()) it.onFinishEvent(decodedUrl, false, getCurrentUniqueId())
                            else LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), dc.`ʒʔ̔Ɠ`(-1399820398))
                        }
                        // 送信処理を終了
                        finishCurrentEvent()
                    }
                }
            }
        }
        return loaderFinishListener
    }

    // イベントをキューに追加し、その後次のイベントを実行
    private fun sendTrackerEvent(url: String?, uniqueId: String?, paramString: String?, bodyCompression: Int) {
        // Runs on the tracker's handler via sendEvent. A null URL is stored as "", which
        // executeRequest later ends as a failure. A blank unique id, and any parameter string for
        // GET, are not stored. No retry count is written, so the event starts at getRetryCount's
        // default. Any exception is swallowed and sending is still attempted.
        try {
            queue?.let {
                val event = HashMap<String, String>()
                event[KEY_URL] = url ?: ""
                if (uniqueId != null && uniqueId.isNotBlank()) event[KEY_UNIQUE_ID] = uniqueId
                if (GlossomAdsLoader.HttpMethod.POST == httpMethod && paramString != null && paramString.isNotBlank()) {
                    event[KEY_PRAM_STRING] = paramString
                }
                event[KEY_BODY_COMPRESSION] = bodyCompression.toString()
                it.add(JSONObject(event))
                // Checks the size and file limits after every add.
                trimQueue(it)
            }
        } catch (e: Exception) {
            // do nothing
        }
        sendNextEvent()
    }

    protected fun sendNextEvent() {
        // RUNNING means a request is in flight, so the call does nothing. finishCurrentEvent and
        // scheduleRetry set IDLE before posting the next call.
        if (TrackerStat.RUNNING == status || isPausedOrOffline()) return

        // Keeps the previous pick so a resend of the same event can be told apart from a new one.
        val lastEvent = currentEvent
        currentEvent = peekNextEvent() // 一番古いイベントを現在送信対象に
        // With nothing to send, resetCounters sets lastSendTime to 0 and status to IDLE.
        if (currentEvent != null) {
            // すでに対象になっているイベントと同じイベントかどうか確認
            if (isCurrentEvent(lastEvent)) {
                // 前回の送信からタイムアウト時間が経過していなければ遅延させる
                if (System.currentTimeMillis() < lastSendTime + timeout * 1000) {
                    // A resend within timeout seconds of the last send is pushed back by a full
                    // timeout through retryRunnable: with timeout 10, a retry posted with a 0 ms
                    // delay waits 10000 ms. Status goes to IDLE meanwhile.
                    getHandler()?.removeCallbacks(retryRunnable)
                    GlossomAdsHandlerUtils.postDelayed(getHandler(), retryRunnable, (timeout * 1000).toLong())
                    status = TrackerStat.IDLE
                    return
                }
            }

            // Set before executeRequest so later calls return at once until the outcome is
            // handled.
            status = TrackerStat.RUNNING
            // イベントの実行
            executeRequest()
        } else {
            // 送信対象がなければリセットして終了
            resetCounters()
        }
    }

    /**
     * Connectivity is checked through GlossomAdsUtils.isConnected on every call.
     */
    private fun isPausedOrOffline(): Boolean {
        return (TrackerStat.PAUSE == status || !GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext()))
    }

    // APP_INIT イベントの場合はファイル数の情報を追加する
    private fun addAppInitStats(event: JSONObject?): JSONObject? {
        // Acts only on an event whose type field equals the APP_INIT key and which has an "ext"
        // object. It appends six file-count entries to an array in ext, creating the array if
        // absent, and changes the event in place. attachStatistics parses a new object from the
        // stored parameter string for every attempt, so entries do not pile up across retries.
        if (event != null) {
            if (event.optString(dc.`_̓ȏƒǑ`(1858505545)) == AdInfoEvent.EventType.APP_INIT.key) {
                val ext = event.optJSONObject("ext")
                if (ext != null) {
                    // Each appended entry puts a fixed string under one key and, under another,
                    // the file count from GlossomAdsUtils.getEventFileCount as a string.
                    val fileCountArray = ext.optJSONArray(dc.`ʎɎǒˏ`(785949295)) ?: JSONArray()
                    fileCountArray.put(
                        JSONObject()
                            .put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʏ͔ǌɑ`(-1368026556))
                            .put(dc.`_͎ɍɒ_`(-2047042803), GlossomAdsUtils.getEventFileCount(dc.`Əˑɓ_`(518792032)).toString())
                    )
                    fileCountArray.put(
                        JSONObject()
                            .put(dc.`_͎ɍɒ_`(-2047376651), dc.`ǌƑˎˌ`(-161797698))
                            .put(dc.`_͎ɍɒ_`(-2047042803), GlossomAdsUtils.getEventFileCount(dc.`_͎ɍɒ_`(-2049350883)).toString())
                    )
                    fileCountArray.put(
                        JSONObject()
                            .put(dc.`_͎ɍɒ_`(-2047376651), dc.`ʒʔ̔Ɠ`(-1399826846))
                            .put(dc.`_͎ɍɒ_`(-2047042803), GlossomAdsUtils.getEventFileCount(dc.`ʎɎǒˏ`(785944479)).toString())
                    )
                    fileCountArray.put(
                        JSONObject()
                            .put(dc.`_͎ɍɒ_`(-2047376651), dc.`Ɏ̑ˎƓ`(-412317829))
                            .put(dc.`_͎ɍɒ_`(-2047042803), GlossomAdsUtils.getEventFileCount(dc.`_̓ȏƒǑ`(1860743777)).toString())
                    )
                    fileCountArray.put(
                        JSONObject()
                            .put(dc.`_͎ɍɒ_`(-2047376651), dc.`Əˑɓ_`(516210120))
                            .put(dc.`_͎ɍɒ_`(-2047042803), GlossomAdsUtils.getEventFileCount(dc.`Əˑɓ_`(516209848)).toString())
                    )
                    fileCountArray.put(
                        JSONObject()
                            .put(dc.`_͎ɍɒ_`(-2047376651), dc.`ǌƑˎˌ`(-161796826))
                            .put(dc.`_͎ɍɒ_`(-2047042803), GlossomAdsUtils.getEventFileCount(dc.`_̓ȏƒǑ`(1860744961)).toString())
                    )
                    // Writing the array back matters when it was newly created, because otherwise
                    // it is not attached to ext.
                    ext.put(dc.`ʎɎǒˏ`(785949295), fileCountArray)
                }
            }
        }
        // Returns the same object; attachStatistics ignores the return value.
        return event
    }

    /**
     * 送信データに状態と統計情報を付与する
     */
    private fun attachStatistics(paramString: String?): String? {
        // Only EVENT trackers with a non-blank JSON parameter string are changed, and a string
        // that fails to parse is returned as it was. The send time, app-init counts, status and
        // statistics reach the output only when the body has an "event" object; otherwise the
        // original string is returned.
        var result = paramString
        try {
            // EVENT のときのみ付与する
            if (trackerType == TrackerType.EVENT && paramString != null && paramString.isNotBlank()) {
                val newParams = JSONObject(paramString)
                // Integer division by 1000 drops the milliseconds, so 2500 ms becomes 2.
                newParams.put("event_send_time", System.currentTimeMillis() / 1000)
                val event = newParams.optJSONObject("event")
                if (event != null) {
                    addAppInitStats(event)

                    // ステータス情報の添付
                    val statusJson = JSONObject()
                    statusJson.put("last_error_reason", lastErrorReason)
                    // The number of retries already counted for this event, before this attempt's
                    // increment.
                    statusJson.put("retry_count", getRetryCount())
                    event.put("status", statusJson)
                    // 起動からの経過時間
                    val time = (System.currentTimeMillis() - startTime) / 1000.0f
                    val statistics = JSONObject()
                    statistics.put("runtime", time.toInt())
                    statistics.put("increment_count", incrementCount)
                    statistics.put("failed_event_count", failedEventCount)
                    statistics.put("last_failed_event_id", lastFailedEventId)
                    statistics.put("last_failed_event_type", lastFailedEventType)
                    statistics.put("last_latency", lastLatency)
                    statistics.put("last_event_id", lastEventId)
                    statistics.put("last_event_type", lastEventType)
                    // Size of the main queue only. It still includes the event being sent, which
                    // is removed only after it finishes.
                    statistics.put("queuing_event_count", queue?.size ?: 0)
                    event.put("statistics", statistics)

                    // Cleared once attached, so each success or failure appears in at most one
                    // outgoing body, even if this send later fails.
                    lastFailedEventId = ""
                    lastFailedEventType = ""
                    lastEventId = ""
                    lastEventType = ""
                    lastErrorReason = ""
                    // The output is the re-serialised object with all additions.
                    result = newParams.toString()
                }
            }
        } catch (e: JSONException) {
            // do nothing
        }
        return result
    }

    /**
     * Reads the top-level "id" of the current parameter string for EVENT trackers. Other types, a
     * blank string, or JSON that fails to parse give "".
     */
    private fun getCurrentEventId(): String {
        try {
            // EVENT のときのみ ID を取り出す
            if (trackerType == TrackerType.EVENT) {
                val paramString = getParamString() ?: ""
                return if (paramString.isBlank()) "" else
                    JSONObject(paramString).optString("id", "") ?: ""
            }
            return ""
        } catch (e: JSONException) {
            return ""
        }
    }

    /**
     * Returns the same instance every time, so removeCallbacks(nextEventRunnable) cancels posts
     * made with it.
     */
    protected fun getNextEventRunnable(): Runnable {
        return nextEventRunnable
    }

    // 現在の送信イベントの URL を取得
    protected fun getUrl(): String? {
        // null without a current event, and "" when the event stores no URL; callers check for
        // both.
        return currentEvent?.optString(dc.`ʏ͔ǌɑ`(-1369480748), "")
    }

    // 現在の送信イベントの送信データ を取得
    protected fun getParamString(): String? {
        // Same pattern as getUrl. For GET events the string is never stored, so this gives "".
        return currentEvent?.optString(dc.`Əˑɓ_`(516209056), "")
    }

    // 送信待ちイベントを格納する GlossomAdsFileBasedQueue を取得
    protected fun getQueue(): GlossomAdsFileBasedQueue? {
        return queue
    }

    // イベント送信の結果を受け取るリスナを取得
    protected fun getListener(): GlossomAdsEventListener? {
        return listener
    }

    // イベント送信に使用する Handler を取得
    protected fun getHandler(): Handler? {
        // Created on the first call, which happens in init: a HandlerThread named
        // handlerThreadName is started, and all later posts go to its looper.
        if (this.handler == null) {
            val handlerThread = HandlerThread(handlerThreadName)
            handlerThread.start()
            this.handler = Handler(handlerThread.looper)
        }
        return handler
    }

    // プリファレンスへの保存に使用する名前を取得
    protected fun getPrefName(): String {
        return prefName
    }

    // 送信失敗回数を取得
    protected fun getFailedCount(): Int {
        // Subclasses may read and overwrite the count reported as failed_event_count.
        return failedEventCount
    }
    // 送信失敗回数を設定
    protected fun setFailedCount(failedCount: Int) {
        this.failedEventCount = failedCount
    }

    // キュー削減時の割合を取得
    protected fun getRemainQueuePercentage(): Int {
        return remainQueuePercentage
    }

    /**
     * Parses the string written by incrementRetryCount. With no current event, or no count in the
     * event, a fixed default string is parsed instead. Integer.parseInt throws
     * NumberFormatException on a non-numeric value, and that is not caught here.
     */
    protected fun getRetryCount(): Int {
        val defaultValue = dc.`Əˑɓ_`(518525296)
        val retryCount = currentEvent?.optString(dc.`ʒʔ̔Ɠ`(-1399824454), defaultValue) ?: defaultValue
        return Integer.parseInt(retryCount)
    }

    protected fun getMaxRetryCount(): Int {
        return maxRetryCount
    }

    protected fun getRetryInterval(): Int {
        return retryInterval
    }

    protected fun getHttpMethod(): GlossomAdsLoader.HttpMethod {
        return httpMethod
    }

    // イベントを送信キューに追加する
    fun sendEvent(url: String?, params: String?, uniqueId: String? = null, bodyCompression: Int = 0) {
        // Public entry point. Posting to the handler makes the add, trim and send run on the
        // tracker thread in call order. uniqueId defaults to null and bodyCompression to 0, and
        // params is stored only for POST.
        getHandler()?.post(Runnable { sendTrackerEvent(url, uniqueId, params, bodyCompression) })
    }
}
