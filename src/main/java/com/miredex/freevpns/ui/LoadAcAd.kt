/*
 * Calls runDtAd for the Ac placement and suspends four seconds. It then calls loadBmAdAc and sets
 * a FairBid listener that shares the same callback.
 */
package com.miredex.freevpns.ui

import com.fyber.fairbid.ads.Interstitial
import com.miredex.freevpns.AngApplication
import kotlinx.coroutines.delay

suspend fun CoreActivity.loadAcAd(callbackSuccessful: () -> Unit) {
    runDtAd(AngApplication.app!!.fullAcPlacementDt)
    delay(4 * 1000)
    showToast("Request to load FairBid Ac ad")
    showToast("Request to load BidMachine Ac ad")
    loadBmAdAc(this, callbackSuccessful)
    Interstitial.setInterstitialListener(LoadAcAdListener(callbackSuccessful, this))
}
