package com.aldato.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

class DeskTest : StubTest() {
    private fun deskSays(expected: String) = until("desk status \"$expected\"") { text(R.id.desk_status) == expected }

    @Test
    fun theDeskSeesPhonesInvitesMakesCodesAndSendsInvoices() {
        signIn("tech@example.com", "desk5678")
        until("the desk") { shown(R.id.nav_desk) && shown(R.id.desk_tools) && text(R.id.desk_phones).isNotEmpty() }
        assertFalse(text(R.id.desk_phones).contains("ana@example.com"))
        api("invites/pending", token = tokenOf("ana@example.com", "pass1234"))
        click(R.id.desk_refresh)
        until("Ana's phone") { text(R.id.desk_phones).contains("Ana Reyes  ana@example.com") }
        type(R.id.desk_email, "ana@example.com")
        click(R.id.desk_invite)
        deskSays("Invite sent to ana@example.com.")
        assertEquals("share", StubServer.invitesFor("ana@example.com").single().getString("kind"))
        click(R.id.desk_new_code)
        until("the code in the waiting list") { text(R.id.desk_status).startsWith("Code ") && text(R.id.desk_waiting).contains(text(R.id.desk_status).substring(5, 9)) }
        val code = text(R.id.desk_status).substring(5, 9)
        assertEquals(200, api("https://service.example/it/share/join/$code").first)
        type(R.id.invoice_email, "ana@example.com")
        type(R.id.invoice_amount, "40")
        type(R.id.invoice_desc, "Printer setup visit")
        click(R.id.desk_invoice)
        deskSays("Invoice sent to ana@example.com.")
        assertEquals("Printer setup visit", StubServer.invoices.single().getString("description"))
    }

    @Test
    fun aCustomerGetsNoDesk() {
        signIn("ana@example.com", "pass1234")
        until("the dashboard") { text(R.id.home_hello) == "Hello, Ana Reyes" }
        assertFalse(shown(R.id.nav_desk) || shown(R.id.desk_tools))
    }

    @Test
    fun emptyFieldsSendNothing() {
        signIn("tech@example.com", "desk5678")
        click(R.id.desk_chat)
        assertEquals("Enter the customer's email first.", text(R.id.desk_status))
        type(R.id.invoice_email, "ana@example.com")
        click(R.id.desk_invoice)
        assertEquals("Fill in the email, amount and description.", text(R.id.desk_status))
        settle()
        assertTrue(StubServer.invoices.isEmpty() && StubServer.invitesFor("ana@example.com").isEmpty())
    }
}
