package com.evletra.docscanner

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.AgeRestrictedTreatment
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

/** AdMob core: consent, a contextual banner and a popup governor.

Three jobs:
  1. START AFTER CONSENT — the UMP consent flow resolves `canRequestAds` BEFORE
     `MobileAds.initialize()` runs.
  2. CONTEXTUAL BANNER — hidden on splash/onboarding/scan/preview/settings, shown
     elsewhere, and only while `canRequestAds` is true. A failed load leaves the host
     GONE; the banner never reserves a blank strip.
  3. THE POPUP GOVERNOR — interstitials fire at seams, never on denied screens and
     never into the first 90 s of a session. All pacing state is per session. */
object Ads {

    private const val TAG = "SnapDocAds"

    // Google's public test ad units, used in debug builds.
    private const val TEST_BANNER = "ca-app-pub-3940256099942544/6300978111"
    private const val TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712"
    private const val TEST_REWARDED = "ca-app-pub-3940256099942544/5224354917"
    private const val TEST_REWARDED_INTERSTITIAL = "ca-app-pub-3940256099942544/5354046379"

    /** Screens where no ad may appear. Popups check both the current and the
     *  previous screen; the banner checks the current one. */
    private val DENIED = setOf("splash", "onboarding", "scan", "preview", "settings")

    /** Session-only: popup pacing is about this sitting, not the install. */
    private object Governor {
        /** Never popup into the first 90 s of a session. */
        const val WARMUP_MS = 90_000L
        /** At least two minutes between two popups. */
        const val MIN_GAP_MS = 120_000L
        /** At least five moments must pass between two popups. */
        const val MIN_MOMENTS = 5
        // With OFFER_AFTER at 2, a session holds at most two interstitials plus one quiet ad.
        const val MAX_PER_SESSION = 3
        /** After this many interstitials, offer the quiet-window trade instead. */
        const val OFFER_AFTER = 2
    }

    // A watched quiet ad buys a stretch of no ads, stored as an expiry time.
    private const val PREFS = "snapdoc.ads"
    private const val PREF_QUIET_UNTIL = "adQuietUntil"
    /** Two hours. */
    private const val QUIET_MS = 2L * 60L * 60L * 1000L

    // One moment is "a seam reached". The counters live in this object so the
    // governor's decision depends only on this state.
    private var sessionStartedAt = 0L
    private var lastPopupAt = 0L
    private var popupsThisSession = 0
    private var momentsSincePopup = 0

    /** Current and previous screen, fed by `onScreen`. */
    private var currentScreen = "splash"
    private var previousScreen = "splash"

    private var interstitial: InterstitialAd? = null
    private var interstitialLoading = false
    private var rewarded: RewardedAd? = null
    private var rewardedLoading = false
    /** The quiet window is bought with a rewarded interstitial, kept apart from the
     *  plain rewarded ad. */
    private var quietAd: RewardedInterstitialAd? = null
    private var quietAdLoading = false
    private var bannerView: AdView? = null
    private var bannerHost: FrameLayout? = null
    private var bannerWanted = false

    private val started = AtomicBoolean(false)

    /** Requests consent, then — only if ads may be requested — initialises the SDK,
     *  calls `onReady(true)`, and loads the interstitial and quiet ad. Calls
     *  `onReady(false)` if consent withholds ads. */
    fun start(activity: Activity, onReady: (Boolean) -> Unit) {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        val consentInfo = UserMessagingPlatform.getConsentInformation(activity)
        consentInfo.requestConsentInfoUpdate(activity, params, {
            // Consent info is current; show the form if one is required. No ad request
            // is made before this callback.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                if (formError != null) Log.w(TAG, "consent form: ${formError.message}")
                initialise(activity, consentInfo, onReady)
            }
        }, { error ->
            Log.w(TAG, "consent info: ${error.message}")
            // Both error paths still reach initialise, which decides from canRequestAds alone.
            initialise(activity, consentInfo, onReady)
        })
    }

    private fun initialise(activity: Activity, consent: ConsentInformation, onReady: (Boolean) -> Unit) {
        // started stays false here, so moment, the banner and every loader stay inert for this
        // process.
        if (!consent.canRequestAds()) {
            Log.i(TAG, "consent withheld — no ads this session")
            onReady(false)
            return
        }
        // A repeat start skips SDK setup and keeps the existing sessionStartedAt, but still
        // reports ready and tops up the ads.
        if (started.getAndSet(true)) {
            onReady(true); activity.runOnUiThread { loadInterstitial(activity); loadQuietAd(activity) }; return
        }
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder()
                .setAgeRestrictedTreatment(AgeRestrictedTreatment.UNSPECIFIED)
                // Teen content rating cap.
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T)
                // No test device ids are configured.
                .setTestDeviceIds(emptyList())
                .build()
        )
        MobileAds.initialize(activity) {
            Log.i(TAG, "MobileAds initialised")
            // Elapsed time since boot, so wall-clock changes cannot shorten the warm-up or the
            // gap.
            sessionStartedAt = SystemClock.elapsedRealtime()
            onReady(true)
            activity.runOnUiThread { loadInterstitial(activity); loadQuietAd(activity) }
        }
    }

    // ---- screen hand-off ---------------------------------------------------

    /** Records the page shown; accepts a path or URL and keeps the bare page name. */
    fun onScreen(screen: String) {
        val clean = screen.substringBefore('?').substringAfterLast('/').removeSuffix(".html")
        // Repeating the same screen is ignored, so previousScreen only changes on a real change of
        // page.
        if (clean == currentScreen) return
        previousScreen = currentScreen
        currentScreen = clean
    }

    /**
     * Both screens must be allowed. After leaving "scan" for another page, popups stay blocked
     * until one more screen change pushes "scan" out of previousScreen.
     */
    private fun screensAllowAd() = currentScreen !in DENIED && previousScreen !in DENIED

    // ---- quiet window ------------------------------------------------------

    /** Minutes of quiet time left, rounded UP so it reads zero only once the
     *  window has actually expired. */
    fun quietMinutesLeft(context: Context): Int {
        val left = quietUntil(context) - System.currentTimeMillis()
        if (left <= 0L) return 0
        // Ceiling division by one minute. For example, 61_000 ms left gives (61_000 + 59_999) /
        // 60_000 = 2, and 1 ms left still gives 1.
        return ((left + 60_000L - 1L) / 60_000L).toInt()
    }

    private fun quietUntil(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val until = prefs.getLong(PREF_QUIET_UNTIL, 0L)
        // An expiry more than one full window ahead cannot have been granted at the
        // current clock time (e.g. the clock was set back); ignore it.
        if (until - System.currentTimeMillis() > QUIET_MS) return 0L
        return until
    }

    private fun grantQuiet(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(PREF_QUIET_UNTIL, System.currentTimeMillis() + QUIET_MS).apply()
    }

    // ---- the governor ------------------------------------------------------

    /** Counts a seam reached and, if the governor allows, shows an interstitial or
     *  offers the quiet-window trade. */
    fun moment(activity: Activity) {
        // Before the SDK has started, seams are not counted at all.
        if (!started.get()) return
        if (activity.isFinishing) return
        // Counted before the screen and quiet checks, so seams reached on denied screens or during
        // a quiet window still count toward MIN_MOMENTS.
        momentsSincePopup++
        if (!screensAllowAd()) return
        if (quietMinutesLeft(activity) > 0) return    // quiet window bought and unexpired
        if (popupsThisSession >= Governor.MAX_PER_SESSION) return
        if (momentsSincePopup < Governor.MIN_MOMENTS) return

        val now = SystemClock.elapsedRealtime()
        if (now - sessionStartedAt < Governor.WARMUP_MS) return
        // Zero means no popup yet this session, so only the warm-up applies.
        if (lastPopupAt != 0L && now - lastPopupAt < Governor.MIN_GAP_MS) return

        // From the third slot on, only the offer can appear. The offer itself records nothing;
        // showQuietAd spends the slot when the ad is actually shown.
        if (popupsThisSession >= Governor.OFFER_AFTER) {
            // Offer the trade instead of showing another interstitial.
            if (quietOfferReady) onQuietOffer?.invoke()
            // With no quiet ad loaded, nothing appears, and moments keep piling up until a later
            // seam.
            return
        }
        showInterstitial(activity)
    }

    /** The offer was declined: use up the session's popups so no further popup
     *  or offer follows this session. */
    fun declineQuietOffer() { popupsThisSession = Governor.MAX_PER_SESSION }

    // ---- banner ------------------------------------------------------------

    fun attachHost(host: FrameLayout) { bannerHost = host }

    /** Told whenever the banner host is shown or hidden. */
    @Volatile
    var onBannerVisibility: ((Boolean) -> Unit)? = null

    private fun setHostVisible(host: FrameLayout, visible: Boolean) {
        // GONE, never an empty strip.
        host.visibility = if (visible) View.VISIBLE else View.GONE
        // Called on every set, even when the visibility does not change.
        onBannerVisibility?.invoke(visible)
    }

    fun banner(activity: Activity, show: Boolean) {
        // Returns only when both the wanted state and the presence of a view already match the
        // request. A wanted banner whose view was dropped is still rebuilt.
        if (bannerWanted == show && (bannerView != null) == show) return
        bannerWanted = show
        syncBanner(activity)
    }

    /** Re-evaluates whether the banner should be shown right now. */
    fun refreshBanner(activity: Activity) = syncBanner(activity)

    private fun syncBanner(activity: Activity) {
        val host = bannerHost ?: return
        // Unlike popups, the banner looks at the current screen only.
        val eligible = bannerWanted
            && started.get()
            && currentScreen !in DENIED
            && quietMinutesLeft(activity) <= 0
        if (!eligible) {
            // The view is paused, detached and then destroyed, leaving the host empty.
            bannerView?.let { it.pause(); host.removeView(it); it.destroy() }
            bannerView = null
            setHostVisible(host, false)
            return
        }
        // An existing view is kept as is, with no reload on every sync.
        if (bannerView != null) return

        val unit = if (BuildConfig.DEBUG) TEST_BANNER else ""
        if (unit.isBlank()) {
            // Leave the host GONE and make the missing id loud.
            Log.e(TAG, "no banner unit id — check LAB_ADMOB_BANNER from the vault"); return
        }
        val view = AdView(activity).apply {
            adUnitId = unit
            // The cap is on height.
            adSize = adaptiveSize(activity)
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w(TAG, "banner failed: ${error.message}")
                    // A failed load hides the host and leaves the view attached. Nothing retries
                    // until the banner is torn down and rebuilt.
                    setHostVisible(host, false)
                }
                override fun onAdLoaded() = setHostVisible(host, true)
            }
        }
        bannerView = view
        // The host stays hidden until the ad has loaded.
        host.addView(view)
        setHostVisible(host, false)
        view.loadAd(AdRequest.Builder().build())
    }

    private const val BANNER_MAX_DP = 60
    /** Inline adaptive banner for the screen width, with its height capped. */
    private fun adaptiveSize(activity: Activity): AdSize {
        val metrics = activity.resources.displayMetrics
        // Pixels to dp. For example, 1080 px at density 2.625 gives 411 dp.
        val widthDp = (metrics.widthPixels / metrics.density).toInt()
        val adaptive = AdSize.getInlineAdaptiveBannerAdSize(widthDp, BANNER_MAX_DP)
        Log.i(TAG, "banner size ${adaptive.width}x${adaptive.height}dp (cap $BANNER_MAX_DP) for ${widthDp}dp screen")
        return adaptive
    }

    /** DEBUG-ONLY: paint a plain block at exactly the geometry the banner would
     *  claim, so banner layout can be seen without real ad inventory.
     *  Release builds return immediately. */
    fun debugFakeBanner(activity: Activity, show: Boolean) {
        if (!BuildConfig.DEBUG) return
        val host = bannerHost ?: return
        // The host is cleared and bannerView destroyed, so the next syncBanner builds a new view.
        bannerView?.destroy()
        host.removeAllViews()
        bannerView = null
        if (!show) { setHostVisible(host, false); return }
        val size = adaptiveSize(activity)
        // Falls back to the height cap when the size reports no height.
        val heightDp = if (size.height > 0) size.height else BANNER_MAX_DP
        val block = View(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (heightDp * activity.resources.displayMetrics.density).toInt())
            // A grey block.
            setBackgroundColor(0xFF9AA0A6.toInt())
        }
        host.addView(block)
        setHostVisible(host, true)
    }

    fun pause() { bannerView?.pause() }
    fun resume() { bannerView?.resume() }

    // ---- interstitial loader / presenter -----------------------------------

    private fun loadInterstitial(activity: Activity) {
        // At most one interstitial is held or loading at a time.
        if (!started.get() || interstitialLoading || interstitial != null) return
        val unit = if (BuildConfig.DEBUG) TEST_INTERSTITIAL else ""
        if (unit.isBlank()) { Log.e(TAG, "no interstitial unit id — check LAB_ADMOB_INTERSTITIAL from the vault"); return }
        interstitialLoading = true
        InterstitialAd.load(activity, unit, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) { interstitialLoading = false; interstitial = ad }
            override fun onAdFailedToLoad(error: LoadAdError) {
                // No retry here. The next load starts when showInterstitial finds no ad or an ad
                // closes.
                interstitialLoading = false; interstitial = null
                Log.w(TAG, "interstitial load failed: ${error.message}")
            }
        })
    }

    private fun showInterstitial(activity: Activity) {
        // No ad ready: start a load and skip this seam without spending a slot.
        val ad = interstitial ?: run { loadInterstitial(activity); return }
        // Spend the slot only when an ad is actually at hand to show.
        recordPopup()
        // Cleared before showing, since a full-screen ad object is shown once only.
        interstitial = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            // Reload after every close or failed show, so the next seam may find an ad.
            override fun onAdDismissedFullScreenContent() { loadInterstitial(activity) }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Log.w(TAG, "interstitial show failed: ${error.message}"); loadInterstitial(activity)
            }
        }
        ad.show(activity)
    }

    private fun recordPopup() {
        popupsThisSession++
        momentsSincePopup = 0
        lastPopupAt = SystemClock.elapsedRealtime()
    }

    // ---- quiet-window offer: rewarded interstitial --------------------------

    /** Invoked when the quiet-window offer should be shown. */
    var onQuietOffer: (() -> Unit)? = null

    val quietOfferReady get() = quietAd != null

    fun loadQuietAd(activity: Activity) {
        if (!started.get() || quietAdLoading || quietAd != null) return
        val unit = if (BuildConfig.DEBUG) TEST_REWARDED_INTERSTITIAL else ""
        if (unit.isBlank()) { Log.e(TAG, "no rewarded-interstitial unit id — check LAB_ADMOB_REWARDED_INTERSTITIAL"); return }
        quietAdLoading = true
        RewardedInterstitialAd.load(activity, unit, AdRequest.Builder().build(),
            object : RewardedInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedInterstitialAd) { quietAdLoading = false; quietAd = ad }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    quietAdLoading = false; quietAd = null
                    Log.w(TAG, "rewarded interstitial load failed: ${error.message}")
                }
            })
    }

    /** Present the quiet-window ad. `onResult(granted)`: closing before the reward
     *  counts as no purchase. Both paths reload the quiet ad. */
    fun showQuietAd(activity: Activity, onResult: (Boolean) -> Unit) {
        val ad = quietAd ?: run {
            loadQuietAd(activity)
            onResult(false)
            return
        }
        // The quiet ad spends a session slot and resets the gap and moment counters like an
        // interstitial.
        recordPopup()
        var earned = false
        var settled = false
        // Runs once, whether the ad was dismissed or failed to show.
        fun settle() {
            // Guards against dismissal and a failed show both arriving.
            if (settled) return
            settled = true
            quietAd = null
            loadQuietAd(activity)
            // The grant is written before refreshBanner, so the sync sees the quiet window and
            // takes the banner down.
            if (earned) { grantQuiet(activity); refreshBanner(activity) }
            onResult(earned)
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { settle() }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Log.w(TAG, "rewarded interstitial show failed: ${error.message}"); settle()
            }
        }
        // The reward callback only sets the flag. The grant happens in settle once the ad closes.
        ad.show(activity) { earned = true }
    }

    // ---- rewarded, on demand ----------------------------------------------

    val rewardedReady get() = rewarded != null

    fun loadRewarded(activity: Activity) {
        if (!started.get() || rewardedLoading || rewarded != null) return
        val unit = if (BuildConfig.DEBUG) TEST_REWARDED else ""
        if (unit.isBlank()) { Log.e(TAG, "no rewarded unit id — check LAB_ADMOB_REWARDED from the vault"); return }
        rewardedLoading = true
        RewardedAd.load(activity, unit, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) { rewardedLoading = false; rewarded = ad }
            override fun onAdFailedToLoad(error: LoadAdError) {
                rewardedLoading = false; rewarded = null
                Log.w(TAG, "rewarded load failed: ${error.message}")
            }
        })
    }

    /** Present a rewarded ad triggered by a user gesture. `onResult(granted)` is true
     *  only if the user earned the reward, and false when no ad was ready. */
    fun showRewarded(activity: Activity, onResult: (granted: Boolean) -> Unit) {
        val ad = rewarded ?: run {
            loadRewarded(activity)
            onResult(false)
            return
        }
        // A rewarded ad served at the user's own tap is not a "moment", but it must
        // still feed the frequency guard so a seam does not land seconds later.
        lastPopupAt = SystemClock.elapsedRealtime()
        momentsSincePopup = 0
        var granted = false
        var delivered = false
        // Runs once, whether the ad was dismissed or failed to show.
        fun finish() {
            // Guards against dismissal and a failed show both arriving.
            if (delivered) return
            delivered = true
            rewarded = null
            loadRewarded(activity)
            onResult(granted)
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { finish() }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Log.w(TAG, "rewarded show failed: ${error.message}")
                finish()
            }
        }
        // granted becomes true only if the reward callback fires before the ad closes.
        ad.show(activity) { _ -> granted = true }
    }

    /**
     * started and the pacing counters are kept, so a later start only reloads ads and keeps the
     * session's pacing.
     */
    fun destroy() {
        interstitial = null; quietAd = null; rewarded = null
        onQuietOffer = null
        bannerView?.destroy(); bannerView = null; bannerHost = null
        onBannerVisibility = null
    }
}
