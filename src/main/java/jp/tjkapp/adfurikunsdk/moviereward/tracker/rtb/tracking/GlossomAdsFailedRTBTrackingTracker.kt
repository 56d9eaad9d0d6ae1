package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking

import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsFailedEventTrackerBase

/**
 * Tracker for events which reached the retry limit.
 */
class GlossomAdsFailedRTBTrackingTracker : GlossomAdsFailedEventTrackerBase(
        GlossomAdsEventTrackerBase.TrackerType.TRACKING,
        dc.`_͎ɍɒ_`(-2049358459), dc.`_̓ȏƒǑ`(1860744961), dc.`ʒʔ̔Ɠ`(-1399830854),
        20, 2, 4, GlossomAdsLoader.HttpMethod.GET)
