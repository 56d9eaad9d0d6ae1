package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Where and whether one event type is sent, from the "events" block of the ad info. type is the
 * name the server gives the event; url is absolute (relative ones are resolved by GetInfo).
 */
class AdInfoEvent(val type: String, val url: String, @JvmField val isValid: Int) {
    fun isValid(): Int = isValid

    enum class EventType(val key: String) {
        APP_INIT("app_init"), AD_LOAD("ad_load"), AD_LOOKUP("ad_lookup"), AD_READY("ad_ready"),
        AD_LOAD_FAIL("ad_load_fail"), AD_FILL("ad_fill"), AD_NOFILL("ad_nofill"), ERROR("error"),
        RENDER("render"), VIDEO_IMPRESSION("video_impression"), VIDEO_FINISH("video_finish"),
        VIDEO_CLOSE("video_close"), AD_CLICK("ad_click"), REWARDED("rewarded"), SEVERE("severe"),
        LAUNCH("launch"), INFO("info"), DEBUG("debug")
    }
}
