/*
 * Keeps a cache of downloaded ad content files in one subdirectory under the app's files or cache
 * path. Each file is named from a SHA-256 of its URL plus the URL's extension. Callers first call
 * init, which sets the listener, the free-space threshold and the cache limit, and also trims the
 * cache. startDownload then records the URL and target file and starts a background thread. That
 * thread trims old entries and skips the network when the target file already exists; otherwise it
 * streams the HTTP body into the file. Either way it reports a Response to the listener and adds
 * usable files to prepareAdList.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.xshield.dc
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * contentDir names the cache subdirectory, and isFiles picks the app's files path (true) or cache
 * path (false) as its root; both are passed to getAdDownloadPath on every lookup.
 */
internal class AdfurikunAdDownloadManager(val contentDir: String, val isFiles: Boolean = true) {

    /**
     * Target file of the current download, set by startDownload and read by the background thread
     * when it runs and reports.
     */
    private var downloadFile: File?
    private var listener: Listener?
    private var downloadTask: DownloadImageTask?
    private var contentsUrl = ""
    /**
     * Absolute cache directory path, filled in by createAdDownloadPath;
     * setupValidAdCacheDownloadedFile builds file paths from it.
     */
    private var adDownloadDirPath = ""
    /**
     * Entry count above which the oldest cache entry is deleted; a value of zero or less turns the
     * count limit off, because both pruning methods check maxCount > 0.
     */
    private var maxCacheCount = MAXIMUM_AD_CACHE
    /**
     * Threshold in bytes; the default is 50 × 1024 × 1024 = 52,428,800. Pruning continues while
     * free space is at or below it.
     */
    private var enoughFreeSpace = (50 * 1024 * 1024).toLong()

    /**
     * Files known to be ready for playback. Both setupValidAdCacheDownloadedFile and a finished
     * download append to it without checking, so the same file can appear more than once.
     */
    val prepareAdList: ArrayList<File>

    init {
        downloadFile = null
        prepareAdList = ArrayList()
        downloadTask = null
        listener = null
    }

    /**
     * Clearing listener before interrupting means a task that finishes afterwards finds listener
     * null and makes no callback.
     */
    fun destroy() {
        prepareAdList.clear()
        downloadFile = null
        listener = null
        downloadTask?.interrupt()
        downloadTask = null
    }

    /**
     * Creates the directory when it is absent and stores its absolute path; the result of mkdirs
     * is not checked.
     */
    fun createAdDownloadPath() {
        val downloadPath = getAdDownloadPath(contentDir, isFiles)
        if (!downloadPath.exists()) {
            downloadPath.mkdirs()
        }
        adDownloadDirPath = downloadPath.absolutePath
    }

    /**
     * キャッシュ済みのファイルが存在する場合は準備済みリストに追加して返す
     *
     * @return キャッシュ済みファイル、存在しない場合はnull
     */
    fun setupValidAdCacheDownloadedFile(url: String): File? {
        // Must run first so that adDownloadDirPath is set before the file path below is built from
        // it.
        createAdDownloadPath()
        val extension = getFileExtensionSuffix(url)
        val fileName = GlossomAdsUtils.convertToSHA256(url)
        // The name follows the same pattern as startDownload's target, so an earlier download of
        // the same URL is found here. When the URL has no extension the name ends in the dot.
        val file = File("$adDownloadDirPath/$fileName.$extension")
        val result: File?
        if (file.isFile) {
            // Appended on every call that finds the file, so repeated calls add duplicates.
            prepareAdList.add(file)
            result = file
        } else {
            result = null
        }
        return result
    }

    /**
     * 広告コンテンツダウンロード
     *
     * @param url ダウンロードURL
     */
    fun startDownload(url: String) {
        // The background thread reads this field when it runs, so it has to be set before start.
        contentsUrl = url

        var downloadPath = getAdDownloadPath(contentDir, isFiles)
        if (!downloadPath.exists()) {
            downloadPath.mkdirs()
        }
        createAdDownloadPath()
        adDownloadDirPath = downloadPath.absolutePath

        val extension = getFileExtensionSuffix(url)
        val fileName = GlossomAdsUtils.convertToSHA256(url)
        // Same naming as setupValidAdCacheDownloadedFile; if this file already exists,
        // isDownloaded is true and the thread reports the content as cached without connecting.
        downloadFile = File("$downloadPath/$fileName.$extension")

        // Each call builds a new thread. That thread reads contentsUrl and downloadFile from this
        // instance at run time.
        downloadTask = DownloadImageTask()
        downloadTask?.start()
    }

    /**
     * コンテンツキャッシュの自動削除(コンテンツダウンロード時/最大20個まで)
     */
    fun deleteAdCache() {
        val logKey = dc.`_̓ȏƒǑ`(1861167593)
        val afterDeleteLogPrefix = dc.`Əˑɓ_`(516104464)
        val beforeDeleteLogPrefix = dc.`_̓ȏƒǑ`(1861167137)

        // Removes at most one entry per call, and only when the entry count is over the limit. For
        // example, with a limit of 20 and 25 entries, one is deleted and 24 remain. Any exception
        // is swallowed.
        try {
            val downloadPath = getAdDownloadPath(contentDir, isFiles)
            val childList = downloadPath.listFiles()
            if (childList != null) {
                val maxCount = maxCacheCount
                if (maxCount > 0 && childList.size > maxCount) {
                    // Sorting is ascending by modification time, so first() is the entry touched
                    // longest ago; setLastModified in the companion moves entries that were just
                    // used to the back.
                    val oldFile = childList.sortedBy { it.lastModified() }.first()
                    LogUtil.v(logKey, (beforeDeleteLogPrefix + (downloadPath.listFiles()?.size ?: 0)))

                    // コンテンツ情報ログ削除
                    FileUtil.deleteContentInfoLog(oldFile)
                    // deleteRecursively also removes the entry when it is a directory.
                    oldFile.deleteRecursively()

                    LogUtil.v(logKey, (afterDeleteLogPrefix + (downloadPath.listFiles()?.size ?: 0)))
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * コンテンツキャッシュの自動削除(コンテンツダウンロード時/最大20個まで)
     * 事前に該当のサイズ分だけ空き容量を確保して、キャッシュを消していく
     */
    fun deleteAdCacheNotEnoughMemoryOrCountLimit(contentsSize: Long) {
        val logKey = dc.`_̓ȏƒǑ`(1861167593)
        val afterDeleteLogPrefix = dc.`Əˑɓ_`(516104464)
        val beforeDeleteLogPrefix = dc.`_̓ȏƒǑ`(1861167137)

        // Read again on each recursive call below, so each pass sees the space freed by the
        // previous deletion.
        val currentFreeSpace = FileUtil.getDataFreeSpace()
        try {
            val downloadPath = getAdDownloadPath(contentDir, isFiles)
            val childList = downloadPath.listFiles()
            // Any one condition triggers a deletion. Example: contentsSize 30 MB, free space 40
            // MB, threshold 50 MB; the first condition holds, so the oldest entry is deleted and
            // the check repeats.
            if (currentFreeSpace <= enoughFreeSpace ||
                currentFreeSpace <= contentsSize ||
                (maxCacheCount > 0 && (childList?.size ?: 0) > maxCacheCount)){
                // When the directory is empty, first() throws NoSuchElementException. The catch
                // below handles it, and that ends the recursion.
                if (childList != null) {
                    val oldFile = childList.sortedBy { it.lastModified() }.first()
                    LogUtil.v(logKey, (beforeDeleteLogPrefix + (downloadPath.listFiles()?.size)))

                    // コンテンツ情報ログ削除
                    FileUtil.deleteContentInfoLog(oldFile)
                    oldFile.deleteRecursively()

                    LogUtil.v(logKey, afterDeleteLogPrefix + (downloadPath.listFiles()?.size ?: 0))
                    // Recurses until all three conditions clear or the directory runs out of
                    // entries, deleting one oldest entry per level.
                    deleteAdCacheNotEnoughMemoryOrCountLimit(contentsSize)
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * ダウンロード済みリスト取得
     * ファイル削除されたものは含まれない
     */
    fun existPrepareAdList(): ArrayList<File> {
        // Builds a new list of the entries that are still regular files; prepareAdList itself is
        // left unchanged.
        val validList = ArrayList<File>()
        try {
            for (file in prepareAdList) {
                if (file.isFile) {
                    validList.add(file)
                }
            }
        } catch (ex: Exception) { /* none */
        }
        return validList
    }

    /**
     * 初期化
     *
     * @param listener ダウンロードリスナー
     * @param enoughFreeSpace 確保する空き容量(MB)
     * @param maxCacheCount 最大キャッシュ数
     */
    fun init(listener: Listener?, enoughFreeSpace: Int?, maxCacheCount: Int?) {
        try {
            enoughFreeSpace?.let {
                // Converts megabytes to bytes, so 100 becomes 104,857,600. A null argument keeps
                // the current value.
                this.enoughFreeSpace = it * 1024L * 1024L
            }
            maxCacheCount?.let {
                this.maxCacheCount = it
            }
            this.listener = listener

            // Passing a size of 0 to the pruning call below means only the free-space threshold
            // and the count limit can trigger deletion.
            createAdDownloadPath()
            // 空き容量不足またはキャッシュ数上限超過の場合はコンテンツキャッシュを削除
            deleteAdCacheNotEnoughMemoryOrCountLimit(0L)
        } catch (e: JSONException) {
        }
    }

    /**
     * ダウンロードが完了されているか
     *
     * @return true:完了済 false:未完了
     */
    fun isDownloaded(): Boolean {
        // Checks only that the file exists. A partly written file is deleted in download's finally
        // block when the transfer fails.
        return downloadFile?.isFile == true
    }

    /**
     * ダウンロードタスク
     */
    inner class DownloadImageTask : Thread() {

        private var startTime = 0L

        /**
         * The finally block clears downloadTask even when download throws.
         */
        override fun run() {
            try {
                download()
            } finally {
                downloadTask = null
            }
        }

        /**
         * 広告コンテンツダウンロードメイン
         */
        private fun download() {
            startTime = System.currentTimeMillis()
            val response = Response()
            response.contentsUrl = contentsUrl

            var connection: HttpURLConnection? = null
            var outputStream: BufferedOutputStream? = null
            var inputStream: InputStream? = null
            var bufferedInputStream: BufferedInputStream? = null

            try {
                // Count-based trimming happens before the cached check, so it runs even when no
                // network request follows.
                deleteAdCache()
                if (!isDownloaded()) {
                    if (AdfurikunSdk.isConnected()) {
                        val url = URL(contentsUrl)
                        connection = url.openConnection() as HttpURLConnection
                        connection.readTimeout = READ_TIMEOUT_MS
                        connection.connectTimeout = CONNECTION_TIMEOUT_MS
                        connection.doInput = true
                        connection.instanceFollowRedirects = true
                        connection.connect()

                        response.responseCode = connection.responseCode
                        // contentLength is -1 when the server sends no length. The size condition
                        // in the pruning call then never holds, so only the threshold and count
                        // limit apply.
                        response.contentsSize = connection.contentLength
                        // 必要な容量を空けてダウンロードdownloadFileへ格納
                        deleteAdCacheNotEnoughMemoryOrCountLimit(response.contentsSize.toLong())

                        inputStream = connection.inputStream
                        // バッファ付き入力ストリームに変換
                        bufferedInputStream = BufferedInputStream(inputStream)

                        // Integer megabytes: 5,500,000 / 1,048,576 = 5, giving a buffer of 5 ×
                        // 1024 = 5,120 bytes. An unknown length (-1) or a body under 1 MB gives 0,
                        // which is raised to 1.
                        var bufferMbSize = connection.contentLength / (1024 * 1024)
                        if (bufferMbSize == 0) {
                            bufferMbSize = 1
                        }
                        // バッファ付き出力ストリームに変換
                        outputStream = BufferedOutputStream(FileOutputStream(downloadFile!!))

                        var readLength: Int
                        while (true) {
                            // A fresh array is allocated on every pass of the loop.
                            val buffer = ByteArray(bufferMbSize*(1024))
                            // The loop ends when read returns -1 at end of stream, and also when
                            // it returns 0.
                            readLength = bufferedInputStream.read(buffer)
                            if (readLength > 0) {
                                outputStream.write(buffer, 0, readLength) // ダウンロード
                            } else {
                                break
                            }
                        }
                        outputStream.flush()

                        // Taken from the header length rather than from the bytes actually
                        // counted.
                        response.downloadedContentsSize = connection.contentLength
                        // Only a 200 carries the content; any other status, such as a redirect
                        // that was not followed, is a failure.
                        response.isSuccess = response.responseCode == HttpURLConnection.HTTP_OK
                    } else {
                        // The offline path records 503 without opening a connection or a file.
                        response.responseCode = HttpURLConnection.HTTP_UNAVAILABLE
                        response.errorMessage = NETWORK_OFFLINE
                    }
                } else {
                    response.isCached = true
                }
            } catch (ex: SocketTimeoutException) {
                response.errorMessage = NETWORK_TIMEOUT
            } catch (error: StackOverflowError) {
                response.errorMessage = error.message ?: ""
            } catch (error: OutOfMemoryError) {
                response.errorMessage = error.message ?: ""
            } catch (e: Exception) {
                // Reached by other failures too; for instance, HttpURLConnection's getInputStream
                // throws for status codes of 400 and above, and this branch then reads the error
                // body.
                response.errorMessage = GlossomAdsUtils.getStackTraceString(e)
                connection?.let { connection ->
                    var reader: BufferedReader? = null
                    try {
                        response.downloadedContentsSize = connection.contentLength
                        response.responseCode = connection.responseCode

                        // If reading the error body fails, the inner catch stores that failure's
                        // stack trace as the message instead.
                        reader = BufferedReader(InputStreamReader(connection.errorStream))
                        val sb = StringBuilder()
                        while (true) {
                            val line = reader.readLine()
                            if (line != null) {
                                sb.append(line)
                            } else {
                                break
                            }
                        }
                        response.errorMessage = sb.toString()
                    } catch (e: Exception) {
                        response.errorMessage = GlossomAdsUtils.getStackTraceString(e)
                    } finally {
                        reader?.close()
                    }
                }
            } finally {
                // Closing and disconnecting run on every path. The partial-file check below sees
                // outputStream as non-null only if the file was opened.
                inputStream?.close()
                bufferedInputStream?.close()
                outputStream?.close()
                connection?.disconnect()
                // A file opened but not completely written is removed, so no later download takes
                // it as cached.
                if (outputStream != null && !response.isSuccess) {
                    downloadFile?.delete()
                }
            }

            // Elapsed time in seconds, so 2,500 ms becomes 2.5.
            response.elapsedTime = (System.currentTimeMillis() - startTime) / 1000f
            if (response.downloadedContentsSize < 0) {
                response.downloadedContentsSize = 0
            }
            if (response.downloadedContentsSize > 0) {
                // Speed in MB/s: for example, 10,485,760 bytes in 2.5 s gives 10 / 2.5 = 4.
                response.downloadSpeed = (1f / response.elapsedTime) * (response.downloadedContentsSize / (1024f * 1024f))
            }

            // ダウンロード成功またはキャッシュ済みの場合、パスを含める
            if (response.isCached || response.isSuccess) {
                // Only the cached and successful paths expose the file and add it to
                // prepareAdList.
                response.contentFilePath = downloadFile
                downloadFile?.let {
                    prepareAdList.add(it)
                }
            }
            // The callback runs on the download thread, not the caller's thread.
            listener?.onDownloadFinish(response)
        }
    }

    /**
     * ダウンロードレスポンス
     */
    data class Response(
        var isSuccess: Boolean = false,
        var isCached: Boolean = false,
        var responseCode: Int = -1,
        var contentsUrl: String = "",
        var contentsSize: Int = 0,
        var downloadedContentsSize: Int = 0,
        var elapsedTime: Float = 0f,
        var downloadSpeed: Float = 0f,
        var errorMessage: String = "",
        var contentFilePath: File? = null
    ) {
        /**
         * Appends each field in declaration order, each one after a label string, and closes with
         * ')'.
         */
        override fun toString(): String {
            return StringBuilder(dc.`Ɏ̑ˎƓ`(-412412413))
                .append(isSuccess)
                .append(dc.`ʏ͔ǌɑ`(-1368258940))
                .append(isCached)
                .append(dc.`ǌƑˎˌ`(-160606594))
                .append(responseCode)
                .append(dc.`Əˑɓ_`(516107576))
                .append(contentsUrl)
                .append(dc.`ʏ͔ǌɑ`(-1368258564))
                .append(contentsSize)
                .append(dc.`ʎɎǒˏ`(786372799))
                .append(downloadedContentsSize)
                .append(dc.`_͎ɍɒ_`(-2048998595))
                .append(elapsedTime)
                .append(dc.`ʏ͔ǌɑ`(-1368259108))
                .append(downloadSpeed)
                .append(dc.`ʒʔ̔Ɠ`(-1398585694))
                .append(errorMessage)
                .append(dc.`_̓ȏƒǑ`(1861166601))
                .append(contentFilePath)
                .append(')')
                .toString()
        }
    }

    /**
     * ダウンロードリスナーインターフェース
     */
    interface Listener {
        /**
         * Called once per download run, on the download thread, when the listener is still set.
         */
        fun onDownloadFinish(response: Response)
    }

    companion object {

        /**
         * Default entry limit, used until init passes another value.
         */
        const val MAXIMUM_AD_CACHE = 20

        /**
         * Both timeouts are 20,000 ms.
         */
        const val CONNECTION_TIMEOUT_MS = 20 * 1000
        const val READ_TIMEOUT_MS = 20 * 1000

        const val NETWORK_OFFLINE = "network is offline"
        const val NETWORK_TIMEOUT = "network is timeout"

        @JvmStatic
        fun deleteAdCacheAll(contentDir: String, isFiles: Boolean = true) {
            try {
                val downloadPath = getAdDownloadPath(contentDir, isFiles)

                val fileList = downloadPath.listFiles()
                if (fileList != null) {
                    for (file in fileList) {
                        if (!file.delete()) {
                            break
                        }
                    }
                }
            } catch (ex: Exception) {
            }
        }

        @JvmStatic
        fun convertContentsCacheFileJsonObject(file: File?): JSONObject? {
            try {
                if (file != null) {
                    // Takes the last path segment. For example, a path ending in "/abc.mp4" yields
                    // {"key":"contents_cache_file","value":"abc.mp4"}. A null file gives null.
                    val fileArray: List<String> = file.toString().split("/")
                    val fileName = fileArray.lastOrNull()
                    if (fileName != null) {
                        return JSONObject().put("key",
                                "contents_cache_file").put("value", fileName)
                    }
                }
            } catch (e: Exception) {
            }
            return null
        }

        @JvmStatic
        fun getAdDownloadPath(contentDir: String, isFiles: Boolean = true): File {
            // Builds a path of the form root + "/adfurikun/" + contentDir + "/", where the root
            // comes from the app info's files or cache path.
            val sb = StringBuilder()
            try {
                sb.append(
                    if (isFiles) {
                        AdfurikunSdk.getAppInfo()?.filesPath
                    } else {
                        AdfurikunSdk.getAppInfo()?.cachePath
                    }
                ).append("/adfurikun/").append(contentDir).append('/')
            } catch (ex: Exception) {
            }
            return File(sb.toString())
        }

        @JvmStatic
        fun getFileExtensionSuffix(fileName: String?): String {
            val extensionSuffixStringBuilder = StringBuilder()
            if (fileName != null && fileName.isNotBlank()) {
                // Finds the last occurrence of the separator string; when there is none, the
                // result stays empty.
                val index = fileName.lastIndexOf(dc.`ǌƑˎˌ`(-159984674))
                if (index != -1) {
                    val extensionSuffix = fileName.substring(index + 1)
                    // When the separator appears only before the last slash, the remainder
                    // contains '/' or '\' and is rejected, so the result is empty.
                    if (extensionSuffix.indexOf('/') == -1 && extensionSuffix.indexOf('\\') == -1) {
                        extensionSuffixStringBuilder.append(extensionSuffix)
                    }
                }
            }
            return extensionSuffixStringBuilder.toString()
        }

        @JvmStatic
        fun setLastModified(files: ArrayList<File>?) {
            try {
                if (files != null) {
                    val current = System.currentTimeMillis()
                    for (file in files) {
                        if (file.isFile) {
                            file.setLastModified(current)
                        }
                    }
                }
            } catch (ex: Exception) { /* none */
            }
        }
    }
}
