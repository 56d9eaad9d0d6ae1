/*
 * Serves rectangle ads through the InMobi banner worker, adding no behaviour.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal class RectangleWorker_InMobi(adNetworkKey: String) : BannerWorker_InMobi(adNetworkKey)
