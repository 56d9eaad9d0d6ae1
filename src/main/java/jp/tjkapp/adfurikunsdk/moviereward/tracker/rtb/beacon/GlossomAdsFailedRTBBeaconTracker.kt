package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon

import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsFailedEventTrackerBase

/**
 * Tracker for events which reached the retry limit.
 */
class GlossomAdsFailedRTBBeaconTracker : GlossomAdsFailedEventTrackerBase(
        GlossomAdsEventTrackerBase.TrackerType.BEACON,
        dc.`ʏ͔ǌɑ`(-1368024076), dc.`_̓ȏƒǑ`(1860743777), dc.`_͎ɍɒ_`(-2049351787),
        20, 2, 4, GlossomAdsLoader.HttpMethod.POST)
