package com.miredex.freevpns.ui

import com.miredex.freevpns.util.MmkvManager

fun CoreActivity.getConfigFetch() {
    // A stored server list skips the network request entirely.
    if (MmkvManager.decodeServerList().isNotEmpty()) {
        iLog("3027")
        checkAndConnect()
        iLog("3028")
    }
    // A request already ran: cancel it and send a fresh copy
    else if (connectionCall.isExecuted) {
        iLog("3029")
        connectionCall.cancel()
        iLog("3030")
        // An executed Call throws IllegalStateException if enqueued again.
        connectionCall.clone().enqueue(apiObject())
        iLog("3031")
    } else {
        iLog("3032")
        connectionCall.enqueue(apiObject())
    }
}
