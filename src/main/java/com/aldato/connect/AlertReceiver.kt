package com.aldato.connect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires when a planned calendar alert is due: notifies, opens the alert screen when front_screen
 * is on, then plans the next event.
 */
class AlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences(ConnectSession.PREFS, Context.MODE_PRIVATE)
        prefs.edit().putLong("alerted_start", intent.getLongExtra("start", 0)).apply()
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("alerts", "Calendar alerts", NotificationManager.IMPORTANCE_HIGH))
        nm.notify(45, Notification.Builder(context, "alerts")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("time"))
            .setAutoCancel(true)
            .build())
        if (prefs.getBoolean("front_screen", false)) {
            context.startActivity(Intent(context, AlertActivity::class.java).putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        AlertPlanner.plan(context)
    }
}
