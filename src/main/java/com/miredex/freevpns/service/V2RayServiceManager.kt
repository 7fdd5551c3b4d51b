/*
 * Entry points around V2RayVpnService. Start is a foreground-service start, so the service must
 * promote itself with startForeground soon after. Stopping the native loop and cancelling the
 * notification are separate steps.
 */
package com.miredex.freevpns.service

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.miredex.freevpns.AngApplication
import libv2ray.Libv2ray

object V2RayServiceManager {
    const val NOTIFICATION_ID = 1

    /** Starts the VPN service for the server stored as "SELECTED_SERVER" in the MAIN store. */
    fun startV2Ray(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context.applicationContext, V2RayVpnService::class.java))
    }

    fun stopV2rayPoint() {
        Libv2ray.stopLoop()
    }

    fun cancelNotification() {
        NotificationManagerCompat.from(AngApplication.application).cancel(NOTIFICATION_ID)
    }
}
