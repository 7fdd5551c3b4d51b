/*
 * Calls runDtAd for the Dc placement and suspends four seconds. It then calls loadBmAdDc and sets
 * a FairBid listener that shares the same callback.
 */
package com.miredex.freevpns.ui

import com.fyber.fairbid.ads.Interstitial
import com.miredex.freevpns.AngApplication
import kotlinx.coroutines.delay

suspend fun CoreActivity.loadDcAd(callbackSuccessful: () -> Unit) {
    runDtAd(AngApplication.app!!.fullDcPlacementDt)
    delay(4 * 1000)
    showToast("Request to load FairBid Dc ad")
    showToast("Request to load BidMachine Dc ad")
    loadBmAdDc(this, callbackSuccessful)
    Interstitial.setInterstitialListener(LoadDcAdListener(callbackSuccessful, this))
}
