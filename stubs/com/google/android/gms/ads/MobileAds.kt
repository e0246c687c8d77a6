// STAND-IN for Google's Mobile Ads SDK (com.google.android.gms.ads), which no registry here
// serves. Not the SDK: only the members that the project calls, enough for its code to run.
// Every load succeeds with an ad and every shown full-screen ad is closed by the user, unless a
// test sets one of the switches in StubAds. Callbacks arrive on the main looper, as the SDK's do.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

/** Switches that only tests set, to reach the paths that a real service takes now and then. */
object StubAds {
    /** When set, every load fails with this message. */
    var loadError: String? = null
    /** When set, every show of a full-screen ad fails with this message. */
    var showError: String? = null
    /** The user closes a rewarded ad before its reward. */
    var closeBeforeReward = false

    internal fun post(task: () -> Unit) { Handler(Looper.getMainLooper()).post(task) }

    internal fun <T> load(kind: String, unit: String, callback: AdLoadCallback<T>, ad: () -> T) = post {
        val error = loadError
        Log.i("StubAds", if (error == null) "$kind loaded for $unit" else "$kind failed for $unit: $error")
        if (error == null) callback.onAdLoaded(ad()) else callback.onAdFailedToLoad(LoadAdError(error))
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

enum class AgeRestrictedTreatment { UNSPECIFIED }

/** The stand-in serves no real ads, so what a configuration asks for changes nothing here. */
class RequestConfiguration private constructor() {
    class Builder {
        fun setAgeRestrictedTreatment(value: AgeRestrictedTreatment) = this
        fun setMaxAdContentRating(value: String) = this
        fun setTestDeviceIds(value: List<String>) = this
        fun build() = RequestConfiguration()
    }

    companion object {
        const val MAX_AD_CONTENT_RATING_T = "T"
    }
}

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    fun setRequestConfiguration(configuration: RequestConfiguration) {}

    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        StubAds.post { listener.onInitializationComplete(InitializationStatus()) }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The stand-in fills the whole allowed height. */
        fun getInlineAdaptiveBannerAdSize(width: Int, maxHeight: Int) = AdSize(width, maxHeight)
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

/** A banner: once loaded, a plain solid block of its ad size's height. */
class AdView(context: Context) : View(context) {
    var adUnitId = ""
    var adSize: AdSize? = null
    var adListener: AdListener? = null
    private var destroyed = false
    var paused = false
        private set

    fun loadAd(request: AdRequest) = StubAds.post {
        if (destroyed) return@post
        val error = StubAds.loadError
        if (error != null) {
            Log.i("StubAds", "banner failed for $adUnitId: $error")
            adListener?.onAdFailedToLoad(LoadAdError(error)); return@post
        }
        minimumHeight = ((adSize?.height ?: 0) * resources.displayMetrics.density).toInt()
        setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5))
        Log.i("StubAds", "banner loaded for $adUnitId")
        adListener?.onAdLoaded()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) =
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthSpec), resolveSize(suggestedMinimumHeight, heightSpec))

    fun pause() { paused = true }
    fun resume() { paused = false }
    fun destroy() { destroyed = true }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

/** What the full-screen kinds share: shown once, then closed by the user. */
abstract class FullScreenAd(private val kind: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun present(reward: OnUserEarnedRewardListener?) = StubAds.post {
        val error = StubAds.showError
        Log.i("StubAds", if (error == null) "$kind shown" else "$kind failed to show: $error")
        if (error != null) { fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(error)); return@post }
        if (reward != null && !StubAds.closeBeforeReward) reward.onUserEarnedReward(RewardItem())
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}
