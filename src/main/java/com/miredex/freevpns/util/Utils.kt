/*
 * Stateless helpers. They reach the VPN service through MessageUtil broadcasts, stored servers
 * through MmkvManager and Helper, and the native library for delay tests.
 */
package com.miredex.freevpns.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.miredex.freevpns.R
import libv2ray.Libv2ray

object Utils {
    /** Asks the running VPN service to stop (message 4). */
    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, 4, "")
    }

    /**
     * prepare returns null once the user has granted VPN consent, and otherwise an Intent to ask
     * for it.
     */
    fun hasVpnPermission(context: Context) = VpnService.prepare(context) == null

    /** Base64 (plain or URL-safe) to text; empty text for anything else. */
    fun decode(text: String): String = listOf(Base64.DEFAULT, Base64.URL_SAFE).firstNotNullOfOrNull {
        try {
            String(Base64.decode(text, it), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    } ?: ""

    /** The drawable named after the country, else the placeholder flag. */
    fun getFlag(context: Context, country: String): Drawable? {
        // getIdentifier returns 0 when no drawable has that name; "DE" looks up "de".
        val id = context.resources.getIdentifier(country.lowercase(), "drawable", context.packageName)
        return ContextCompat.getDrawable(context, if (id != 0) id else R.drawable.ic_flag)
    }

    /** The real delay of a stored server in ms, or -1. */
    fun realPing(guid: String): Long = Libv2ray.measureOutboundDelay(
        MmkvManager.decodeServerConfig(guid)?.getProxyOutbound()?.toString() ?: "",
        Helper.setting().delayTestUrl ?: ""
    )

    /** A notification on the given channel, which is created first where the system has channels. */
    fun notification(context: Context, channel: String, channelName: Int): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists only updates its name, so this runs on
            // every call.
            manager.createNotificationChannel(NotificationChannel(channel, context.getString(channelName), NotificationManager.IMPORTANCE_DEFAULT))
        }
        return NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.ic_launcher)
    }
}
