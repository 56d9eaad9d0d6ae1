/*
 * Serves rectangle ads through the Pangle banner worker, adding no behaviour.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal class RectangleWorker_Pangle(adNetworkKey: String) : BannerWorker_Pangle(adNetworkKey)
