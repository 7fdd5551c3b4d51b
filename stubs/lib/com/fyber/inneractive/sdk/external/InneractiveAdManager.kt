// Stand-in for the Inneractive ad SDK's settings (ad SDK, not served): a plain stand-in that
// takes the settings and shows no ad.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    fun setLogLevel(level: Int) {}

    fun setGdprConsent(consent: Boolean) {}

    fun currentAudienceIsAChild() {}
}
