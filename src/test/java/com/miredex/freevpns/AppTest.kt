/*
 * Gives the Robolectric tests a shared base. Before each test it pauses frame callbacks, grants
 * the VPN permission and clears the static app and server-list state. It then starts a local
 * ApiServer on copies of stubs/server/data, points AppENV at it and records every service message
 * broadcast on MessageUtil.ACTION_SERVICE. Tests drive the app by letting the main looper run in
 * steps through waitFor and stopMessages. They rebuild the server with edited data through serve
 * and seed the stored config through storeAppConfig. View.find searches a view tree depth-first
 * for a TextView with exactly the given text.
 */
package com.miredex.freevpns

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apistub.ApiServer
import com.miredex.freevpns.service.V2RayVpnService
import com.miredex.freevpns.util.AppENV
import com.miredex.freevpns.util.Helper
import com.miredex.freevpns.util.MessageUtil
import com.miredex.freevpns.util.TinyDB
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Starts the API stand-in and points the app at it, as the README's start does. */
abstract class AppTest {
    /**
     * Replaced on every call to serve. It is always set once startServer has run, and stopServer
     * stops whichever instance is current.
     */
    lateinit var server: ApiServer
    /**
     * Holds the "key" extra of every ACTION_SERVICE broadcast for the whole test, with 0 when the
     * extra is missing, so counts taken from it are running totals.
     */
    private val serviceMessages = mutableListOf<Int>()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // the splash's step indicator pulses for ever: frames run only as the clock moves
        ShadowChoreographer.setPaused(true)
        ShadowVpnService.setPrepareResult(null) // the user has allowed the VPN
        // Clears the static app reference and the handed server list, so state set by an earlier
        // test does not carry in.
        AngApplication.app = null
        Helper.set(emptyList())
        // Runs before the receiver is registered, so AppENV already holds this server's URL when
        // the test builds any screen.
        serve()
        val listener = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                serviceMessages.add(intent.getIntExtra("key", 0))
            }
        }
        // Registered on the application and never unregistered, so broadcasts from every screen
        // and service in the test land in serviceMessages.
        app.registerReceiver(listener, IntentFilter(MessageUtil.ACTION_SERVICE), Context.RECEIVER_NOT_EXPORTED)
    }

    /** How many times the screens asked the VPN service to stop. */
    fun stopMessages(): Int {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // past the next frame's sync barrier
        // The count never resets within a test: after one stop it is 1, and after a later stop it
        // is 2. Tests therefore assert cumulative values.
        return serviceMessages.count { it == 4 }
    }

    /** (Re)starts the stand-in on the shipped data, changed by edit. */
    fun serve(edit: (String) -> String = { it }) {
        // The isInitialized check is needed because the first call comes from startServer, before
        // any server exists.
        if (::server.isInitialized) server.stop()
        // Uses a fresh temporary directory on each call, so an edit never touches the shipped
        // files or a previous server's data.
        val data = Files.createTempDirectory("data")
        for (name in listOf("app_config.json", "connections.json")) {
            // The same edit is applied to the raw text of both files. A replace that matches only
            // one file leaves the other as shipped.
            File(data.toFile(), name).writeText(edit(File("stubs/server/data", name).readText()))
        }
        // Port 0 lets the system pick a free port. url() and port() are therefore read from the
        // server rather than fixed.
        server = ApiServer(0, data)
        AppENV.setApi(server.url())
    }

    /** The app config as the splash stores it, for screens that start after it. */
    fun storeAppConfig(edit: (String) -> String = { it }) {
        // Writes straight to TinyDB under "app_config", skipping the fetch, so CoreActivity finds
        // its config at setup.
        TinyDB(app).putString("app_config", edit(File("stubs/server/data/app_config.json").readText()))
    }

    /** What the host does for a started VPN service: lists it as running. */
    fun listVpnServiceRunning() {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(app, V2RayVpnService::class.java)
        // Replaces the whole running-services list with this one entry, so code asking the
        // ActivityManager sees V2RayVpnService as running.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper run (its clock moving on by step) until the condition holds. */
    fun waitFor(step: Duration = Duration.ofMillis(100), limit: Int = 400, condition: () -> Boolean) {
        // At the defaults the looper clock may move 400 × 100 ms = 40 s. The 10 ms real sleep per
        // round gives background threads, such as server replies, time to finish, so about 4 s of
        // real time at most.
        repeat(limit) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            // Checked only after each step, so even a condition that already holds costs one step
            // of looper time.
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }
}

/** The view in this tree that shows the text. */
fun View.find(text: String): View {
    if (this is TextView && this.text.toString() == text) return this
    // A child without a match throws AssertionError, which runCatching swallows. The search then
    // moves to the next child, so the first match in child order wins.
    if (this is ViewGroup) (0 until childCount).forEach { i -> runCatching { return getChildAt(i).find(text) } }
    throw AssertionError("no view shows $text")
}
