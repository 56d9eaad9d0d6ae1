/*
 * Sets up a failed-event tracker for EVENT data sent by POST, with timeout 20, retry interval 2
 * and at most 4 retries; all of its behaviour comes from GlossomAdsFailedEventTrackerBase.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsFailedEventTrackerBase

class GlossomAdsFailedEventTracker : GlossomAdsFailedEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.EVENT,
    dc.`ʏ͔ǌɑ`(-1368021132),
    dc.`_͎ɍɒ_`(-2049350883),
    dc.`Ɏ̑ˎƓ`(-412306813),
    20,
    2,
    4,
    GlossomAdsLoader.HttpMethod.POST
)
