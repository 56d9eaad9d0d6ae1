package jp.tjkapp.adfurikunsdk.moviereward

/** The app-open ad shown, as passed to the app's listener. */
class AppOpenAdData(val adfurikunAppId: String?, val adnetworkKey: String, val adnetworkName: String)
