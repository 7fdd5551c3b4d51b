/*
 * Stops smart connection, suspends 200 ms without blocking, then calls getConfig.
 */
package com.miredex.freevpns.ui

import kotlinx.coroutines.delay

suspend fun CoreActivity.initsOnFinishDelay() {
    stopSmartConnection()

    delay(200)

    getConfig()
}
