// Stand-in for BidMachine interstitials: no ad is ever loaded. A load answers "load failed"
// through the listener that the code set (on the main thread, after the caller set it).
package io.bidmachine.interstitial

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.bidmachine.AdContentType
import io.bidmachine.PriceFloorParams
import io.bidmachine.utils.BMError

/**
 * Requests and their win or loss notices do nothing, isLoaded stays false and auctionResult null,
 * so show only ever reports a failure, at once and on the caller's thread.
 */
class AuctionResult(val price: Double)

class InterstitialRequest private constructor() {
    class Builder {
        fun setAdContentType(type: AdContentType) = this
        fun setPlacementId(id: String) = this
        fun setPriceFloorParams(params: PriceFloorParams) = this
        fun build() = InterstitialRequest()
    }

    fun request(context: Context) {}
    fun notifyMediationWin() {}
    fun notifyMediationLoss() {}
}

interface InterstitialListener {
    fun onAdLoaded(ad: InterstitialAd)
    fun onAdLoadFailed(ad: InterstitialAd, error: BMError)
    fun onAdImpression(ad: InterstitialAd)
    fun onAdShowFailed(ad: InterstitialAd, error: BMError)
    fun onAdExpired(ad: InterstitialAd)
    fun onAdClosed(ad: InterstitialAd, finished: Boolean)
    fun onAdClicked(ad: InterstitialAd)
}

class InterstitialAd(context: Context) {
    private var listener: InterstitialListener? = null
    val auctionResult: AuctionResult? = null
    val isLoaded = false

    fun load(request: InterstitialRequest?) = apply {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoadFailed(this, BMError("No fill")) }
    }

    fun setListener(listener: InterstitialListener) = apply { this.listener = listener }

    fun show() {
        listener?.onAdShowFailed(this, BMError("Not loaded"))
    }

    fun destroy() {
        listener = null
    }
}
