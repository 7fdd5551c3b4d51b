/*
 * Drives CoreActivity, the main screen, through connect, stop, disconnect, drawer, language,
 * terms, reminder, import and report paths against the local ApiServer. Each test stores the app
 * config, optionally edited, and then builds the activity. It clicks views and lets the looper run
 * with waitFor until the status text, a started activity or a toast matches. Results are read
 * where the app leaves them: the MAIN and SETTING MMKV stores, the server's request log, shadow
 * toasts, dialogs and notifications, started intents, and the running count of stop messages from
 * AppTest.
 */
package com.miredex.freevpns

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.util.Base64
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.miredex.freevpns.model.Connection
import com.miredex.freevpns.service.V2RayVpnService
import com.miredex.freevpns.ui.AppProxyActivity
import com.miredex.freevpns.ui.ConnectedActivity
import com.miredex.freevpns.ui.CoreActivity
import com.miredex.freevpns.ui.getConfigShowAd
import com.miredex.freevpns.util.Helper
import com.miredex.freevpns.util.MmkvManager
import com.miredex.freevpns.util.TinyDB
import com.miredex.freevpns.util.Util
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CoreActivityTest : AppTest() {
    /**
     * Looked up again on each access, in the multi-process mode the app's own preferences use.
     */
    private val settings get() = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)

    /**
     * The config must be stored before setup, which runs create, start and resume, so the activity
     * reads it on creation.
     */
    private fun build(edit: (String) -> String = { it }): ActivityController<CoreActivity> {
        storeAppConfig(edit)
        return Robolectric.buildActivity(CoreActivity::class.java).setup()
    }

    /**
     * Tests compare this text with string resources rather than literals, so the checks follow the
     * current locale.
     */
    private val CoreActivity.status get() = binding.mainInclude.statusTv.text.toString()

    private fun CoreActivity.connectAndWait(state: Int) {
        binding.mainInclude.bConnect.performClick()
        // Uses waitFor's defaults, so the state must be reached within 400 looper steps of 100 ms.
        waitFor { status == getString(state) }
    }


    /**
     * Counts only GET /connections in the current server's log, which starts empty whenever serve
     * builds a new server.
     */
    private fun fetches() = server.requests.count { it == "GET /connections" }

    /**
     * Reads the guid stored under SELECTED_SERVER in the MAIN store. The !! fails the test when no
     * server has been selected.
     */
    private fun selectedServer() =
        MmkvManager.decodeServerConfig(MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")!!)

    @Test
    fun connectFetchesServersRunsAcAdThenOpensConnectedScreenOnFastest() {
        // first in the list: a server that does not answer
        serve { it.replace("\"connections\": [\n", "\"connections\": [\n{\"config\": \"vless://id@127.0.0.1:1#canada#11\"},\n") }
        val core = build().get()
        listVpnServiceRunning()
        core.connectAndWait(R.string.connected)
        // Right after the status reads connected, no activity has started yet. The connected
        // screen opens only after the ad step, which the next wait lets run.
        assertEquals(null, shadowOf(core).peekNextStartedActivity())
        var connected: Intent? = null
        waitFor { shadowOf(core).nextStartedActivity?.also { connected = it } != null }
        assertTrue(ShadowToast.showedToast("BidMachine Ac ad failed to load"))
        val remarks = selectedServer()!!.remarks!!
        // Either answering server may be the fastest. The prepended canada#11 on port 1 never
        // answers, so it is never picked.
        assertTrue(remarks in listOf("germany#1", "netherlands#2"))
        val screen = Robolectric.buildActivity(ConnectedActivity::class.java, connected).setup().get()
        // The remark is split on '#' to fill the format arguments, e.g. "germany#1" gives
        // "germany" and "1".
        screen.window.decorView.find(screen.getString(R.string.connected_to, *remarks.split("#").toTypedArray()))
        assertEquals(V2RayVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Exactly one fetch: the server list is requested once per connect.
        assertEquals(1, fetches())
    }

    @Test
    fun connectUsesHandedServersWithoutFetching() {
        val core = build().get()
        // The handed server points at the ApiServer's own port, so it answers a ping and the
        // connect succeeds without asking for /connections.
        Helper.set(listOf(Connection("vless://id@127.0.0.1:${server.port()}#japan#3")))
        core.connectAndWait(R.string.connected)
        assertEquals(0, fetches())
    }

    @Test
    fun apiOrNetworkErrorToastsAndGoesIdle() {
        val core = build().get()
        // Stopped after the build, so the connect's request gets no server. The screen must toast,
        // return to the idle text and re-enable the button.
        server.stop()
        core.binding.mainInclude.bConnect.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Network error please try later..." }
        assertEquals(core.getString(R.string.connect), core.status)
        assertTrue(core.binding.mainInclude.bConnect.isEnabled)
    }

    @Test
    fun tapWhileConnectingOffersStopThatEndsTheAttempt() {
        val core = build().get()
        core.connectAndWait(R.string.connecting)
        // A second tap while connecting does not start another attempt. It opens the AlertDialog,
        // whose positive button ends the attempt and empties the stored server list.
        core.binding.mainInclude.bConnect.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { core.status == core.getString(R.string.connect) }
        assertEquals(core.getString(R.string.smart_connect_dialog_result), ShadowToast.getTextOfLatestToast())
        assertTrue(MmkvManager.decodeServerList().isEmpty())
    }

    @Test
    fun backOrPauseWhileConnectingStopsTheAttempt() {
        val controller = build()
        val core = controller.get()
        core.connectAndWait(R.string.connecting)
        core.onBackPressed()
        // Back while connecting shows dialogCloseConnecting rather than leaving. Confirming stops
        // the attempt with its own toast.
        core.dialogCloseConnecting.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { core.status == core.getString(R.string.connect) }
        assertEquals(core.getString(R.string.dialog_exit_result), ShadowToast.getTextOfLatestToast())
        assertFalse(core.connecting)

        core.connectAndWait(R.string.connecting)
        // Pausing during an attempt ends it at once: the toast and the cleared connecting flag are
        // checked with no wait.
        controller.pause()
        assertEquals(core.getString(R.string.prevent_app_close), ShadowToast.getTextOfLatestToast())
        assertFalse(core.connecting)
    }

    @Test
    fun nextServerTimerRestartsAnAttemptThatDidNotConnectInTime() {
        // a timeDelay of 10 s gives the timer 13.3 s, before the 15 s ping wait ends
        val core = build {
            it.replace("\"appo_timeout\": 10000", "\"appo_timeout\": 0").replace("\"full_ac_placement_dt\": \"100022\"", "\"full_ac_placement_dt\": \"off\"")
        }.get()
        core.connectAndWait(R.string.connecting)
        // The one stop message sent at the start of connect.
        assertEquals(1, stopMessages())
        waitFor { stopMessages() == 3 } // the attempt stopped, and the next one's getConfig
        waitFor { core.status == core.getString(R.string.connecting) }
        // the new round tests only the servers imported again, not the first round's removed ones
        assertTrue(core.pingResult.all { MmkvManager.decodeServerConfig(it.first) != null })
        waitFor { core.status == core.getString(R.string.connected) }
        assertTrue(selectedServer() != null)
    }

    @Test
    fun disconnectFromConnectedScreenRunsDisconnectAdFlowThenGoesIdle() {
        val controller = build()
        val core = controller.get()
        listVpnServiceRunning()
        core.binding.mainInclude.bConnect.performClick()
        var connected: Intent? = null
        waitFor { shadowOf(core).nextStartedActivity?.also { connected = it } != null }
        // The main screen is paused while the connected screen is in front, as it would be on a
        // device. Its resume then finds the disconnect request.
        controller.pause()
        val screen = Robolectric.buildActivity(ConnectedActivity::class.java, connected).setup().get()
        screen.window.decorView.find(screen.getString(R.string.disconnect)).performClick()
        assertTrue(screen.isFinishing)
        controller.resume()
        // Right after resume the status already shows disconnecting, before the looper runs.
        assertEquals(core.getString(R.string.disconnecting), core.status)
        waitFor { core.status == core.getString(R.string.connect) }
        assertEquals(2, stopMessages()) // the one at the start of connect, then the disconnect
    }

    @Test
    fun disconnectWithoutRunningVpnStopsAtOnce() {
        val controller = build()
        // Set before pause and resume so onResume takes the disconnect path. With no running VPN
        // service listed, it goes idle without waiting and clears the flag.
        Util.TryDisconnect = true
        controller.pause().resume()
        assertEquals(controller.get().getString(R.string.connect), controller.get().status)
        assertEquals(1, stopMessages())
        assertFalse(Util.TryDisconnect)
    }

    @Test
    fun connectAdAndAutoDisconnectOnPause() {
        val controller = build()
        val core = controller.get()
        listVpnServiceRunning()
        settings.encode("pref_show_notification", true)
        // With the notification preference on and the service listed as running, getConfigShowAd
        // turns on both showBcAd and disAdVPN.
        core.getConfigShowAd()
        assertTrue(core.showBcAd && core.disAdVPN)

        core.disAdVPN = false
        settings.encode("pref_show_notification", false)
        // With both turned off again, pausing sends one stop message.
        controller.pause()
        assertEquals(1, stopMessages())
    }

    @Test
    fun drawerAndToolbarOpenTheirTargets() {
        val core = build().get()
        val shadow = shadowOf(core)
        core.binding.mainInclude.appToolbar.menu.performClick()
        waitFor { core.binding.slidingDrawerLayout.isDrawerOpen(Gravity.LEFT) }
        // Each drawer button starts its target. Setting also closes the drawer, which the next
        // assertion checks.
        core.findViewById<View>(R.id.bSetting).performClick()
        // nextStartedActivity takes intents off the queue, so each check sees the intent started
        // by the click just before it.
        assertEquals(AppProxyActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertFalse(core.binding.slidingDrawerLayout.isDrawerOpen(Gravity.LEFT))
        core.findViewById<View>(R.id.bShare).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadow.nextStartedActivity.action)
        core.findViewById<View>(R.id.bPrivacy).performClick()
        assertEquals(Intent.ACTION_VIEW, shadow.nextStartedActivity.action)
        core.findViewById<View>(R.id.bTerms).performClick()
        assertEquals(Intent.ACTION_VIEW, shadow.nextStartedActivity.action)
        core.findViewById<View>(R.id.bRate).performClick()
        core.binding.mainInclude.appToolbar.bOpenAllowedApps.performClick()
        assertEquals(AppProxyActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        core.binding.mainInclude.bShareApp.performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadow.nextStartedActivity.action)
    }

    @Test
    fun languageChoiceRecreatesInThatLanguage() {
        ShadowChoreographer.setPaused(false) // the host recreates only a window that it has drawn
        val controller = build()
        // controller.get() below returns the activity after recreation, whose status text comes
        // from the chosen language.
        controller.get().binding.mainInclude.appToolbar.bChangeLanguage.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks item 1 of the language list.
        dialog.listView.performItemClick(null, 1, 1)
        waitFor { controller.get().status == "اتصال" }
    }

    @Test
    fun termsShowOnResumeUntilAccepted() {
        val controller = build()
        // A fresh install has no acceptance stored, so the terms dialog is already showing after
        // setup.
        val terms = controller.get().dialogTerms!!
        assertTrue(terms.isShowing)
        terms.window!!.decorView.find(app.getString(R.string.terms_accept)).performClick()
        // Accepting stores accept_button_dialog_netro in TinyDB. The next resume reads that flag
        // and leaves the same dialog hidden.
        assertTrue(TinyDB(app).getBoolean("accept_button_dialog_netro"))
        controller.pause().resume()
        assertFalse(terms.isShowing)
    }

    @Test
    fun reminderAlarmPostsOneNotificationPerRemindTime() {
        build()
        // single() fails unless building the screen scheduled exactly one alarm, repeating every
        // 60000 ms.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(60000L, alarm.interval)
        repeat(2) {
            alarm.operation!!.send()
            // waitFor { true } only runs one 100 ms looper step, letting the alarm's broadcast be
            // handled.
            waitFor { true }
        }
        // Two firings within one remind time post one notification, not two.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun importFormsAddServersAndTextWithoutServersFails() {
        val core = build().get()
        fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
        // The smess// prefix carries base64 JSON with remark, host and port. The last assertion
        // below shows host and port end up in the proxy outbound's settings.
        core.base64ToString("smess//" + b64("""{"remark":"iran#3","host":"127.0.0.1","port":2222}"""))
        core.base64ToString("custom//" + b64("""{"remarks":"japan#4","outbounds":[{"protocol":"freedom","settings":{}}]}"""))
        val vmess = "vmess://" + b64("""{"ps":"usa#5","add":"127.0.0.1","port":"443","id":"u"}""")
        // One base64 block holding two links on separate lines imports both. The ss link's
        // "uk%236" fragment is percent-decoded to the remark "uk#6".
        core.base64ToString(b64("$vmess\nss://" + b64("aes-128-gcm:pw") + "@127.0.0.1:8388#uk%236"))
        core.importURL("trojan://pw@127.0.0.1:443#france#7")
        val servers = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!! }
        // Servers keep the order in which they were imported.
        assertEquals(listOf("iran#3", "japan#4", "usa#5", "uk#6", "france#7"), servers.map { it.remarks })
        assertEquals("""{"address":"127.0.0.1","port":2222}""", servers[0].getProxyOutbound()!!.getJSONObject("settings").let {
            """{"address":"${it.getString("host")}","port":${it.getInt("port")}}"""
        })
        assertEquals(core.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast())
        // Text containing no server toasts failure and adds nothing, so the count stays at five.
        core.base64ToString("no server here")
        assertEquals(core.getString(R.string.toast_failure), ShadowToast.getTextOfLatestToast())
        assertEquals(5, MmkvManager.decodeServerList().size)
    }

    @Test
    fun sendReportPostsInfo() {
        // The report must be the only request made after the build, posted as JSON with the given
        // id.
        build().get().sendReport("42")
        waitFor { server.requests.isNotEmpty() }
        assertEquals("POST /report {\"id\":\"42\"}", server.requests.single())
    }
}
