/*
 * Shows the interstitial for the app's adConnect placement, then sets both showBcAd and disAdVPN
 * to true.
 */
package com.miredex.freevpns.ui

import com.fyber.fairbid.ads.Interstitial
import com.miredex.freevpns.AngApplication

fun CoreActivity.getConfigShowAd() {
    iLog("3015")
    Interstitial.show(AngApplication.app!!.adConnect, this)
    showBcAd = true
    disAdVPN = true
    iLog("3016")
}
