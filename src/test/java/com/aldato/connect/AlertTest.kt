package com.aldato.connect

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.widget.Button
import android.widget.TextView
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AlertTest : StubTest() {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun plannedTitle() = alarms.peekNextScheduledAlarm()?.let { shadowOf(it.operation).savedIntent.getStringExtra("title") }

    @Test
    fun theSoonestEventAlertsThenTheNextIsPlanned() {
        signIn("ana@example.com", "pass1234")
        until("an alert") { plannedTitle() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Read before firing: planning the next event updates the same PendingIntent.
        val planned = shadowOf(alarm.operation).savedIntent
        val time = planned.getStringExtra("time")
        assertEquals("Follow-up call", planned.getStringExtra("title"))
        assertEquals(planned.getLongExtra("start", 0) - 15 * 60_000, alarm.triggerAtTime)
        alarms.fireAlarm(alarm)
        idle()
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(45)
        assertEquals("Follow-up call", note.extras.getString(Notification.EXTRA_TITLE))
        val screen = Robolectric.buildActivity(AlertActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Follow-up call", screen.findViewById<TextView>(R.id.alert_title).text.toString())
        assertEquals(time, screen.findViewById<TextView>(R.id.alert_body).text.toString())
        screen.findViewById<Button>(R.id.alert_ok).performClick()
        assertTrue(screen.isFinishing)
        assertEquals("Phone basics workshop", plannedTitle())
    }

    @Test
    fun withTheSwitchOffNothingIsPlanned() {
        signIn("ana@example.com", "pass1234")
        until("an alert") { plannedTitle() != null }
        click(R.id.alerts_switch)
        launch()
        until("the alert to be cancelled") { plannedTitle() == null }
    }

    @Test
    fun pastEventsAreSkippedAndANearOneAlertsAtOnce() {
        val now = Instant.now()
        val past = JSONObject().put("title", "Gone").put("start", now.minusSeconds(600).toString())
        AlertPlanner.saveEvents(app, JSONArray().put(past).put(JSONObject().put("title", "Soon").put("start", now.plusSeconds(300).toString())))
        assertEquals("Soon", plannedTitle())
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtTime <= System.currentTimeMillis())
        AlertPlanner.saveEvents(app, JSONArray().put(past))
        assertNull(plannedTitle())
    }
}
