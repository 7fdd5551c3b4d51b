// Stand-in for FairBid's interstitial placements: no ad is ever available. A request answers
// "unavailable" and a show "show failure" through the listener that the code set.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.fairbid.ads.interstitial.InterstitialListener

class ImpressionData(val netPayout: Double)

object Interstitial {
    private var listener: InterstitialListener? = null
    private var requests = 0

    fun setInterstitialListener(listener: InterstitialListener?) {
        this.listener = listener
    }

    fun disableAutoRequesting(placementId: String) {}

    fun request(placementId: String) {
        listener?.onRequestStart(placementId, (++requests).toString())
        listener?.onUnavailable(placementId)
    }

    fun isAvailable(placementId: String) = false

    fun show(placementId: String, activity: Activity) {
        listener?.onShowFailure(placementId, getImpressionData(placementId))
    }

    /** No impression: nothing was paid. */
    fun getImpressionData(placementId: String) = ImpressionData(0.0)
}
