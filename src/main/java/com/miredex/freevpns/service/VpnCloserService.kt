/*
 * Tears down a connection in order: it stops the native loop, asks the service to stop by
 * broadcast, then removes the service's notification.
 */
package com.miredex.freevpns.service

import android.content.Context
import com.miredex.freevpns.util.Utils

object VpnCloserService {
    /** Closes a connection left over from an earlier run. */
    fun disconnectVpn(context: Context) {
        V2RayServiceManager.stopV2rayPoint()
        Utils.stopVService(context)
        V2RayServiceManager.cancelNotification()
    }
}
