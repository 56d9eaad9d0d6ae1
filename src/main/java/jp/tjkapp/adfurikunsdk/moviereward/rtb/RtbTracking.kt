/*
 * Parses the tracking JSON of an RTB video or end card into RtbTracking, where each event holds
 * the list of its non-blank URLs. Both factories go through toJson, which turns null, blank or
 * unparsable text into a null result, and then read each event's array through urls. An event key
 * that is missing or not an array stays null, while a present array gives a list that may be
 * empty. The end-card factory fills only creativeView and click; the video factory fills every
 * list except creativeView and builds playedPoints from played_points.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import org.json.JSONArray
import org.json.JSONObject

/**
 * RTB Json: video/endcardのtrackingのパースクラス. 各イベントはURLの配列
 */
internal data class RtbTracking(
    var creativeView: List<String>? = null,
    var click: List<String>? = null,
    var mute: List<String>? = null,
    var unMute: List<String>? = null,
    var pause: List<String>? = null,
    var resume: List<String>? = null,
    var skip: List<String>? = null,
    var loaded: List<String>? = null,
    var start: List<String>? = null,
    var complete: List<String>? = null,
    var close: List<String>? = null,
    var playedPoints: List<PlayedPoint>? = null
) {
    companion object {
        /**
         * Returns null for blank or invalid input.
         */
        fun getRtbTrackingEndCard(jsonString: String?): RtbTracking? {
            // A bad end-card object gives no RtbTracking at all rather than one whose lists are
            // all null.
            val json = toJson(jsonString) ?: return null
            return RtbTracking(
                creativeView = urls(json.optJSONArray("creative_view")),
                click = urls(json.optJSONArray("click"))
            )
        }

        /**
         * played_points is an array of {"event_name", "sec", "urls"}.
         */
        fun getRtbTrackingVideo(jsonString: String?): RtbTracking? {
            val json = toJson(jsonString) ?: return null
            // points is null when played_points is missing or not an array; the range below is
            // then empty, so playedPoints becomes an empty list, not null.
            val points = json.optJSONArray("played_points")
            return RtbTracking(
                click = urls(json.optJSONArray("click")),
                mute = urls(json.optJSONArray("mute")),
                unMute = urls(json.optJSONArray("unmute")),
                pause = urls(json.optJSONArray("pause")),
                resume = urls(json.optJSONArray("resume")),
                skip = urls(json.optJSONArray("skip")),
                loaded = urls(json.optJSONArray("loaded")),
                start = urls(json.optJSONArray("start")),
                complete = urls(json.optJSONArray("complete")),
                close = urls(json.optJSONArray("close")),
                playedPoints = (0 until (points?.length() ?: 0)).mapNotNull { i ->
                    points?.optJSONObject(i)?.let {
                        // Entries that are not objects are dropped by mapNotNull, and missing
                        // fields fall back to an empty name and 0 seconds, so {"urls":["a"]}
                        // becomes PlayedPoint("", 0, ["a"]).
                        PlayedPoint(it.optString("event_name"), it.optInt("sec"), urls(it.optJSONArray("urls")))
                    }
                }
            )
        }

        private fun toJson(jsonString: String?): JSONObject? {
            if (jsonString.isNullOrBlank()) {
                return null
            }
            // JSONObject throws on malformed text, and catching Exception turns that into null for
            // both factories.
            return try {
                JSONObject(jsonString)
            } catch (e: Exception) {
                null
            }
        }

        private fun urls(array: JSONArray?): List<String>? {
            // A missing array gives null, which callers can tell apart from an empty list.
            array ?: return null
            // Blank entries are dropped, so ["a", "", "  "] gives ["a"].
            return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
        }
    }
}
