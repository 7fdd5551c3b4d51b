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
    else if (get_config.isExecuted) {
        iLog("3029")
        get_config.cancel()
        iLog("3030")
        // An executed Call throws IllegalStateException if enqueued again.
        get_config.clone().enqueue(apiObject())
        iLog("3031")
    } else {
        iLog("3032")
        get_config.enqueue(apiObject())
    }
}
