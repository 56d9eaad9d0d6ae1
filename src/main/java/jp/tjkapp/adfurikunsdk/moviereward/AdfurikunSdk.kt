/*
 * Holds the SDK's process-wide state in one object. init records the application context, a
 * main-looper handler and, when given an activity, the current activity, and the other calls read
 * that state. Device, app and connectivity lookups all start from appContext, so they return null,
 * false or fallback values until init has run with a non-null context. The privacy and sound
 * setters only forward to AdfurikunMovieOptions. isAdPlaying is a volatile flag that the playing
 * code sets and releaseAdPlaying clears.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** SDK-wide state: the app context, the main-thread handler, the current activity and settings. */
object AdfurikunSdk {
    class AppInfo(val packageName: String, val appName: String, val appVersionName: String,
                  val filesPath: String, val cachePath: String)

    class DeviceInfo(val deviceType: String, val screenSize: DisplayMetrics?, val connectionType: String,
                     val country: String, val language: String, val carrier: String, val diskspace: Long)

    @JvmField var appContext: Context? = null
    @JvmField var mainThreadHandler: Handler? = null
    @JvmField var currentActivity: Activity? = null
    /**
     * Keyed by app id; a concurrent map, so threads can look up and add movies without an outer
     * lock.
     */
    @JvmField val mMovieMap: MutableMap<String?, AdfurikunMovie> = ConcurrentHashMap()
    /**
     * VERBOSE by default, so LogUtil writes until the app sets NONE.
     */
    var logLevel: LogLevel = LogLevel.VERBOSE
        private set
    private var adNetworkTestMode = false
    private var advertisingId = ""
    private var limitAdTracking = false
    private var platformType: String? = null
    private var platformVersion: String? = null
    private var platformEngineType: String? = null
    private var platformEngineVersion: String? = null

    /**
     * A different preferences file from the one FileUtil uses; null before init.
     */
    val filePreferences: SharedPreferences?
        get() = appContext?.getSharedPreferences("adfurikun_sdk", Context.MODE_PRIVATE)

    @JvmStatic
    fun init(context: Context?) {
        // A null context changes nothing, so the earlier state stays.
        if (context == null) return
        // Keeps the application context so this long-lived object does not hold an activity; the
        // given context is kept only when applicationContext is null.
        appContext = context.applicationContext ?: context
        // Created once and reused on later init calls; it is always bound to the main looper,
        // whatever thread calls init.
        if (mainThreadHandler == null) mainThreadHandler = Handler(Looper.getMainLooper())
        // Only an Activity argument replaces currentActivity; an application context leaves it as
        // it was.
        if (context is Activity) currentActivity = context
        AdfurikunCrashReportHandler.install()
    }

    @JvmStatic fun getAppContext(): Context? = appContext
    @JvmStatic fun getMainThreadHandler(): Handler? = mainThreadHandler
    @JvmStatic fun getCurrentActivity(): Activity? = currentActivity
    @JvmStatic fun getCurrentActivityName(): String? = currentActivity?.javaClass?.name

    @JvmStatic
    fun setActivity(activity: Activity) {
        // Goes through init, so it also refreshes appContext and calls
        // AdfurikunCrashReportHandler.install again.
        init(activity)
    }

    /** App ids are non-blank runs of letters and digits. */
    @JvmStatic
    fun validateAppId(appId: String?): Boolean = !appId.isNullOrBlank() && appId.all { it.isLetterOrDigit() }

    @JvmStatic
    fun isConnected(): Boolean {
        // False when init has not run, when the service is missing, or when no network is active.
        val manager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic fun isAdNetworkTestMode(): Boolean = adNetworkTestMode
    @JvmStatic fun setAdNetworkTestMode(isTestMode: Boolean) { adNetworkTestMode = isTestMode }
    /**
     * Gives an empty string instead of the stored id while limit ad tracking is on.
     */
    @JvmStatic fun getAdvertisingIdByLimitAdTracking(): String = if (limitAdTracking) "" else advertisingId
    @JvmStatic fun getLimitAdTracking(): Boolean = limitAdTracking
    @JvmStatic fun getPlatformType(): String? = platformType
    @JvmStatic fun getPlatformVersion(): String? = platformVersion
    @JvmStatic fun getPlatformEngineType(): String? = platformEngineType
    @JvmStatic fun getPlatformEngineVersion(): String? = platformEngineVersion

    @JvmStatic
    fun getAppInfo(): AppInfo? {
        // Null before init, and null when any package lookup throws; a missing versionName becomes
        // an empty string.
        val context = appContext ?: return null
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            AppInfo(context.packageName, context.applicationInfo.loadLabel(context.packageManager).toString(),
                info.versionName ?: "", context.filesDir.absolutePath, context.cacheDir.absolutePath)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getDeviceInfo(): DeviceInfo? {
        val context = appContext ?: return null
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val locale = Locale.getDefault()
        // 0 when the data folder cannot be read.
        val free = try { StatFs(Environment.getDataDirectory().path).availableBytes } catch (e: Exception) { 0L }
        // A device counts as a tablet when its smallest width is at least 600 dp, so 600 gives
        // tablet and 411 gives phone; the network type and carrier become empty strings when their
        // service or value is missing.
        return DeviceInfo(if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone",
            context.resources.displayMetrics, manager?.activeNetworkInfo?.typeName ?: "",
            locale.country, locale.language, telephony?.networkOperatorName ?: "", free)
    }

    // ---- used by the app-open ads and the AdMob mediation adapter
    /** Start from the AdMob mediation adapter, which may have no activity at hand. */
    @JvmStatic
    fun initLocal(activity: Activity?) {
        // With a null activity, init returns at once and nothing is set.
        init(activity)
    }

    @JvmStatic fun setLogLevel(level: LogLevel) { logLevel = level }
    @JvmStatic fun setAdfurikunMovieSoundState(soundState: Boolean) {
        AdfurikunMovieOptions.soundStatus = if (soundState) Sound.ENABLE else Sound.DISABLE
    }
    @JvmStatic fun setHasUserConsent(hasUserConsent: Boolean?) = AdfurikunMovieOptions.setHasUserConsent(hasUserConsent)
    @JvmStatic fun setChildDirected(isChildDirected: Boolean?) = AdfurikunMovieOptions.setChildDirected(isChildDirected)
    @JvmStatic fun setGoogleFamiliesPolicy(isGoogleFamiliesPolicy: Boolean?) = AdfurikunMovieOptions.setGoogleFamiliesPolicy(isGoogleFamiliesPolicy)
    /**
     * Takes no argument and always stores true; no call in this object sets it back.
     */
    @JvmStatic fun setUserIsMinor() = AdfurikunMovieOptions.setUserIsMinor(true)

    enum class Sound { ENABLE, DISABLE }

    /** Set while a worker plays a full-screen ad; the ad screen releases it on close. */
    @Volatile
    @JvmField var isAdPlaying = false

    @JvmStatic
    fun releaseAdPlaying() {
        // Volatile, so a thread that checks isAdPlaying sees the release at once.
        isAdPlaying = false
    }
}
