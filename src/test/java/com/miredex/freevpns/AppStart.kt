/*
 * Robolectric run of the start path. It launches SplashActivity and waits for the activity it
 * starts. Then it builds CoreActivity from that same intent and prints the visible texts of its
 * main include and of the latest dialog. server and waitFor come from the AppTest base.
 */
package com.miredex.freevpns

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miredex.freevpns.ui.CoreActivity
import com.miredex.freevpns.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric (README): the API stand-in, SplashActivity launched as the
 * launcher would, run until CoreActivity shows; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTest() {
    /**
     * Collects visible text depth-first. A hidden parent hides its whole subtree, and views that
     * are neither TextView nor ViewGroup add nothing.
     */
    private fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun start() {
        println("API stand-in at ${server.url()}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        println("SplashActivity fetched the config (requests: ${server.requests}) and opened ${next!!.component!!.shortClassName}")
        // Passing next keeps any extras the splash put on the intent.
        val core = Robolectric.buildActivity(CoreActivity::class.java, next).setup().get()
        waitFor { true }
        println("CoreActivity shows: " + core.binding.mainInclude.root.texts())
        println("over it, a dialog: " + ShadowDialog.getLatestDialog()?.window?.decorView?.texts())
    }
}
