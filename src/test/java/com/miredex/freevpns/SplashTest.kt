/*
 * Drives SplashActivity from launch until it opens CoreActivity, against the local ApiServer. It
 * checks the first app-config fetch and what is stored from it, and the shortcut taken when the
 * VPN service already runs. It also covers the connection flow the splash starts on the served
 * servers, and the retry card shown when the fetch fails, is malformed or gets no answer.
 */
package com.miredex.freevpns

import android.view.View
import com.miredex.freevpns.service.V2RayVpnService
import com.miredex.freevpns.ui.CoreActivity
import com.miredex.freevpns.ui.SplashActivity
import com.miredex.freevpns.util.AppENV
import com.miredex.freevpns.util.Helper
import com.miredex.freevpns.util.MmkvManager
import com.miredex.freevpns.util.TinyDB
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class SplashTest : AppTest() {
    private fun startSplash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * nextStartedActivity takes intents off the queue, so any activity started before CoreActivity
     * is passed over while waiting.
     */
    private fun waitForCore(splash: SplashActivity) =
        waitFor { shadowOf(splash).nextStartedActivity?.component?.className == CoreActivity::class.java.name }


    @Test
    fun withoutVpnPermissionFetchesConfigAndOpensCore() {
        // A non-null prepare intent means VPN permission is not granted. The splash then only
        // fetches the config and opens the main screen, with no server list and no connection.
        ShadowVpnService.setPrepareResult(android.content.Intent())
        val splash = startSplash()
        waitForCore(splash)
        val db = TinyDB(app)
        // The generated user_id is 64 lowercase hex characters.
        assertTrue(db.getString("user_id").matches(Regex("[0-9a-f]{64}")))
        assertEquals("germany", MMKV.defaultMMKV().decodeString("country"))
        assertEquals(5 * 60 * 1000L, db.getLong("bg_req_time"))
        assertTrue(db.getString("app_config").contains("\"new_mode\": true"))
        assertEquals(emptyList<Any>(), Helper.connections())
        assertEquals("1", splash.binding.progressTv.text.toString())
        // Only the config is requested, never /connections.
        assertEquals(listOf("GET /app_config"), server.requests)
    }

    @Test
    fun runningVpnGoesStraightToCore() {
        listVpnServiceRunning()
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).encode("pref_show_notification", true)
        // Only create is run. With the service listed as running and notifications on, the splash
        // opens CoreActivity and finishes at once, before any request.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        assertEquals(CoreActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun adConnectionFlowStartsVpnOnFirstAnsweringServer() {
        val splash = startSplash()
        waitForCore(splash)
        val selected = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")!!
        // With permission granted the splash imports the served servers and selects the first one
        // that answers.
        assertEquals("germany#7", MmkvManager.decodeServerConfig(selected)!!.remarks)
        assertEquals(V2RayVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Only one stop message: the connection left over from before is closed at the start, and
        // no stop follows the successful connect.
        assertEquals(1, stopMessages()) // only the leftover connection closed at the start
    }

    @Test
    fun adConnectionFlowEndsWithVpnStoppedForOffPlacementOrWithoutAnswer() {
        // Turning the splash placement off ends the flow by stopping the VPN, bringing the running
        // total of stop messages to 2.
        serve { it.replace("\"splash_ad_placement_dt\": \"100026\"", "\"splash_ad_placement_dt\": \"off\"") }
        waitForCore(startSplash())
        assertEquals(2, stopMessages())
        // Clears the started services so the second run's check sees only services it starts
        // itself.
        shadowOf(app).clearStartedServices()

        // The \$ keeps "${port}" literal, so every served address that uses the port placeholder
        // is moved to port 1, where nothing answers.
        serve { it.replace("127.0.0.1:\${port}", "127.0.0.1:1") }
        waitForCore(startSplash())
        assertNull(shadowOf(app).peekNextStartedService())
        // No server answers, so no service starts, and two more stops bring the total to 4.
        assertEquals(4, stopMessages())
    }

    @Test
    fun fetchFailureShowsRetryThatFetchesAgain() {
        // Both served files become "{}", so the fetched config has no app section.
        serve { "{}" } // a config without the app section
        val malformed = startSplash()
        waitFor { malformed.binding.reFetch.visibility == View.VISIBLE }

        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent -> // never accepts
            val queued = mutableListOf<Socket>() // once its queue is full, a connect gets no answer
            try {
                // Connects pile up in the listener's backlog of 1 until one waits 500 ms with no
                // answer. The loop then ends with the queue full.
                while (true) queued += Socket().apply { connect(silent.localSocketAddress, 500) }
            } catch (_: SocketTimeoutException) {
            }
            AppENV.setApi("http://127.0.0.1:${silent.localPort}/")
            val unanswered = startSplash()
            // The fetch hangs until its own timeout runs out, so this wait is allowed 3000 steps,
            // 300 s of looper time.
            waitFor(limit = 3000) { unanswered.binding.reFetch.visibility == View.VISIBLE }
            queued.forEach { it.close() }
        }

        // With the server stopped the fetch fails outright. The retry card shows and the footer is
        // hidden.
        server.stop()
        val splash = startSplash()
        waitFor { splash.binding.reFetch.visibility == View.VISIBLE }
        assertEquals(View.GONE, splash.binding.footer.footerLayout.visibility)
        // serve also points AppENV at the new server's port, so the retry click reaches it and the
        // card is hidden again.
        serve()
        splash.binding.reFetch.performClick()
        waitFor { server.requests.isNotEmpty() }
        assertEquals(View.GONE, splash.binding.reFetchCard.visibility)
    }
}
