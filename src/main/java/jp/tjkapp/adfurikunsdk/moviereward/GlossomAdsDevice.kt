package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Build
import android.webkit.WebSettings

/** Facts about the device for the event envelope. */
object GlossomAdsDevice {
    @JvmStatic fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""
    @JvmStatic fun getOsName(): String = "Android"
    @JvmStatic fun getMakerName(): String = Build.MANUFACTURER ?: ""
    @JvmStatic fun getModelName(): String = Build.MODEL ?: ""

    /** The browser user agent of the device, handed to callback before this returns. */
    @JvmStatic
    fun loadUserAgent(context: Context?, callback: (String?) -> Unit) {
        callback(try {
            if (context != null) WebSettings.getDefaultUserAgent(context) else System.getProperty("http.agent")
        } catch (e: Exception) {
            System.getProperty("http.agent")
        })
    }
}
