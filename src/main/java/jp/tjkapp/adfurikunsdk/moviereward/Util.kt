package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.Locale
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View

/** Small helpers shared by the SDK. */
object Util {
    /**
     * Whether an event of this information or error type goes out at the ad info's event level:
     * level 0 stops typed information and error details; a blank type (plain events) always passes.
     */
    @JvmStatic
    fun isSendEventLevel(type: String, eventLevel: Int): Boolean = type.isBlank() || eventLevel > 0

    @JvmStatic
    fun isSendEventLevel(type: String): Boolean = isSendEventLevel(type, AdfurikunEventTracker.currentEventLevel)

    @JvmStatic
    fun isExistLibrary(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: Throwable) {
        false
    }

    @JvmStatic
    fun getCountryCodeFromRegion(): String = Locale.getDefault().country

    @JvmStatic
    fun getUNIXTime(): Int = (System.currentTimeMillis() / 1000).toInt()

    /** Cuts str so that its encoding fits in maxBytes, never splitting a character. */
    @JvmStatic
    fun cutMaxStringFromBytesSize(str: String, charset: Charset, maxBytes: Int): String {
        val buffer = ByteBuffer.allocate(maxBytes)
        val chars = CharBuffer.wrap(str)
        charset.newEncoder().encode(chars, buffer, true)
        return str.substring(0, chars.position())
    }

    /**
     * The waterfall order: highest weight for the user's country first; entries of the same
     * weight come in a random order among themselves.
     */
    @JvmStatic
    fun convertSameAdNetworkWeight(list: MutableList<AdInfoDetail>): List<AdInfoDetail> {
        val country = getCountryCodeFromRegion()
        return list.shuffled().sortedByDescending { it.weight?.get(country) ?: 0 }
    }

    @JvmStatic
    fun convertDpToPx(context: Context, dp: Int): Int = (GlossomAdsUtils.convertDpToPixel(context, dp) + 0.5f).toInt()

    /** Pads the view by the system bars, since the ad screens draw behind them. */
    @JvmStatic
    fun setOnApplyWindowInsetsListener(view: View?) {
        view?.setOnApplyWindowInsetsListener { v, insets ->
            @Suppress("DEPRECATION")
            v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            insets
        }
    }

    /** Opens the url in a browser app; false when it is blank or nothing can open it. */
    @JvmStatic
    fun openExternalBrowser(url: String): Boolean = url.isNotBlank() && openExternalBrowser(Uri.parse(url))

    @JvmStatic
    fun openExternalBrowser(uri: Uri?): Boolean {
        val context: Context = AdfurikunSdk.getCurrentActivity() ?: AdfurikunSdk.getAppContext() ?: return false
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri ?: return false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun isValidExternalBrowserScheme(url: String): Boolean = url.startsWith("http://") || url.startsWith("https://")

    @JvmStatic
    fun getDisplaySize(context: Context): Point =
        GlossomAdsUtils.getScreenSize(context).let { Point(it.widthPixels, it.heightPixels) }

    /** The largest size of the content's aspect ratio that fits the screen. */
    @JvmStatic
    fun convertMoviePlayerSizeByScreen(screenWidth: Int, screenHeight: Int, contentWidth: Int, contentHeight: Int): Point =
        if (screenWidth.toLong() * contentHeight <= screenHeight.toLong() * contentWidth) {
            Point(screenWidth, (screenWidth.toLong() * contentHeight / contentWidth).toInt())
        } else {
            Point((screenHeight.toLong() * contentWidth / contentHeight).toInt(), screenHeight)
        }

    /** Country of the mobile network, else of the locale. */
    @JvmStatic
    fun getCurrentCountryCode(): String? {
        val telephony = AdfurikunSdk.getAppContext()?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return telephony?.networkCountryIso?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT) ?: Locale.getDefault().country
    }
}
