package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Handler
import com.xshield.dc
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.io.Writer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

/**
 * An in-memory queue that is persisted on disk
 */
class GlossomAdsFileBasedQueue private constructor(
        name: String,
        basename: String,
        handler: Handler?,
        listener: OnQueueRestoreCompleteListener?)
    : ConcurrentLinkedQueue<JSONObject>() {
    /**
     * The backing file sits in basename and is named name plus a fixed suffix.
     */
    private val file: File = File(basename, name + dc.`ʏ͔ǌɑ`(-1367959092))

    /**
     * True from construction until the restore has read the file: flush writes nothing meanwhile,
     * so an entry added first does not overwrite the entries still on disk.
     */
    @Volatile
    private var isRestoring = false

    /**
     * restoring this queue is asynchronous operation
     */
    interface OnQueueRestoreCompleteListener {
        fun onComplete()
    }

    /**
     * Restore runs only through the handler. With a null handler and an existing file, nothing is
     * restored and the listener is never called.
     */
    init {
        if (file.exists()) {
            isRestoring = handler != null
            handler?.post {
                // from file to queue
                restoreFromFile(this, listener)
            }
        } else {
            listener?.onComplete()
        }
    }

    /**
     * Each entry is written as its JSON text followed by a separator string.
     */
    private fun serializeQueue(): String {
        val sb = StringBuilder()
        for (json in super.iterator()) {
            val jsonStr = json.toString()
            sb.append(jsonStr)
            sb.append(dc.`_͎ɍɒ_`(-2049286515))
        }
        return sb.toString()
    }

    /**
     * Every mutating call rewrites the whole file, so the cost grows with queue size.
     */
    override fun add(element: JSONObject): Boolean {
        val ret = super.add(element)
        flush()
        return ret
    }

    override fun offer(e: JSONObject): Boolean {
        val ret = super.offer(e)
        flush()
        return ret
    }

    /**
     * peek does not change the queue but still rewrites the file.
     */
    override fun peek(): JSONObject? {
        val ret = super.peek()
        flush()
        return ret
    }

    override fun poll(): JSONObject? {
        val ret = super.poll()
        flush()
        return ret
    }

    override fun remove(): JSONObject {
        val ret = super.remove()
        flush()
        return ret
    }

    override fun remove(element: JSONObject): Boolean {
        val ret = super.remove(element)
        flush()
        return ret
    }

    /**
     * The file is deleted rather than emptied. The next flush recreates it.
     */
    override fun clear() {
        super.clear()
        file.delete()
    }

    /**
     * Writes are serialised on the file object. A failed write retries recursively up to
     * MAX_RETRY_COUNT (3) times, so there are at most 4 attempts.
     */
    fun flush(retry: Int = 0) {
        val missingFileMessage = dc.`ʎɎǒˏ`(786137127)
        val writeRetryMessage = dc.`ʎɎǒˏ`(786138855)

        synchronized(file) {
            if (isRestoring) return
            if (!file.exists()) {
                LogUtil.v("adfurikun", "$missingFileMessage${file.path}")
                val dir = file.parentFile
                if (dir != null) {
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                }

                try {
                    file.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            var fileWriter: Writer? = null
            try {
                fileWriter = FileWriter(file)
                fileWriter.write(serializeQueue())
                fileWriter.close()
            } catch (e: Exception) {
                try {
                    fileWriter?.close()
                } catch (ignored: Exception) {
                }
                if (retry < MAX_RETRY_COUNT) {
                    LogUtil.v("adfurikun", "$writeRetryMessage${file.path}, retry: $retry")
                    flush(retry + 1)
                }
                LogUtil.v("adfurikun", "GlossomAdsFileBasedQueue cannot write " + file.path)
            }
        }
    }

    /**
     * The name without the queue suffix: "events" plus suffix gives "events".
     */
    val fileName: String
        get() {
            var name = file.name
            if (name.endsWith(dc.`ʏ͔ǌɑ`(-1367959092))) {
                name = name.removeSuffix(dc.`ʏ͔ǌɑ`(-1367959092))
            }
            return name
        }

    val filePath: String
        get() {
            return file.path
        }

    companion object {
        /**
         * Instances are cached by name alone, so a later call with another context or handler gets
         * the first instance.
         */
        private var queueCache: ConcurrentHashMap<String, GlossomAdsFileBasedQueue>? = null
        const val QUEUE_SUFFIX = ".q"
        private const val MAX_RETRY_COUNT = 3

        /**
         * @param name name of the queue to create
         * @param context context of this apps
         * @param handler handler on which the queue is restored from its file
         * @param listener restoring this queue is an asynchronous operation
         * If this queue is restored before returning this function,
         * then GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener.onComplete  is called synchronously.
         * When the listener is registered, this queue isn't guaranteed to be restored.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(
                name: String,
                context: Context?,
                handler: Handler?,
                listener: OnQueueRestoreCompleteListener?): GlossomAdsFileBasedQueue? {
            if (queueCache == null) {
                queueCache = ConcurrentHashMap<String, GlossomAdsFileBasedQueue>()
            }
            queueCache?.let {
                if (it.containsKey(name) && it.get(name) != null) {
                    // For a cached queue the listener fires at once, even if that queue's own
                    // restore is still pending.
                    listener?.onComplete()
                    return it.get(name)
                }

                // With no cached instance and a null context, null is returned.
                context?.let { context ->
                    val path = context.applicationContext.cacheDir.absolutePath

                    val ret = GlossomAdsFileBasedQueue(name, path, handler, listener)
                    it.put(name, ret)

                    return ret
                }
            }

            return null
        }

        private fun restoreFromFile(queue: GlossomAdsFileBasedQueue, listener: OnQueueRestoreCompleteListener?) {
            // from file to queue
            var fis: FileInputStream? = null
            var isr: InputStreamReader? = null
            var br: BufferedReader? = null
            try {
                var line: String?
                var content = ""

                // Lines are joined without newlines before splitting, so entries must not rely on
                // line breaks.
                if (queue.filePath.isNotBlank()) {
                    fis = FileInputStream(queue.filePath)
                    isr = InputStreamReader(fis)
                    br = BufferedReader(isr)
                    while (true) {
                        line = br.readLine()
                        if (line == null) {
                            break
                        } else {
                            content += line
                        }
                    }
                    // The file is read; from here flushes write it again, with the restored entries.
                    queue.isRestoring = false

                    if (content.isNotBlank()) {
                        val items = content.split("#ADFURIKUN_EVENT_QUEUE")
                        for (item in items) {
                            if (item.isNotBlank()) {
                                // offer flushes after each restored item, rewriting the file each
                                // time. Items are appended after any added before the restore ran,
                                // which the file holds from here on too.
                                queue.offer(JSONObject(item))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // restoring stops at the first unreadable entry
            } finally {
                try {
                    br?.close() ?: fis?.close()
                } catch (ignored: Exception) {
                }
                queue.isRestoring = false
                // The listener is called whether the restore succeeds or fails.
                listener?.onComplete()
            }
        }
    }
}
