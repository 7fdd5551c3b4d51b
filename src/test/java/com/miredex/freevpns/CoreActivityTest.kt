package com.miredex.freevpns

import com.miredex.freevpns.ui.ConnectedActivity
import com.miredex.freevpns.ui.CoreActivity
import com.miredex.freevpns.util.Helper
import com.miredex.freevpns.util.MmkvManager
import com.tencent.mmkv.MMKV
import apistub.ApiServer
import com.miredex.freevpns.util.AppENV
import java.nio.file.Files
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreActivityTest : AppTest() {
    @Before
    fun seed() {
        storeAppConfig()
        Helper.set(emptyList())
    }

    @Test
    fun connectSelectsFastestServerAndOpensConnectedScreen() {
        val core = Robolectric.buildActivity(CoreActivity::class.java).setup().get()
        core.binding.mainInclude.bConnect.performClick()
        waitFor { shadowOf(core).nextStartedActivity?.component?.className == ConnectedActivity::class.java.name }
        assertEquals(core.getString(R.string.connected), core.binding.mainInclude.statusTv.text.toString())
        val selected = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")
        assertEquals(true, selected in MmkvManager.decodeServerList())
    }

    @Test
    fun apiErrorShowsToastAndGoesIdle() {
        server.stop()
        server = ApiServer(0, Files.createTempDirectory("empty"))
        AppENV.setApi(server.url())
        val core = Robolectric.buildActivity(CoreActivity::class.java).setup().get()
        core.binding.mainInclude.bConnect.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Server error try again later" }
        assertEquals(core.getString(R.string.connect), core.binding.mainInclude.statusTv.text.toString())
        assertEquals(true, core.binding.mainInclude.bConnect.isEnabled)
    }
}
