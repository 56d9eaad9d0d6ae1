package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon

import com.xshield.dc

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

import kotlin.random.Random

/**
 * Implement the event sending of RTB(beacon).
 */
class GlossomAdsRTBBeaconTracker : GlossomAdsEventTrackerBase(
        GlossomAdsEventTrackerBase.TrackerType.BEACON,
        dc.ǌƑˎˌ(-161799274), dc.ʎɎǒˏ(785944479), dc.ǌƑˎˌ(-161799002),
        10, 2, 4, GlossomAdsLoader.HttpMethod.POST
) {

    /**
     * Build the url for sending event.
     *
     * @param src Source url
     * @return url for sending event.
     */
    private fun buildUrl(src: String): String {
        // Random 8-digit number, zero padded
        val random8keta = (0..99999999).random(Random).toString().padStart(8, '0')
        // Every occurrence of the placeholder gets the same random value, drawn fresh for each
        // call.
        val urlWithRandom = src.replace(dc.`Ɏ̑ˎƓ`(-412317333), random8keta)

        // Current time in the default time zone
        val sdf = SimpleDateFormat(dc.`_͎ɍɒ_`(-2049353499), Locale.US)
        // Sets the device's default zone explicitly, so the timestamp follows local time.
        sdf.timeZone = TimeZone.getDefault()
        val date = sdf.format(Date())
        val regex = Regex(dc.`ʏ͔ǌɑ`(-1368023836))
        // The formatted date is rewritten by the regex before insertion. Time is read per call, so
        // each event carries its own send time.
        val formatTime = regex.replace(date, dc.`ʒʔ̔Ɠ`(-1399826078))
        val urlWithTime = urlWithRandom.replace(dc.`Ɏ̑ˎƓ`(-412317045), formatTime)

        // Flag stored in the preferences
        val pref = GlossomAdsPreferencesUtil.getSharedPreferences(
                AdfurikunSdk.appContext, dc.ǌƑˎˌ(-161943970))
        // A missing preferences file or key counts as false, which gives "0".
        val prefFlag = pref?.getBoolean(dc.`_̓ȏƒǑ`(1860924985), false) ?: false
        val flagValue = if (prefFlag) {
            dc.ǌƑˎˌ(-160055298)
        } else {
            "0"
        }
        return urlWithTime.replace(dc.`Ɏ̑ˎƓ`(-412317133), flagValue)
    }

    /**
     * Set the data for sending event.
     *
     * @param url URL for sending event.
     * @param uniqueId Unique id for ad.
     * @param body Body data with json format
     */
    fun sendEvent(url: String, uniqueId: String, body: String) {
        val settedUrl = buildUrl(url)
        // The base method takes the body before the unique id, which is the reverse of this
        // method's order.
        sendEvent(settedUrl, body, uniqueId, 0)
    }
}
