/*
 * Posts a reminder notification that opens SplashActivity. It ignores other actions and stays
 * silent while the VPN runs. Otherwise it checks the time since last_remind against remind_time,
 * both kept in TinyDB, and records the new time before notifying.
 */
package com.miredex.freevpns.util

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.miredex.freevpns.R
import com.miredex.freevpns.ui.SplashActivity

/** Receives the 60 s "ALARM_ACTION" alarm: while no VPN runs, reminds to connect at most once per remind_time ms. */
class Reminder : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "ALARM_ACTION" || AppoAds.isRunningVpn(context)) return
        val db = TinyDB(context)
        val now = System.currentTimeMillis()
        // Both values default to 0, so with no remind_time every alarm notifies. With remind_time
        // 3600000 and the last reminder 20 minutes ago, this alarm is skipped.
        if (now - db.getLong("last_remind") < db.getLong("remind_time")) return
        db.putLong("last_remind", now)
        val open = PendingIntent.getActivity(context, 0, Intent(context, SplashActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notification = Utils.notification(context, "reminder", R.string.reminder_channel)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.reminder_text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(REMINDER_ID, notification)
    }

    companion object {
        const val REMINDER_ID = 2
    }
}
