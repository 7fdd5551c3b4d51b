/*
 * Runs the native v2ray loop for the selected server and builds the tunnel interface around it.
 * Each start command loads that server's config through MmkvManager, starts the loop, establishes
 * the interface and promotes the service to foreground. Between onCreate and onDestroy it listens
 * on ACTION_SERVICE: key 4 tears everything down and key 6 runs a delay test off the main thread.
 */
package com.miredex.freevpns.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.miredex.freevpns.R
import com.miredex.freevpns.ui.AppProxyActivity
import com.miredex.freevpns.util.MainStorageProvider
import com.miredex.freevpns.util.MessageUtil
import com.miredex.freevpns.util.MmkvManager
import com.miredex.freevpns.util.SettingsStorageProvider
import com.miredex.freevpns.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import libv2ray.Libv2ray
import java.net.InetAddress

class V2RayVpnService : VpnService() {
    private val mainStorage by lazy(MainStorageProvider)
    private val settingsStorage by lazy(SettingsStorageProvider)
    private var vpnInterface: ParcelFileDescriptor? = null

    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A missing key reads as 0 and matches no branch.
            when (intent?.getIntExtra("key", 0)) {
                4 -> stopV2Ray()
                // real test the current server; the result reaches the screens as key 71
                6 -> GlobalScope.launch(Dispatchers.IO) {
                    val guid = selectedServer()
                    MessageUtil.sendMsg2UI(this@V2RayVpnService, 71, Pair(guid, Utils.realPing(guid)))
                }
            }
        }
    }

    private fun selectedServer() = mainStorage.decodeString("SELECTED_SERVER").orEmpty()

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(this, msgReceiver, IntentFilter(MessageUtil.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = MmkvManager.decodeServerConfig(selectedServer())
        // When no config is stored for the selection, the service stops and asks the system not to
        // restart it.
        if (config == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        Libv2ray.startLoop(config.fullConfig)
        vpnInterface = try {
            val builder = Builder().setSession(config.remarks)
                .addAddress(InetAddress.getByName("10.10.14.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            // With no saved set, every app is routed; otherwise only the packages chosen in
            // AppProxyActivity are. A package that is no longer installed throws into the catch
            // below.
            settingsStorage.getStringSet(AppProxyActivity.KEY_APPS, null)?.forEach { builder.addAllowedApplication(it) }
            builder.establish()
        } catch (e: Exception) {
            null
        }
        // Remarks such as "DE#3" show as "DE 3".
        val notification = Utils.notification(this, "vpn", R.string.app_name)
            .setContentTitle(getString(R.string.connected))
            .setContentText(config.remarks.replace('#', ' '))
            .setOngoing(true)
            .build()
        startForeground(V2RayServiceManager.NOTIFICATION_ID, notification)
        return START_STICKY
    }

    /**
     * Stops the loop first, then closes the interface and drops the foreground notification before
     * ending the service.
     */
    private fun stopV2Ray() {
        Libv2ray.stopLoop()
        vpnInterface?.close()
        vpnInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        unregisterReceiver(msgReceiver)
        super.onDestroy()
    }
}
