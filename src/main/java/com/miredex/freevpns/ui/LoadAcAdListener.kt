/*
 * Handles FairBid interstitial events for the Ac flow. Availability and failure to load only show
 * toasts, and request, show and click events are ignored. The callback passed from loadAcAd runs
 * once the Ac ad is hidden or fails to show.
 */
package com.miredex.freevpns.ui

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.miredex.freevpns.AngApplication

class LoadAcAdListener(private val callbackSuccessful: () -> Unit, private val activity: CoreActivity): InterstitialListener {
    override fun onAvailable(placementId: String) {
        activity.showToast("FairBid Ac ad loaded")
    }

    override fun onUnavailable(placementId: String) {
        activity.showToast("FairBid Ac ad failed to load")
    }

    override fun onRequestStart(placementId: String, requestId: String) {}
    override fun onShow(placementId: String, impressionData: ImpressionData) {}
    override fun onClick(placementId: String) {}

    /**
     * Events for every placement reach this listener, so the id check keeps the callback to the Ac
     * placement only.
     */
    override fun onHide(placementId: String) {
        if (placementId == AngApplication.app!!.fullAcPlacementDt) {
            callbackSuccessful()
        }
    }

    override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
        if (placementId == AngApplication.app!!.fullAcPlacementDt) {
            callbackSuccessful()
        }
    }
}
