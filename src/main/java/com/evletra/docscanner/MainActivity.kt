/*
 * Gives Ads a bottom-aligned frame for the banner and a dialog for its quiet-ad offer, starts Ads
 * and turns the banner on once start reports ready, and passes resume, pause and destroy on to
 * Ads.
 */
package com.evletra.docscanner

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout

/** The app's start: sets the ads going and hosts the banner. The app's pages call `Ads` themselves. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = FrameLayout(this)
        setContentView(host, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        Ads.attachHost(host)
        // Watch passes an empty callback, so whether the quiet ad was earned is not used here.
        Ads.onQuietOffer = {
            AlertDialog.Builder(this)
                .setMessage("Watch one ad for two ad-free hours?")
                .setPositiveButton("Watch") { _, _ -> Ads.showQuietAd(this) {} }
                .setNegativeButton("No thanks") { _, _ -> Ads.declineQuietOffer() }
                .show()
        }
        Ads.start(this) { ready -> if (ready) Ads.banner(this, true) }
    }

    override fun onResume() { super.onResume(); Ads.resume() }

    override fun onPause() { Ads.pause(); super.onPause() }

    override fun onDestroy() { Ads.destroy(); super.onDestroy() }
}
