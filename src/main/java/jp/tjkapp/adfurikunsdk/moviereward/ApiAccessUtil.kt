package jp.tjkapp.adfurikunsdk.moviereward

import android.content.pm.PackageManager

/**
 * Ad server addresses. The base URL is a setting: the app's manifest meta-data
 * "jp.tjkapp.adfurikunsdk.API_BASE_URL", or the system property "adfurikun.api.base_url", or a
 * value set in code. There is no built-in address; with none set, nothing is requested.
 */
object ApiAccessUtil {
    const val META_BASE_URL = "jp.tjkapp.adfurikunsdk.API_BASE_URL"
    const val PROPERTY_BASE_URL = "adfurikun.api.base_url"

    private var configured: String? = null

    @JvmStatic
    var baseUrl: String
        get() = (configured ?: System.getProperty(PROPERTY_BASE_URL) ?: metaData() ?: "").trimEnd('/')
        set(value) { configured = value }

    private fun metaData(): String? = try {
        val context = AdfurikunSdk.getAppContext()
        context?.packageManager?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            ?.metaData?.getString(META_BASE_URL)
    } catch (e: Exception) {
        null
    }

    private fun at(path: String) = baseUrl.let { if (it.isBlank()) "" else it + path }

    @JvmStatic fun getInfoUrl(appId: String?): String = at("/getinfo?app_id=" + GlossomAdsUtils.encode(appId))
    @JvmStatic fun getLaunchEventUrl(): String = at("/event/launch")
    @JvmStatic fun getSevereEventUrl(): String = at("/event/severe")
    @JvmStatic fun getCrashLogEventUrl(): String = at("/event/crash")
    /** Where the RTB worker asks for its content: this path, then the app id and the content id. */
    @JvmStatic fun getRtbAdUrl(): String = at("/rtb/")
}
