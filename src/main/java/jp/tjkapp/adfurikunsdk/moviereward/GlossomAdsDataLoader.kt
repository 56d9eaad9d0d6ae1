/*
 * Reads an HTTP response body as text into a GlossomAdsResponse. The constructors store the
 * handler, listener, URL, method, timeouts and compression setting in inherited fields. task reads
 * the connection's input stream line by line, joins the lines and records the body and status
 * code. It marks the response successful only on status 200.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

class GlossomAdsDataLoader(handler: Handler?, listener: GlossomAdsLoader.OnLoaderFinishListener?,
                           url: String?, method: GlossomAdsLoader.HttpMethod,
                           readTimeout: Int = 15000,
                           connectionTimeout: Int = 15000,
                           bodyCompression : Int = 0) :
        GlossomAdsLoader() {

    init {
        mHandler = handler
        mListener = listener
        mUrl = url
        mHttpMethod = method

        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    /**
     * Also takes a raw parameter string, which replaces the map and JSON parameters: both are set
     * to null.
     */
    constructor(handler: Handler?, listener: GlossomAdsLoader.OnLoaderFinishListener?,
            url: String?, method: GlossomAdsLoader.HttpMethod, paramsString: String?,
            readTimeout: Int = 15000,
            connectionTimeout: Int = 15000,
            bodyCompression : Int = 0) : this(handler, listener, url, method, readTimeout, connectionTimeout, bodyCompression)
    {
        mParamsString = paramsString
        mParams = null
        mJsonObject = null
    }

    override fun task(connection: HttpURLConnection?,
                      response: GlossomAdsResponse?,
                      paramString: String?)
    {
        var readBuf = ""
        var inputStream: InputStream?
        var bufferedStream: BufferedInputStream? = null
        var reader: BufferedReader? = null
        try {
            if (connection != null) {
                // Decompression is chosen by the Content-Type header. A type containing "gzip"
                // wraps the stream in GZIPInputStream, while any other type, or no type at all, is
                // read as it arrives.
                inputStream = if (connection.contentType?.contains("gzip") == true) {
                    GZIPInputStream(connection.inputStream)
                } else {
                    connection.inputStream
                }
                bufferedStream = BufferedInputStream(inputStream, 5 * 1024)
                reader = BufferedReader(InputStreamReader(bufferedStream, "UTF-8"))

                var line: String?
                while (true) {
                    // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
                    line = reader.readLine()
                    if (line == null) break
                    readBuf += line
                }
                // When response is null, the body is read but nothing is recorded.
                response?.data = readBuf
                response?.responseCode = connection.responseCode

                // Only exactly 200 sets isSuccess; a 204 or a redirect leaves it as it was.
                if (response?.responseCode == 200) {
                    response.isSuccess = true
                }
            }
        } finally {
            // Runs on success and on exception; closing the outermost reader also closes the
            // streams it wraps.
            GlossomAdsUtils.close(reader)
        }
    }
}
