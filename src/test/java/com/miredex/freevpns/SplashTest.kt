package com.miredex.freevpns

import android.content.Intent
import com.miredex.freevpns.ui.CoreActivity
import com.miredex.freevpns.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest : AppTest() {
    @Test
    fun startReachesCoreActivity() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        assertEquals(CoreActivity::class.java.name, next!!.component!!.className)
    }
}
