/*
 * Shows the interstitial for the BC placement that Test requested earlier, after the splash ad
 * there has been hidden; this screen makes no ad request of its own.
 */
package com.miredex.freevpns.ui

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fyber.fairbid.ads.Interstitial

class Test2 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL


        val bt_show = Button(this)
        bt_show.text = "ShowAd BC"

        layout.addView(bt_show)

        bt_show.setOnClickListener {
            // Show is called only when the placement reports an ad available; otherwise the tap
            // just shows a toast.
            if(Interstitial.isAvailable("2079602"))
                Interstitial.show("2079602",this)
            else
                Toast.makeText(this, "BC ad not loaded", Toast.LENGTH_SHORT).show()
        }


        setContentView(layout)


    }
}
