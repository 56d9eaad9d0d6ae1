package jp.tjkapp.adfurikunsdk.moviereward

/** How the ad networks of an ad info are ordered for a load. */
enum class DeliveryWeightMode(val value: Int) {
    WATERFALL(1), HYBRID(2), RANDOM(3);

    companion object {
        fun of(value: Int): DeliveryWeightMode = values().firstOrNull { it.value == value } ?: WATERFALL
    }
}
