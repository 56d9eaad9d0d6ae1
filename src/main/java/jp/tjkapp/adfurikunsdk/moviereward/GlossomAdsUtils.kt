/*
 * Stateless helpers used across the SDK. They close streams without throwing, convert text to and
 * from URL and Base64 form, turn a string map into JSON, check network reachability, capture stack
 * traces, scale dp to pixels, produce SHA-1 and SHA-256 hex digests, decode Base64 images and read
 * display metrics. Most methods return an empty string, null or a default object for null, blank
 * or failing input rather than throwing. Both digest methods hand their bytes to the private hex
 * encoder.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics

import com.xshield.dc

import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.Reader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.json.JSONObject

internal object GlossomAdsUtils {

    /**
     * Emits two lowercase hex characters per byte, high nibble first, so the output is twice as
     * long as the input. For byte 0xA3 the high nibble 10 gives 87+10=97 ('a') and the low nibble
     * 3 gives 48+3=51 ('3'), producing "a3".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            var high = (b.toInt() ushr 4) and 0x0F
            // The loop runs twice. The first pass appends the high nibble, then reassigns high to
            // the low nibble so the second pass appends that.
            for (half in 0..1) {
                sb.append(if (high in 0..9) (48 + high).toChar() else (87 + high).toChar())
                high = b.toInt() and 0x0F
            }
        }
        return sb.toString()
    }

    /**
     * Each close overload does nothing on null and prints any exception instead of throwing it, so
     * it can be called from cleanup code. A FileOutputStream argument resolves to this overload
     * rather than the OutputStream one.
     */
    @JvmStatic
    fun close(out: FileOutputStream?) {
        out?.let {
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun close(inputStream: InputStream?) {
        inputStream?.let {
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun close(out: OutputStream?) {
        out?.let {
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun close(reader: Reader?) {
        reader?.let {
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Null, empty and whitespace-only values all give "" without decoding. Otherwise form decoding
     * applies, so "a+b%21" becomes "a b!".
     */
    @JvmStatic
    fun decode(value: String?): String {
        if (value.isNullOrBlank()) return ""
        try {
            return URLDecoder.decode(value, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            return ""
        }
    }

    /**
     * Malformed Base64 makes Base64.decode throw, and that is caught here as "". The decoded bytes
     * are read as UTF-8.
     */
    @JvmStatic
    fun decode64(value: String?): String {
        if (value.isNullOrBlank()) return ""
        try {
            val decoded = Base64.decode(value, Base64.NO_WRAP)
            return String(decoded, Charsets.UTF_8)
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Form encoding turns spaces into '+' and percent-escapes reserved characters, so "a b!"
     * becomes "a+b%21". Blank input gives "".
     */
    @JvmStatic
    fun encode(value: String?): String {
        if (value.isNullOrBlank()) return ""
        try {
            return URLEncoder.encode(value, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            return ""
        }
    }

    /**
     * Each entry becomes a string property of one flat JSON object. The key order follows HashMap
     * iteration, not insertion. Null or empty maps give "", and a failing put is logged and gives
     * "".
     */
    @JvmStatic
    fun getJsonString(params: HashMap<String, String>?): String {
        if (params.isNullOrEmpty()) {
            return ""
        }
        return try {
            val jsonObject = JSONObject()
            for (key in params.keys) {
                jsonObject.put(key, params[key])
            }
            jsonObject.toString()
        } catch (e: Exception) {
            LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), dc.ǌƑˎˌ(-161994834) + e.message)
            ""
        }
    }

    @JvmStatic
    fun isConnected(context: Context?): Boolean {
        if (context == null) return false
        val connectivityManager = context.getSystemService(dc.`_͎ɍɒ_`(-2047371899)) as ConnectivityManager
        // On API 29 and above, the active network counts as connected only if it reports Wi-Fi,
        // cellular, VPN or Ethernet transport. Older versions rely on the NetworkInfo connected
        // flag.
        return if (Build.VERSION.SDK_INT >= 29) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null) {
                if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ) {
                    return false
                }
                true
            } else {
                false
            }
        } else {
            connectivityManager.activeNetworkInfo?.isConnected ?: false
        }
    }

    @JvmStatic
    fun getStackTraceString(e: Exception): String {
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        // The stack trace is written into the in-memory writer.
        e.printStackTrace(printWriter)
        // Flushing before toString makes sure all buffered trace text has reached the
        // StringWriter.
        printWriter.flush()
        val stackTrace = stringWriter.toString()
        printWriter.close()
        return stackTrace
    }

    /**
     * The result is not rounded. For example, 16 dp at density 2.75 gives 44.0.
     */
    fun convertDpToPixel(context: Context, dp: Int): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Returns 40 lowercase hex characters, or "" if SHA-1 is unavailable.
     */
    fun convertToSHA1(text: String): String {
        try {
            val instance = MessageDigest.getInstance("SHA-1")
            instance.update(text.toByteArray(Charset.forName("UTF-8")))
            return bytesToHex(instance.digest())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return ""
        } catch (e2: UnsupportedEncodingException) {
            e2.printStackTrace()
            return ""
        }
    }

    /**
     * Returns 64 lowercase hex characters, or "" if SHA-256 is unavailable.
     */
    fun convertToSHA256(text: String): String {
        try {
            val instance = MessageDigest.getInstance("SHA-256")
            instance.update(text.toByteArray(Charset.forName("UTF-8")))
            return bytesToHex(instance.digest())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return ""
        } catch (e2: UnsupportedEncodingException) {
            e2.printStackTrace()
            return ""
        }
    }

    /**
     * Malformed Base64 throws from Base64.decode; bytes that are not an image give null from
     * BitmapFactory.
     */
    fun decodeBase64(input: String?): Bitmap? {
        if (input.isNullOrBlank()) return null
        val bytes = Base64.decode(input, Base64.DEFAULT)
        val options = BitmapFactory.Options()
        // A mutable bitmap lets callers draw on or modify the returned image.
        options.inMutable = true
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    fun getEventFileCount(startsWith: String): Int {
        return FileUtil.findMatchingFiles(AdfurikunSdk.appContext, startsWith, dc.`ʏ͔ǌɑ`(-1367959092)).size
    }

    /**
     * Falls back to a new DisplayMetrics, whose numeric fields are zero, when context is null or
     * reading resources throws.
     */
    fun getScreenSize(context: Context?): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        if (context != null) {
            try {
                return context.resources.displayMetrics
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return displayMetrics
    }

    fun isEmptyCollection(list: Collection<*>?): Boolean {
        return list.isNullOrEmpty()
    }
}
