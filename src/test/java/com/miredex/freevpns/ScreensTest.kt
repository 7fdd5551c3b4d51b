/*
 * Covers the smaller screens and helpers. These are the ad test activities Test and Test2 running
 * on ad SDK classes that never have an ad, AppProxyActivity's per-app list and
 * AppoAds.getServerName. Also covered are the storage providers, query formatters, a Gson type
 * token and ConnectionViewModel. org.junit.Test is imported as Case because Test here names the
 * app's activity.
 */
package com.miredex.freevpns

import android.view.ViewGroup
import android.widget.ListView
import com.fyber.FairBid
import com.google.gson.Gson
import com.miredex.freevpns.model.Connection
import com.miredex.freevpns.ui.AppProxyActivity
import com.miredex.freevpns.ui.IsRunningFactory
import com.miredex.freevpns.ui.MainStorageFactory
import com.miredex.freevpns.ui.Test
import com.miredex.freevpns.ui.Test2
import com.miredex.freevpns.util.AppENV
import com.miredex.freevpns.util.AppoAds
import com.miredex.freevpns.util.ConnectionViewModel
import com.miredex.freevpns.util.DoubleTypeToken
import com.miredex.freevpns.util.MainStorageProvider
import com.miredex.freevpns.util.QueryFormatter1
import com.miredex.freevpns.util.QueryFormatter2
import com.miredex.freevpns.util.ServerRawStorageProvider
import com.miredex.freevpns.util.SettingsStorageProvider
import com.miredex.freevpns.util.SubStorageProvider
import com.miredex.freevpns.util.TinyDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test as Case
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    @Case
    fun adTestScreensRunOnTheAdStandIn() {
        val screen = Robolectric.buildActivity(Test::class.java).setup().get().window.decorView
        // Buttons are found by their shown text. The InitDT button starts FairBid, and every load
        // and show then reports that no ad is there.
        screen.find("InitDT").performClick()
        assertTrue(FairBid.hasStarted())
        screen.find("LoadAd Splash").performClick()
        assertTrue(ShadowToast.showedToast("Splash Ad NOT Loaded"))
        screen.find("LoadAd BC").performClick()
        assertTrue(ShadowToast.showedToast("BC Ad NOT Loaded"))
        screen.find("Show Splash Ad").performClick()
        assertEquals("Splash ad Not loaded", ShadowToast.getTextOfLatestToast())
        Robolectric.buildActivity(Test2::class.java).setup().get().window.decorView.find("ShowAd BC").performClick()
        assertEquals("BC ad not loaded", ShadowToast.getTextOfLatestToast())
    }

    @Case
    fun allowedAppsAreStoredForTheVpnService() {
        val screen = Robolectric.buildActivity(AppProxyActivity::class.java).setup().get()
        // The screen's content view holds the ListView directly as its first child.
        val list = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        val label = app.applicationInfo.loadLabel(app.packageManager)
        // Finds the row whose adapter item is this app's own label and clicks it. That stores the
        // package name under KEY_APPS in the settings store.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == label }, 0)
        assertEquals(setOf(app.packageName), SettingsStorageProvider().getStringSet(AppProxyActivity.KEY_APPS, null))
    }

    @Case
    fun serverNameReadsTheRemarkOrFallsBack() {
        val db = TinyDB(app)
        db.putString("remark", "germany#1")
        // With "germany#1" stored, part 0 is the country, part 1 the number, and part 2 is past
        // the end, which gives an empty string.
        assertEquals(listOf("germany", "1", ""), listOf(0, 1, 2).map { AppoAds.getServerName("", it) })
        db.putString("remark", "")
        // An empty stored remark makes getServerName take the name from elsewhere, which here
        // yields japan and 4.
        assertEquals(listOf("japan", "4", ""), listOf(0, 1, 2).map { AppoAds.getServerName("", it) })
    }

    @Case
    fun helpersWorkAsWritten() {
        MainStorageProvider().encode("k", "main")
        // MainStorageProvider and MainStorageFactory read and write the same store.
        // ServerRawStorageProvider does not see the key.
        assertEquals("main", MainStorageFactory().decodeString("k"))
        assertNull(ServerRawStorageProvider().decodeString("k"))
        AppENV.setApi("http://api/")
        // setApi stores the URL under "api" in the settings store.
        assertEquals("http://api/", SettingsStorageProvider().decodeString("api"))
        assertFalse(AppENV.isConnected())
        SubStorageProvider().encode("k", "sub")
        // Writing the same key through SubStorageProvider leaves the main store's value unchanged.
        assertEquals("main", MainStorageProvider().decodeString("k"))

        assertEquals("a=b", QueryFormatter1("a" to "b"))
        assertEquals("a=b", QueryFormatter2("a" to "b"))
        assertEquals(1.5, Gson().fromJson<Double>("1.5", DoubleTypeToken().type), 0.0)
        // Each call builds a new instance.
        assertNotSame(IsRunningFactory(), IsRunningFactory())
        val model = ConnectionViewModel()
        model.updateConnections(listOf(Connection("c")))
        assertEquals(listOf(Connection("c")), model.connectionsLiveData.value)
        // null is passed through rather than replaced with an empty list.
        model.updateConnections(null)
        assertNull(model.connectionsLiveData.value)
    }
}
