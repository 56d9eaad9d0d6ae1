/*
 * Reuses the FiveCustom native worker unchanged as an open rectangle worker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal open class RectangleWorker_FiveCustom(adNetworkKey: String) : NativeAdWorker_FiveCustom(adNetworkKey)
