package com.evletra.docscanner

/** Build constants. This is the debug build: it uses Google's public test ad units, since the
 *  release unit ids come from a vault that the project does not have. */
object BuildConfig {
    const val DEBUG = true
}
