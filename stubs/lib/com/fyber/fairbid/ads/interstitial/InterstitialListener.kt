// Stand-in for FairBid's interstitial listener (ad SDK, not served).
package com.fyber.fairbid.ads.interstitial

import com.fyber.fairbid.ads.ImpressionData

/**
 * Callbacks reporting an interstitial placement's request, availability, show, click and hide
 * events.
 */
interface InterstitialListener {
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onClick(placementId: String)
    fun onHide(placementId: String)
    fun onShowFailure(placementId: String, impressionData: ImpressionData)
    fun onAvailable(placementId: String)
    fun onUnavailable(placementId: String)
    fun onRequestStart(placementId: String, requestId: String)
}
