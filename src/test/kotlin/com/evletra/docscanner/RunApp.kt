package com.evletra.docscanner

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the app in its host here, Robolectric, with the stand-ins, and prints Ads's log.
 *  Runs only when named: `mvn -B -q test -Dtest=RunApp`. */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        Ads.onBannerVisibility = { println("banner host on page: ${if (it) "VISIBLE" else "GONE"}") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("page: splash, then documents")
        Ads.onScreen("file:///android_asset/documents.html")
        Ads.refreshBanner(activity)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
