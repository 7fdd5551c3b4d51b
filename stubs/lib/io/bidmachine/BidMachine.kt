// Stand-in for the BidMachine ad SDK (ad services are not rebuilt here).
package io.bidmachine

import android.content.Context

/**
 * initialize only sets a flag and ignores the source id; the SDK is not set up.
 */
object BidMachine {
    private var initialized = false

    fun initialize(context: Context, sourceId: String) {
        initialized = true
    }

    fun isInitialized() = initialized
}

enum class AdContentType { All }

class PriceFloorParams {
    fun addPriceFloor(price: Double) = this
}
