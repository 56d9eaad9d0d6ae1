package jp.tjkapp.adfurikunsdk.moviereward

/**
 * How the ad networks of an ad info are ordered for a load: in list order, grouped by weight, or
 * drawn at random by their weight for the user's country. value is the number the ad server sends.
 */
enum class DeliveryWeightMode(val value: Int) {
    WATERFALL(1),
    HYBRID(2),
    RANDOM(3)
}
