/*
 * Runs one HTTP request on a new thread for each load. run builds the body from the parameters,
 * gzips it when asked, passes the open connection to the subclass's task, and records timeouts and
 * errors in the response. The finished response goes to mListener through mHandler, or on the
 * worker thread when mHandler is null, unless cancel was called. Set the fields before load;
 * isCancelled is volatile because cancel and the worker thread both use it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/**
 * HTTP loader: runs one GET or POST on its own thread, lets the subclass read the answer in task,
 * and hands the response, which always carries the request URL, to the listener on mHandler.
 */
abstract class GlossomAdsLoader {
    enum class HttpMethod { GET, POST }

    interface OnLoaderFinishListener {
        fun finishLoad(response: GlossomAdsResponse?)
    }

    var mHandler: Handler? = null
    var mListener: OnLoaderFinishListener? = null
    var mUrl: String? = null
    var mHttpMethod: HttpMethod = HttpMethod.GET
    var mReadTimeout: Int = 15000
    var mConnectionTimeout: Int = 15000
    var mBodyCompression: Int = 0
    var mParamsString: String? = null
    var mParams: HashMap<String, String>? = null
    var mJsonObject: JSONObject? = null

    @Volatile
    private var isCancelled = false
    private var thread: Thread? = null

    /**
     * Called on the worker thread after any POST body is written; it reads the answer into
     * response.
     */
    abstract fun task(connection: HttpURLConnection?, response: GlossomAdsResponse?, paramString: String?)

    /** Starts the request; false when there is no URL or the thread cannot start. */
    fun load(): Boolean {
        // When this returns false, no thread starts and the listener is never called.
        if (mUrl.isNullOrBlank()) return false
        return try {
            isCancelled = false
            thread = Thread { run() }.also { it.start() }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun cancel() {
        // The request may still finish, but run then drops its result.
        isCancelled = true
        thread?.interrupt()
    }

    private fun run() {
        val response = GlossomAdsResponse(requestUrl = mUrl)
        // The raw string is used first, then the JSON object, then the map converted to JSON.
        val params = mParamsString ?: mJsonObject?.toString() ?: GlossomAdsUtils.getJsonString(mParams)
        var connection: HttpURLConnection? = null
        val start = System.currentTimeMillis()
        try {
            connection = URL(mUrl).openConnection() as HttpURLConnection
            connection.readTimeout = mReadTimeout
            connection.connectTimeout = mConnectionTimeout
            connection.requestMethod = mHttpMethod.name
            if (mHttpMethod == HttpMethod.POST) {
                var body = params.toByteArray(Charsets.UTF_8)
                if (mBodyCompression == 1) {
                    val out = ByteArrayOutputStream()
                    // use closes the gzip stream before the bytes are taken, so the gzip trailer
                    // is in the body.
                    GZIPOutputStream(out).use { it.write(body) }
                    body = out.toByteArray()
                    connection.setRequestProperty("Content-Encoding", "gzip")
                }
                connection.doOutput = true
                // Headers are set before outputStream opens the connection, since they cannot be
                // set after that.
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.outputStream.use { it.write(body) }
            }
            task(connection, response, params)
        } catch (e: SocketTimeoutException) {
            // A timeout leaves responseCode as it was; only isTimeout and the message are set.
            response.isTimeout = true
            response.errorMessage = e.toString()
        } catch (e: Exception) {
            // Reading the code can itself throw, and then it is 0.
            response.responseCode = try { connection?.responseCode ?: 0 } catch (ignored: Exception) { 0 }
            response.errorMessage = e.toString()
        } finally {
            connection?.disconnect()
        }
        // Seconds as a float, so 1500 ms gives 1.5.
        response.elapsedTime = (System.currentTimeMillis() - start) / 1000f
        if (isCancelled) return
        val listener = mListener ?: return
        val handler = mHandler
        // With no handler, the listener runs on the worker thread.
        if (handler == null) listener.finishLoad(response) else handler.post { listener.finishLoad(response) }
    }
}
