package com.miredex.freevpns

import android.os.Looper
import apistub.ApiServer
import com.miredex.freevpns.util.AppENV
import com.miredex.freevpns.util.TinyDB
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.nio.file.Path
import java.time.Duration

/** Starts the API stand-in and points the app at it, as the README's start does. */
abstract class AppTest {
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        // the splash's step indicator pulses for ever: frames run only as the clock moves
        ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowLog.stream = System.out
        AngApplication.app = null
        ShadowVpnService.setPrepareResult(null) // the user has allowed the VPN
        server = ApiServer(0, Path.of("stubs/server/data"))
        AppENV.setApi(server.url())
    }

    /** The app config as the splash stores it, for screens that start after it. */
    fun storeAppConfig() {
        TinyDB(RuntimeEnvironment.getApplication()).putString("app_config", File("stubs/server/data/app_config.json").readText())
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper run (its clock moving on by step) until the condition holds. */
    fun waitFor(step: Duration = Duration.ofMillis(100), limit: Int = 300, condition: () -> Boolean) {
        repeat(limit) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }
}
