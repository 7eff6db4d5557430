package com.aldato.connect

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.OffsetDateTime
import org.json.JSONArray

/**
 * Turns calendar events into alerts: saves them with the session and plans one alarm, 15 minutes
 * before the soonest event still ahead.
 */
object AlertPlanner {
    private const val LEAD_MS = 15 * 60 * 1000L

    fun saveEvents(context: Context, events: JSONArray) {
        context.getSharedPreferences(ConnectSession.PREFS, Context.MODE_PRIVATE).edit().putString("events", events.toString()).apply()
        plan(context)
    }

    /** Replaces the planned alarm with one for the next event, or cancels it when alerts are off. */
    fun plan(context: Context) {
        val prefs = context.getSharedPreferences(ConnectSession.PREFS, Context.MODE_PRIVATE)
        val alarms = context.getSystemService(AlarmManager::class.java)
        alarms.cancel(pending(context, Intent(context, AlertReceiver::class.java)))
        if (!prefs.getBoolean("alerts_enabled", true)) return
        val events = JSONArray(prefs.getString("events", null) ?: "[]")
        val now = System.currentTimeMillis()
        // An event that already had its alert is not planned again.
        val after = maxOf(now, prefs.getLong("alerted_start", 0))
        var next: Pair<Long, Int>? = null
        for (i in 0 until events.length()) {
            val start = try {
                OffsetDateTime.parse(events.getJSONObject(i).optString("start")).toInstant().toEpochMilli()
            } catch (e: Exception) {
                continue
            }
            if (start > after && (next == null || start < next.first)) next = start to i
        }
        val (start, index) = next ?: return
        val event = events.getJSONObject(index)
        val intent = Intent(context, AlertReceiver::class.java)
            .putExtra("title", event.optString("title"))
            .putExtra("time", Dashboard.prettyTime(event.optString("start")))
            .putExtra("start", start)
        alarms.set(AlarmManager.RTC_WAKEUP, maxOf(now, start - LEAD_MS), pending(context, intent))
    }

    private fun pending(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
