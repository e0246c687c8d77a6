// STAND-IN for the Mobile Ads SDK's interstitial ads (see StubAds); not the SDK.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.StubAds

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor() : FullScreenAd(KIND) {
    /**
     * The activity is ignored here; the SDK shows the ad over it.
     */
    fun show(activity: Activity) = present(null)

    companion object {
        private const val KIND = "interstitial"

        fun load(context: Context, unit: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            StubAds.load(KIND, unit, callback) { InterstitialAd() }
    }
}
