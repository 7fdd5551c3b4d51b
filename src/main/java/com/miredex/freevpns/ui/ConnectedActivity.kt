/*
 * Builds its views in code with no layout file: a flag, a line naming the server and a disconnect
 * button. The button does not stop the VPN; it only sets a flag and closes this screen.
 */
package com.miredex.freevpns.ui

import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.miredex.freevpns.R
import com.miredex.freevpns.util.AppoAds
import com.miredex.freevpns.util.Util
import com.miredex.freevpns.util.Utils

/** The connected screen: names the server; disconnect hands back to CoreActivity.onResume. */
class ConnectedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first AppoAds.getServerName value serves as the country for both the flag and the
        // label, and the second fills the label's other slot.
        val country = AppoAds.getServerName("", 0)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER

        val flag = ImageView(this)
        flag.setImageDrawable(Utils.getFlag(this, country))

        val server = TextView(this)
        server.text = getString(R.string.connected_to, country, AppoAds.getServerName("", 1))

        val disconnect = Button(this)
        disconnect.setText(R.string.disconnect)
        disconnect.setOnClickListener {
            Util.TryDisconnect = true
            finish()
        }

        layout.addView(flag)
        layout.addView(server)
        layout.addView(disconnect)
        setContentView(layout)
    }
}
