package com.aldato.connect

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

class DashboardTest : StubTest() {
    private val panels = listOf(
        R.id.nav_home to R.id.panel_home, R.id.nav_desk to R.id.panel_desk, R.id.nav_credits to R.id.panel_credits,
        R.id.nav_calendar to R.id.panel_calendar, R.id.nav_alerts to R.id.panel_alerts, R.id.nav_share to R.id.panel_share
    )

    private fun rows(id: Int) = activity.findViewById<LinearLayout>(id).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun eachNavButtonShowsOnlyItsPanel() {
        signIn("ana@example.com", "pass1234")
        for ((nav, panel) in panels) {
            click(nav)
            for ((otherNav, otherPanel) in panels) {
                val on = otherPanel == panel
                assertEquals(on, shown(otherPanel))
                val tab = activity.findViewById<Button>(otherNav)
                assertEquals(Color.parseColor(if (on) "#1F8A4C" else "#64748B"), tab.currentTextColor)
                assertEquals(on, tab.typeface?.style == Typeface.BOLD)
            }
        }
    }

    @Test
    fun homeGreetsAndShowsTheNextEvent() {
        signIn("ana@example.com", "pass1234")
        until("the next event") { text(R.id.home_next).startsWith("Next: ") }
        assertEquals("Hello, Ana Reyes", text(R.id.home_hello))
        assertEquals("120 credits", text(R.id.home_credits))
        assertTrue(text(R.id.home_next), text(R.id.home_next).matches(Regex("Next: Follow-up call\n\\w{3}, \\w{3} \\d{1,2} · \\d{1,2}:\\d{2} [AP]M")))
    }

    @Test
    fun panelsWithNothingInThemSaySo() {
        signIn("tech@example.com", "desk5678")
        until("the empty lists and home") { rows(R.id.calendar_list).isNotEmpty() && rows(R.id.note_list).isNotEmpty() && text(R.id.home_next).isNotEmpty() }
        assertEquals(listOf("Nothing scheduled."), rows(R.id.calendar_list))
        assertEquals(listOf("No alerts right now."), rows(R.id.note_list))
        assertEquals("No workshops or appointments on the calendar yet.", text(R.id.home_next))
    }

    @Test
    fun buyAndAddCardOpenTheirCheckouts() {
        signIn("ana@example.com", "pass1234")
        val list = activity.findViewById<LinearLayout>(R.id.package_list)
        // The balance comes from the dashboard reply, which may land after the packages.
        until("the packages and the balance") { list.childCount == 3 && text(R.id.credit_balance).isNotEmpty() }
        assertEquals("You have 120 credits.\nAbout 60 minutes of help.", text(R.id.credit_balance))
        val standard = list.getChildAt(1) as Button
        assertEquals("Buy Standard  ·  $45  ·  60 minutes", standard.text.toString())
        standard.performClick()
        val checkout = opened()
        assertTrue(checkout, checkout.startsWith("https://service.example/checkout/"))
        click(R.id.add_card)
        assertTrue(opened().startsWith("https://service.example/checkout/"))
        // The Standard button ordered its own package: paying its session adds 100 credits.
        val back = follow(checkout)
        StubServer.markPaid(back.substringAfter("session_id="))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        until("the new balance") { text(R.id.credit_balance).startsWith("You have 220 credits.") }
    }

    @Test
    fun checkoutReturnAddsCreditsOnlyOncePaid() {
        signIn("ana@example.com", "pass1234")
        until("the packages") { activity.findViewById<LinearLayout>(R.id.package_list).childCount == 3 }
        activity.findViewById<LinearLayout>(R.id.package_list).getChildAt(0).performClick()
        val back = follow(opened())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        assertEquals("Checking the Stripe checkout…", text(R.id.status))
        settle()
        assertEquals("You have 120 credits.\nAbout 60 minutes of help.", text(R.id.credit_balance))
        StubServer.markPaid(back.substringAfter("session_id="))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        until("the paid balance") { text(R.id.credit_balance) == "You have 170 credits.\nAbout 90 minutes of help." }
        assertEquals("170 credits", text(R.id.home_credits))
    }

    @Test
    fun calendarListsEventsWithTheirKinds() {
        signIn("ana@example.com", "pass1234")
        until("the events") { rows(R.id.calendar_list).size == 3 }
        val rows = rows(R.id.calendar_list)
        assertTrue(rows[0], rows[0].endsWith("\nPrinter setup\nAppointment"))
        assertTrue(rows[1], rows[1].endsWith("\nFollow-up call\nFollow up"))
    }

    @Test
    fun alertsListNotesAndTheSwitchStoresItsChoice() {
        signIn("ana@example.com", "pass1234")
        until("the notes") { rows(R.id.note_list).size == 2 }
        assertEquals("Workshop tonight\nPhone basics starts at 7 pm. Bring your charger.", rows(R.id.note_list)[0])
        val prefs = activity.getSharedPreferences("connect-session", Context.MODE_PRIVATE)
        click(R.id.alerts_switch)
        assertFalse(prefs.getBoolean("alerts_enabled", true))
        assertFalse(prefs.getBoolean("front_screen", true))
        launch()
        assertFalse(prefs.getBoolean("front_screen", true))
    }

    @Test
    fun prettyTimeReadsOffsetsLocalTimesAndOtherText() {
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
            assertEquals("Thu, Jul 2 · 4:00 PM", Dashboard.prettyTime("2026-07-02T14:00:00Z"))
            assertEquals("Thu, Jul 2 · 2:00 PM", Dashboard.prettyTime("2026-07-02T14:00:00"))
            assertEquals("soon, ask the de", Dashboard.prettyTime("soon, ask the desk"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
