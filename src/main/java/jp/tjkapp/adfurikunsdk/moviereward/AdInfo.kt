package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/** The ad info of one app, parsed from the JSON that the ad server answers to GetInfo. */
class AdInfo(json: JSONObject, baseUrl: String) {
    val adInfoConfig = AdInfoConfig(json.optJSONObject("config") ?: JSONObject())
    val adInfoEventMap: Map<String, AdInfoEvent>
    val adInfoDetailArray = ArrayList<AdInfoDetail>()
    val noWeightAdInfoDetailArray = ArrayList<AdInfoDetail>()
    val alternate: String? = json.optString("alternate").takeIf { it.isNotEmpty() }
    val serverTime: Long? = if (json.has("server_time")) json.optLong("server_time") else null
    val bannerKind: Int? = if (json.has("banner_kind")) json.optInt("banner_kind") else null
    val eventBodyCompression: Int = json.optInt("event_body_compression", 0)
    val eventLevel: Int = json.optInt("event_level", 1)
    val loadMode: Int = json.optInt("load_mode", 1)
    val deliveryWeightMode = DeliveryWeightMode.of(json.optInt("delivery_weight_mode", 1))
    val useInfoApi: Int = json.optInt("use_info_api", 0)
    val playedPointInterval: Long = json.optLong("played_point_interval", 0)

    init {
        val events = json.optJSONObject("events") ?: JSONObject()
        adInfoEventMap = events.keys().asSequence().associateWith {
            val event = events.getJSONObject(it)
            AdInfoEvent(event.optString("type", it), resolveUrl(baseUrl, event.optString("url")), event.optInt("is_valid", 1))
        }
        val appId = json.optString("app_id")
        val details = json.optJSONArray("ad_networks")
        for (i in 0 until (details?.length() ?: 0)) {
            val detail = AdInfoDetail(details!!.getJSONObject(i), appId)
            if (detail.weight.isNullOrEmpty()) noWeightAdInfoDetailArray.add(detail) else adInfoDetailArray.add(detail)
        }
    }

    companion object {
        /** Paths starting with "/" are taken relative to the ad server's base URL. */
        fun resolveUrl(baseUrl: String, url: String): String =
            if (url.startsWith("/") && baseUrl.isNotBlank()) baseUrl.trimEnd('/') + url else url
    }

    /**
     * The hybrid order: the entries with a weight for the user's country, drawn at random by that
     * weight, then the others in their list order.
     */
    fun sortOnHybrid() {
        val country = Util.getCountryCodeFromRegion()
        val selector = RandomWeightSelector()
        val rest = ArrayList<AdInfoDetail>()
        for (detail in adInfoDetailArray) {
            val weight = detail.weight?.get(country) ?: 0
            if (weight > 0) selector.add(detail.adNetworkKey, weight, detail) else rest.add(detail)
        }
        adInfoDetailArray.clear()
        while (true) {
            adInfoDetailArray.add(selector.nextEntity()?.userdata as? AdInfoDetail ?: break)
        }
        adInfoDetailArray.addAll(rest)
    }

    val infoId: String? = json.optString("info_id").takeIf { it.isNotEmpty() }
}
