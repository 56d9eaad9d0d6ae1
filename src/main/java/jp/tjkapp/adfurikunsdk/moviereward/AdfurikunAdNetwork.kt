package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The ad networks. keys lists the network's ad network keys ("a-b" is a range); workerName is the
 * suffix of its worker classes.
 */
class AdfurikunAdNetwork {
    enum class AdNetwork(val workerName: String, private val keys: String) {
        APPLOVIN("AppLovin", "6000,6011-6015,6210-6213"),
        UNITY_ADS("UnityAds", "6001,6030-6038"),
        MAIO("Maio", "6004,6100-6104"),
        VUNGLE("Vungle", "6006,6200-6208"),
        FIVE("FiveCustom", "6008,6018,6070-6079"),
        AMOAD("AmoAd", "6010,6180-6184"),
        PANGLE("Pangle", "6017,6090-6098"),
        RTB("Rtb", ""),
        ADMOB("AdMob", "6019"),
        OWN_ADS("9998", "9998,9999"),
        IRONSOURCE("IronSource", "6110-6119"),
        MINTEGRAL("Mintegral", "6120-6129"),
        FYBER("Fyber", "6140-6149"),
        INMOBI("InMobi", "6190-6199");

        fun hasKey(adNetworkKey: String): Boolean = keys.split(",").any { part ->
            val range = part.split("-")
            if (range.size == 2) adNetworkKey.toIntOrNull()?.let { it in range[0].toInt()..range[1].toInt() } == true
            else part == adNetworkKey
        }

        companion object {
            /** The network of a key; keys starting with 7 are RTB. */
            fun of(adNetworkKey: String): AdNetwork? =
                if (adNetworkKey.startsWith("7")) RTB else values().firstOrNull { it.hasKey(adNetworkKey) }
        }
    }
}
