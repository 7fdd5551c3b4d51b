/*
 * Stops the VPN service through Utils, then switches to the main dispatcher to call
 * connectionHandler with 0.
 */
package com.miredex.freevpns.ui

import com.miredex.freevpns.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoreActivity.connectionHandlerStop() {
    Utils.stopVService(this)
    withContext(Dispatchers.Main) {
        connectionHandlerMain()
    }
}

fun CoreActivity.connectionHandlerMain() = connectionHandler(0)
