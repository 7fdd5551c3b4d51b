/*
 * Top-level steps of CoreActivity's connect flow, each forwarding to a method of the activity, so
 * coroutines and callbacks can name a step by function. The suspend steps must be called from a
 * coroutine. The plain ones act on the activity directly, on whatever thread calls them.
 */
package com.miredex.freevpns.ui

import android.content.Intent
import com.miredex.freevpns.model.ConnectionResponse
import com.miredex.freevpns.util.AppoAds
import com.miredex.freevpns.util.MessageUtil
import com.miredex.freevpns.util.MmkvManager
import com.miredex.freevpns.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The steps of CoreActivity's flow that it runs from its coroutines and callbacks.

fun getConfigMain(activity: CoreActivity) = activity.getConfigFetch()

fun showBcAdOnMain(activity: CoreActivity) = activity.getConfigShowAd()

suspend fun checkAndConnectMain(activity: CoreActivity) = activity.checkAndConnectWithDelay()

suspend fun apiObjectOnResponse(activity: CoreActivity, config: ConnectionResponse) = activity.handleConnectionResponse(config)

suspend fun onNextServerFinish(activity: CoreActivity) = activity.initsOnFinish()

suspend fun loadDcAdMain(activity: CoreActivity, callbackSuccessful: () -> Unit) = activity.loadDcAd(callbackSuccessful)

suspend fun loadAcAdMain(activity: CoreActivity, callbackSuccessful: () -> Unit) = activity.loadAcAd(callbackSuccessful)

suspend fun connectionHandlerSuccess(activity: CoreActivity) = activity.connectionHandlerStop()

/**
 * Moves to the main dispatcher before the reset, so a background coroutine can call it.
 */
suspend fun connectionHandlerFailure(activity: CoreActivity) = withContext(Dispatchers.Main) {
    activity.resetConnectionHandler()
}

/** The attempt has ended connected: the connected state, then the Ac ad flow, then the connected screen. */
fun userConnectedMain(activity: CoreActivity, intent: Intent) {
    activity.connecting = false
    activity.connectionHandler(2)
    // The connected screen starts only from the first callback; the second is empty, so nothing
    // opens on that path.
    activity.loadAcAd({ activity.startActivity(intent) }, {})
}

/** Connected state while the VPN runs; idle once the service has stopped, unless an attempt is under way. */
fun onResumeMain(activity: CoreActivity) {
    if (AppoAds.isRunningVpn(activity)) {
        activity.connectionHandler(4)
    } else if (!activity.connecting) {
        activity.connectionHandler(0)
    }
}

/** Tests every server at once; each result is stored and reaches the screens as key 71. */
suspend fun realTestAllRun(servers: List<String>, activity: CoreActivity) = coroutineScope {
    // coroutineScope returns once every test has finished. Each launch inherits the caller's
    // dispatcher, and a test that throws cancels the others.
    for (guid in servers) {
        launch {
            val result = Utils.realPing(guid)
            MmkvManager.encodeServerTestDelayMillis(guid, result)
            MessageUtil.sendMsg2UI(activity, 71, Pair(guid, result))
        }
    }
}
