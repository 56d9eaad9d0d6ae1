package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Build

/** Facts about the device for the event envelope. */
object GlossomAdsDevice {
    @JvmStatic fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""
    @JvmStatic fun getOsName(): String = "Android"
    @JvmStatic fun getMakerName(): String = Build.MANUFACTURER ?: ""
    @JvmStatic fun getModelName(): String = Build.MODEL ?: ""
}
