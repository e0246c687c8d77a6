// STAND-IN for the Mobile Ads SDK's rewarded ads (see StubAds); not the SDK.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.StubAds

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd private constructor() : FullScreenAd(KIND) {
    /**
     * The activity is ignored here, unlike the SDK, which shows the ad over it.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(listener)

    companion object {
        private const val KIND = "rewarded"

        fun load(context: Context, unit: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            StubAds.load(KIND, unit, callback) { RewardedAd() }
    }
}
