/*
 * Serves rectangle ads through the Fyber banner worker, adding no behaviour.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal class RectangleWorker_Fyber(adNetworkKey: String) : BannerWorker_Fyber(adNetworkKey)
