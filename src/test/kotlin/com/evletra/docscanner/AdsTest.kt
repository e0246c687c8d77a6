/*
 * Drives the process-wide Ads object through a MainActivity that Robolectric starts against the
 * stub ad and consent SDKs. Each test resets the stub switches and Ads's fields, launches, calls
 * Ads, then runs the main looper with idle so the stubs' posted callbacks happen. Results come
 * from the StubAds log lines, the host frame's visibility and children, and the callbacks Ads
 * reports to.
 */
package com.evletra.docscanner

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.StubAds
import com.google.android.ump.StubConsent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Modifier
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/** The jobs of ../shared/JOBS.md through MainActivity as Robolectric starts it, then the rules
 *  that they rest on. Time moves with Robolectric's clock. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()
    /**
     * The frame MainActivity hands to setContentView, found as the content view's first child,
     * where Ads puts the banner.
     */
    private val host get() = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout

    /** Ads is one object for the whole process: each test sets its fields back to a new start. */
    @Before
    fun reset() {
        StubConsent.withheld = false
        StubAds.loadError = null; StubAds.showError = null; StubAds.closeBeforeReward = false
        // Ads's fields are static, hence the null receiver; isAccessible opens the private ones.
        for (field in Ads::class.java.declaredFields) {
            field.isAccessible = true
            // AtomicBoolean fields are cleared in place, which works even where the field itself
            // is final.
            if (field.type == AtomicBoolean::class.java) (field.get(null) as AtomicBoolean).set(false)
            else if (!Modifier.isFinal(field.modifiers)) field.set(null, when (field.type) {
                Long::class.javaPrimitiveType -> 0L
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                String::class.java -> "splash"
                else -> null
            })
        }
    }

    /**
     * job1 expects consent, the SDK start and the first interstitial load to have run by the time
     * setup() returns.
     */
    private fun launch() { app = Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * Moves the main looper's clock on by the given seconds and runs each task due by then; with 0
     * it runs only what is due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * A prefix match, so shown() misses "rewarded interstitial shown" lines and counts only plain
     * interstitials.
     */
    private fun logs(start: String) = ShadowLog.getLogsForTag("StubAds").count { it.msg.startsWith(start) }
    private fun shown() = logs("interstitial shown")
    /**
     * The last name becomes the current page and the one before it the previous page.
     */
    private fun pages(vararg names: String) = names.forEach(Ads::onScreen)
    /** Lets `wait` seconds pass, then reaches `count` seams. */
    private fun seams(count: Int, wait: Long = 121) { idle(wait); repeat(count) { Ads.moment(activity) }; idle() }
    /**
     * Sets the quiet-window expiry to now plus ms; quietFor(0) ends the window at once.
     */
    private fun quietFor(ms: Long) = activity.getSharedPreferences("snapdoc.ads", Context.MODE_PRIVATE).edit()
        .putLong("adQuietUntil", System.currentTimeMillis() + ms).commit()

    @Test
    fun job1_startsTheSdkOnlyAfterConsentAndARepeatStartKeepsThePacing() {
        launch()
        val log = ShadowLog.getLogs().map { it.msg }
        // Consent must be logged before the SDK starts; a missing line makes indexOf -1 and fails
        // the range check.
        assertTrue(log.indexOf("consent info updated: ads allowed") in 0 until log.indexOf("MobileAds initialised"))
        assertEquals(1, logs("interstitial loaded"))
        assertTrue(Ads.quietOfferReady)
        idle(91)
        var ready: Boolean? = null
        Ads.start(activity) { ready = it }; idle()
        assertEquals(true, ready)
        // Past the 91 s warm-up, five seams with no wait show an interstitial only if the second
        // start kept the first one's clock.
        pages("home", "docs"); seams(5, wait = 0)
        assertEquals(1, shown())   // the warm-up did not start again
    }

    @Test
    fun job2_onScreenKeepsTheBarePageNameAndThePageBefore() {
        launch()
        // The URL's folder, .html and query are expected to be stripped, so docs.html and docs are
        // one page and scan stays the page before.
        pages("file:///android_asset/scan.html?x=1", "file:///android_asset/docs.html", "docs")
        seams(5)
        assertEquals(0, shown())   // the repeated page left scan as the page before
        // The five seams counted while scan was the page before still stand, so one seam on home
        // shows at once.
        pages("home"); seams(1, wait = 0)
        assertEquals(1, shown())
        pages("file:///android_asset/preview.html?doc=/files/scan1.jpg"); Ads.refreshBanner(activity); idle()
        assertEquals(View.GONE, host.visibility)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun job3_theBannerShowsOnAnAllowedPageOnceLoadedAtInlineAdaptiveSize() {
        launch()
        val told = mutableListOf<Boolean>()
        Ads.onBannerVisibility = { told += it }
        assertEquals(View.GONE, host.visibility)
        pages("home"); Ads.refreshBanner(activity)
        // The stub load is posted, so the host waits for idle.
        assertEquals(View.GONE, host.visibility)
        idle()
        assertEquals(View.VISIBLE, host.visibility)
        val size = (host.getChildAt(0) as AdView).adSize!!
        val metrics = activity.resources.displayMetrics
        // Width in dp: at xhdpi the density is 2, so 720 pixels give 360.
        assertEquals((metrics.widthPixels / metrics.density).toInt(), size.width)
        // The stub fills the maximum height, so 60 is the cap Ads asks for.
        assertEquals(60, size.height)
        Ads.banner(activity, false)
        assertEquals(View.GONE, host.visibility)
        assertEquals(0, host.childCount)
        // false from refreshBanner before the load ends, true on the load, false from
        // banner(activity, false).
        assertEquals(listOf(false, true, false), told)
    }

    @Test
    fun job4_theFifthSeamShowsAnInterstitialAndItIsReloaded() {
        launch(); pages("home", "docs")
        seams(4)
        assertEquals(0, shown())
        seams(1, wait = 0)
        assertEquals(1, shown())
        assertEquals(2, logs("interstitial loaded"))
    }

    @Test
    fun job5_afterTwoInterstitialsTheTakenOfferBuysTwoAdFreeHours() {
        launch(); pages("home", "docs"); Ads.refreshBanner(activity)
        // Two rounds of five seams each show an interstitial; the third offers the quiet ad in a
        // dialog instead.
        seams(5); seams(5); seams(5)
        assertEquals(2, shown())
        assertEquals(View.VISIBLE, host.visibility)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(1, logs("rewarded interstitial shown"))
        assertEquals(120, Ads.quietMinutesLeft(activity))
        assertEquals(View.GONE, host.visibility)
    }

    @Test
    fun job6_quietMinutesLeftRoundsUpAndIgnoresExpiredOrFarExpiries() {
        launch()
        // 61 s rounds up to 2 minutes; exactly two hours gives 120, and one minute more counts as
        // no window at all.
        quietFor(61_000); assertEquals(2, Ads.quietMinutesLeft(activity))
        quietFor(0); assertEquals(0, Ads.quietMinutesLeft(activity))
        quietFor(2 * 3_600_000L); assertEquals(120, Ads.quietMinutesLeft(activity))
        quietFor(2 * 3_600_000L + 60_000); assertEquals(0, Ads.quietMinutesLeft(activity))
    }

    @Test
    fun job7_rewardedGrantsAnEarnedRewardAndResetsTheGapAndTheSeams() {
        launch(); pages("home", "docs")
        var granted: Boolean? = null
        Ads.showRewarded(activity) { granted = it }
        assertEquals(false, granted)   // none ready: false at once, and a load starts
        idle()
        assertTrue(Ads.rewardedReady)
        seams(4)
        Ads.showRewarded(activity) { granted = it }; idle()
        assertEquals(true, granted)
        // The reward restarted the 120 s gap, so 119 s later five seams still show nothing.
        seams(5, wait = 119)
        assertEquals(0, shown())   // the gap started again
        Ads.showRewarded(activity) {}; idle()
        // The second reward wiped the five seams before it, so only these four count.
        seams(4, wait = 121)
        assertEquals(0, shown())   // the seams started again
    }

    @Test
    fun job8_theDebugBannerIsAGreyBlockOfTheBannersHeight() {
        launch(); pages("home"); Ads.refreshBanner(activity)   // a real banner is still loading
        Ads.debugFakeBanner(activity, true)
        assertEquals(View.VISIBLE, host.visibility)
        val block = host.getChildAt(0)
        assertEquals((60 * activity.resources.displayMetrics.density).toInt(), block.layoutParams.height)
        assertEquals(0xFF9AA0A6.toInt(), (block.background as ColorDrawable).color)
        // The posted real load finds its AdView destroyed and returns without effect.
        Ads.debugFakeBanner(activity, false); idle()
        assertEquals(View.GONE, host.visibility)   // the real banner was destroyed, not left to load
        assertEquals(0, host.childCount)
    }

    @Test
    fun job9_pauseAndResumeReachTheBannerAndDestroyKeepsTheStartAndPacing() {
        launch(); pages("home", "docs"); Ads.refreshBanner(activity); idle()
        val banner = host.getChildAt(0) as AdView
        app.pause(); assertTrue(banner.paused)
        app.resume(); assertFalse(banner.paused)
        seams(4)
        app.pause().stop().destroy()
        assertFalse(Ads.quietOfferReady)
        launch()
        // SnapDocAds is Ads's log tag: the relaunch loaded a second interstitial but did not start
        // the SDK again.
        assertEquals(1, ShadowLog.getLogsForTag("SnapDocAds").count { it.msg == "MobileAds initialised" })
        assertEquals(2, logs("interstitial loaded"))
        seams(1, wait = 0)
        assertEquals(1, shown())   // the warm-up and the seams were kept
    }

    @Test
    fun theGovernorHoldsOffOnADeniedCurrentOrPreviousPageAndInAQuietWindow() {
        launch()
        // scan as the current page, then as the previous one, then a 60 s quiet window each hold
        // off a show that seams and time allow; ending the window releases it.
        pages("home", "scan"); seams(5)
        pages("docs"); seams(1, wait = 0)
        pages("home"); quietFor(60_000); seams(1, wait = 0)
        assertEquals(0, shown())
        quietFor(0); seams(1, wait = 0)
        assertEquals(1, shown())
    }

    @Test
    fun theGovernorWaitsOutTheWarmUpAndTheGap() {
        launch(); pages("home", "docs")
        seams(5, wait = 89)
        assertEquals(0, shown())
        seams(1, wait = 2)
        assertEquals(1, shown())
        seams(5, wait = 119)
        assertEquals(1, shown())
        seams(1, wait = 2)
        assertEquals(2, shown())
    }

    @Test
    fun withNoAdAtHandASeamOrATakenOfferOnlyStartsALoad() {
        // While set, every load fails, so the first interstitial and quiet ad never arrive.
        StubAds.loadError = "no fill"
        launch(); pages("home", "docs")
        var offers = 0
        Ads.onQuietOffer = { offers++ }
        seams(5)
        StubAds.loadError = null
        // The first seam only starts a load, the next one shows it.
        seams(1, wait = 0); seams(1, wait = 0)
        assertEquals(1, shown())   // no slot was spent on the seams without an ad
        seams(5); seams(5)
        assertEquals(2, shown())
        assertEquals(0, offers)    // no quiet ad loaded, no offer
        var taken: Boolean? = null
        // No quiet ad is at hand, so taking the offer gives false and starts a load; the next seam
        // then makes the offer.
        Ads.showQuietAd(activity) { taken = it }; idle()
        assertEquals(false, taken)
        seams(1, wait = 0)
        assertEquals(1, offers)
    }

    @Test
    fun aQuietAdClosedBeforeTheRewardGrantsNothingButSpendsTheLastSlot() {
        launch(); pages("home", "docs")
        var offers = 0
        Ads.onQuietOffer = { offers++ }
        seams(5); seams(5); seams(5)
        assertEquals(1, offers)
        StubAds.closeBeforeReward = true
        var taken: Boolean? = null
        Ads.showQuietAd(activity) { taken = it }; idle()
        assertEquals(false, taken)
        assertEquals(0, Ads.quietMinutesLeft(activity))
        // The offer slot is spent: five more seams bring neither a second offer nor a third
        // interstitial.
        seams(5)
        assertEquals(1, offers)
        assertEquals(2, shown())
    }

    @Test
    fun decliningTheOfferEndsPopupsAndOffersForTheSession() {
        launch(); pages("home", "docs")
        seams(5); seams(5); seams(5)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        seams(5)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(2, shown())
    }

    @Test
    fun aFailedInterstitialShowIsReloaded() {
        StubAds.showError = "busy"
        launch(); pages("home", "docs")
        seams(5)
        assertEquals(1, logs("interstitial failed to show"))
        assertEquals(2, logs("interstitial loaded"))
    }

    @Test
    fun theBannerStaysGoneOnADeniedPageInAQuietWindowAndAfterAFailedLoad() {
        launch()
        val told = mutableListOf<Boolean>()
        Ads.onBannerVisibility = { told += it }
        pages("settings"); Ads.refreshBanner(activity); idle()
        assertEquals(View.GONE, host.visibility)
        pages("home"); quietFor(60_000); Ads.refreshBanner(activity); idle()
        assertEquals(View.GONE, host.visibility)
        quietFor(0); StubAds.loadError = "no fill"; Ads.refreshBanner(activity); idle()
        assertEquals(1, logs("banner failed"))
        assertEquals(View.GONE, host.visibility)
        assertEquals(listOf(false, false, false, false), told)   // the last one for the failed load
    }

    @Test
    fun withheldConsentLeavesTheBannerAndTheGovernorInert() {
        StubConsent.withheld = true
        launch()
        var ready: Boolean? = null
        Ads.start(activity) { ready = it }; idle()
        assertEquals(false, ready)
        pages("home", "docs"); Ads.banner(activity, true); seams(5)
        assertEquals(0, logs("interstitial") + logs("rewarded") + logs("banner"))
        assertEquals(View.GONE, host.visibility)
        StubConsent.withheld = false
        Ads.start(activity) {}; idle()
        // 91 s clears the warm-up, yet four seams show nothing: the five before consent were not
        // counted.
        seams(4, wait = 91)
        assertEquals(0, shown())   // the seams before consent did not count
    }

    @Test
    fun aRewardedAdClosedBeforeTheRewardGrantsNothing() {
        StubAds.closeBeforeReward = true
        // Loaded first so an ad is at hand; the stub then closes it before the reward.
        launch(); Ads.loadRewarded(activity); idle()
        var granted: Boolean? = null
        Ads.showRewarded(activity) { granted = it }; idle()
        assertEquals(false, granted)
    }
}
