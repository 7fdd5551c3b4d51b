/*
 * Runs V2RayVpnService directly. One test stores and selects a server config, starts the service
 * through V2RayServiceManager, and checks the core's config, the notification text, an answer to a
 * service message and the stop path. The other checks that the service stops itself when nothing
 * is selected, and that VpnCloserService ends a core loop left running. Libv2ray.runningConfig
 * gives the config the core loop holds, and null once it has stopped.
 */
package com.miredex.freevpns

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.miredex.freevpns.service.V2RayServiceManager
import com.miredex.freevpns.service.V2RayVpnService
import com.miredex.freevpns.service.VpnCloserService
import com.miredex.freevpns.util.MessageUtil
import com.miredex.freevpns.util.MmkvManager
import com.miredex.freevpns.util.Utils
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest : AppTest() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun serviceRunsSelectedServerTestsItAndStopsOnRequest() {
        // The outbound's address uses the ApiServer's port, so a connection through it reaches a
        // live listener.
        val config = """{"remarks":"germany#1","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":${server.port()}}]},"tag":"proxy"}]}"""
        // encodeServerConfig returns the new server's guid, which is then selected under
        // SELECTED_SERVER in MAIN.
        val guid = MmkvManager.encodeServerConfig(config)
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).encode("SELECTED_SERVER", guid)
        V2RayServiceManager.startV2Ray(app)
        // Under Robolectric startV2Ray only queues the start intent. The test builds the service
        // with that intent and runs create and startCommand itself.
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(config, Libv2ray.runningConfig)
        val shown = notifications.getNotification(V2RayServiceManager.NOTIFICATION_ID)
        // The notification text shows the remark with '#' turned into a space.
        assertEquals("germany 1", shown.extras.getString(NotificationCompat.EXTRA_TEXT))

        var result: Pair<*, *>? = null
        val listener = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) {
                result = intent.getSerializableExtra("content") as Pair<*, *>
            }
        }
        app.registerReceiver(listener, android.content.IntentFilter(MessageUtil.ACTION_UI), android.content.Context.RECEIVER_NOT_EXPORTED)
        // The service answers the message with key 6 on ACTION_UI with a Pair of the selected guid
        // and a positive Long.
        MessageUtil.sendMsg2Service(app, 6, "")
        waitFor { result != null }
        assertEquals(guid, result!!.first)
        assertTrue(result!!.second as Long > 0)

        // Stopping must end the core loop and remove the notification, and the service stops
        // itself.
        Utils.stopVService(app)
        waitFor { shadowOf(service).isStoppedBySelf }
        assertNull(Libv2ray.runningConfig)
        assertNull(notifications.getNotification(V2RayServiceManager.NOTIFICATION_ID))
    }

    @Test
    fun serviceWithoutStoredServerStopsAndCloserEndsLeftoverCore() {
        val service = Robolectric.buildService(V2RayVpnService::class.java).create()
        // A null intent with no selected server makes onStartCommand return START_NOT_STICKY and
        // stop at once.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // Leaves a core loop running with no service, which disconnectVpn must end while sending
        // one stop message.
        Libv2ray.startLoop("{}")
        VpnCloserService.disconnectVpn(app)
        assertNull(Libv2ray.runningConfig)
        assertEquals(1, stopMessages())
    }
}
