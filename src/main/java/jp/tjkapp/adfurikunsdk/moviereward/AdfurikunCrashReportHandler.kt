package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records an uncaught crash (date and stack trace) in the app's storage, then hands it on to the
 * previous handler; the event tracker sends the record on the next start.
 */
object AdfurikunCrashReportHandler : Thread.UncaughtExceptionHandler {
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current === this) return
        previous = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            prefs()?.edit()?.putString("crash_date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                ?.putString("crash_info", e.stackTraceToString().take(4096))?.commit()
        } catch (ignored: Exception) {
        }
        previous?.uncaughtException(t, e)
    }

    private fun prefs() = AdfurikunSdk.getAppContext()?.getSharedPreferences("adfurikun_crash", Context.MODE_PRIVATE)

    fun getCrashLogEventUrl(): String? = ApiAccessUtil.getCrashLogEventUrl()
    fun getCrashDate(): String? = prefs()?.getString("crash_date", null)
    fun getCrashInfo(): String? = prefs()?.getString("crash_info", null)
}
