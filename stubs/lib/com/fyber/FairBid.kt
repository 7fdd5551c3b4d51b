// Stand-in for the FairBid ad SDK (ad services are not rebuilt here): it only remembers that it
// was started.
package com.fyber

import android.app.Activity

object FairBid {
    private var started = false

    fun start(appId: String?, activity: Activity) {
        started = true
    }

    fun hasStarted() = started
}
