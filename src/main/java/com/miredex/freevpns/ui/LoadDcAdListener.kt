/*
 * Handles FairBid interstitial events for the Dc flow. Availability and failure to load only show
 * toasts, and request, show and click events are ignored. The callback passed from loadDcAd runs
 * once the Dc ad is hidden or fails to show.
 */
package com.miredex.freevpns.ui

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.miredex.freevpns.AngApplication
import com.miredex.freevpns.util.AppENV

class LoadDcAdListener(private val callbackSuccessful: () -> Unit, private val activity: CoreActivity): InterstitialListener {
    override fun onAvailable(placementId: String) {
        activity.showToast("FairBid Dc ad loaded")
    }

    override fun onUnavailable(placementId: String) {
        activity.showToast("FairBid Dc ad failed to load")
    }

    override fun onRequestStart(placementId: String, requestId: String) {}
    override fun onShow(placementId: String, impressionData: ImpressionData) {}
    override fun onClick(placementId: String) {}

    override fun onHide(placementId: String) {
        // This runs before the placement check, so hiding any placement's ad marks AppENV as not
        // connected. A show failure leaves it unchanged.
        AppENV.setConnected(false)
        if (placementId == AngApplication.app!!.fullDcPlacementDt) {
            callbackSuccessful()
        }
    }

    override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
        if (placementId == AngApplication.app!!.fullDcPlacementDt) {
            callbackSuccessful()
        }
    }
}
