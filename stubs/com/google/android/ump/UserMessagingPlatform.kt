// STAND-IN for Google's User Messaging Platform consent SDK (com.google.android.ump), which no
// registry here serves. Not the SDK: only the members that the project calls. The consent info
// updates, no form is required, and ads may be requested unless a test withholds consent.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Switches that only tests set. */
object StubConsent {
    /** The user withholds consent: ads may not be requested. */
    var withheld = false
}

class FormError(val message: String)

fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }
fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

/** The stand-in asks no one, so the parameters change nothing here. */
class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(value: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    private var updated = false

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener,
    ) {
        Handler(Looper.getMainLooper()).post {
            updated = true
            Log.i("StubConsent", "consent info updated: ads ${if (StubConsent.withheld) "withheld" else "allowed"}")
            success.onConsentInfoUpdateSuccess()
        }
    }

    /** Known only once the consent info has been updated. */
    fun canRequestAds() = updated && !StubConsent.withheld
}

object UserMessagingPlatform {
    private val information = ConsentInformation()

    fun getConsentInformation(context: Context) = information

    /** No form is required here: it is dismissed at once with no error. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }
}
