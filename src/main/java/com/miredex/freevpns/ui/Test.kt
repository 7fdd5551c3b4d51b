/*
 * Builds a button-only screen for testing interstitial ads through the FairBid SDK by hand,
 * reporting each ad state with toasts. The buttons are meant to be tapped in order: start the SDK,
 * request the splash placement, request the BC placement, then show the splash ad. A single
 * listener set on Interstitial handles events for both placements, and hiding the splash ad opens
 * Test2 to show the BC ad.
 */
package com.miredex.freevpns.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fyber.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.inneractive.sdk.external.InneractiveAdManager

class Test : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL

        // Logging and consent settings are applied in onCreate, before any button can start the
        // SDK or request an ad.
        InneractiveAdManager.setLogLevel(Log.VERBOSE)

        InneractiveAdManager.setGdprConsent(true)
        InneractiveAdManager.currentAudienceIsAChild()


        // The listener is registered on Interstitial itself rather than on this activity, so it
        // also receives events for the BC ad later shown from Test2.
        Interstitial.setInterstitialListener(object : InterstitialListener{
            override fun onAvailable(placementId: String) {
                // Placements are matched with contains, so an id of "2079602", for example,
                // triggers only the BC toast.
                if(placementId.contains("2079602"))
                    Toast.makeText(this@Test, "BC Ad loaded", Toast.LENGTH_SHORT).show()
                if(placementId.contains("2082947"))
                    Toast.makeText(this@Test, "Splash Ad loaded", Toast.LENGTH_SHORT).show()
            }

            override fun onUnavailable(placementId: String) {
                if(placementId.contains("2082947"))
                    Toast.makeText(this@Test, "Splash Ad NOT Loaded", Toast.LENGTH_SHORT).show()
                if(placementId.contains("2079602"))
                    Toast.makeText(this@Test, "BC Ad NOT Loaded", Toast.LENGTH_SHORT).show()
            }

            // Once the splash ad is closed, continue to the screen that shows the BC ad
            override fun onHide(placementId: String) {
                // Hiding the BC ad in Test2 reaches this same callback, but "2079602" does not
                // contain "2082947", so no second Test2 is started.
                if(placementId.contains("2082947"))
                    startActivity(Intent(this@Test, Test2::class.java))
            }

            // Request, show, click and show-failure events produce no reaction on this screen.
            override fun onRequestStart(placementId: String, requestId: String) {

            }

            override fun onShow(placementId: String, impressionData: ImpressionData) {

            }

            override fun onClick(placementId: String) {

            }

            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {

            }

        })


        val bt_init = Button(this)
        bt_init.text = "InitDT"

        val bt_load = Button(this)
        bt_load.text = "LoadAd Splash"

        val bt_load2 = Button(this)
        bt_load2.text = "LoadAd BC"

        val bt_show = Button(this)
        bt_show.text = "Show Splash Ad"

        bt_init.setOnClickListener {

            // The toast asks the tester to wait before tapping the load buttons.
            FairBid.start("YOUR_FAIRBID_APP_ID", this)
            Toast.makeText(this, "InitDT called wait for 5 sec", Toast.LENGTH_SHORT).show()

        }

        bt_load.setOnClickListener {
            Interstitial.disableAutoRequesting("2082947")
            Interstitial.request("2082947")
            Toast.makeText(this, "Load Splash called after 2 sec tap on load BC", Toast.LENGTH_SHORT).show()
        }

        bt_load2.setOnClickListener {
            Interstitial.disableAutoRequesting("2079602")
            Interstitial.request("2079602")
            Toast.makeText(this, "Load BC called wait for 25 sec", Toast.LENGTH_SHORT).show()
        }

        bt_show.setOnClickListener {
            // If the splash placement is not yet available, the tap only shows a toast instead of
            // calling show.
            if(Interstitial.isAvailable("2082947"))
                Interstitial.show("2082947",this)
            else
                Toast.makeText(this, "Splash ad Not loaded", Toast.LENGTH_SHORT).show()
        }

        layout.addView(bt_init)
        layout.addView(bt_load)
        layout.addView(bt_load2)

        layout.addView(bt_show)


        setContentView(layout)

    }
}
