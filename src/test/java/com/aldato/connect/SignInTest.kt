/*
 * Tests the sign-in gate of MainActivity against the stub API: email and password, account
 * creation, Google through the browser and the app's return link, and sign-out. Checks the app
 * makes before any request are asserted at once. Server answers are awaited with until().
 */
package com.aldato.connect

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : StubTest() {
    @Test
    fun signInOpensTheShellAndFillsTheDashboard() {
        signIn("ana@example.com", "pass1234")
        assertEquals("Signed in as ana@example.com", text(R.id.signed_email))
        // The greeting fills in only after the dashboard request returns.
        until("the dashboard") { text(R.id.home_hello) == "Hello, Ana Reyes" }
        assertEquals("120 credits", text(R.id.home_credits))
    }

    @Test
    fun signInRefusesEmptyFieldsAndShowsTheServersSentence() {
        launch()
        type(R.id.email, "ana@example.com")
        click(R.id.sign_in)
        // A missing password is caught on the phone, with no wait for a reply.
        assertEquals("Enter email and password.", text(R.id.gate_status))
        type(R.id.password, "wrong")
        click(R.id.sign_in)
        // This is the server's 401 message, shown as sent.
        until("the refusal") { text(R.id.gate_status) == "Wrong email or password." }
        assertFalse(shown(R.id.app_shell))
    }

    @Test
    fun createAccountSignsTheNewAccountIn() {
        launch()
        type(R.id.email, "new@example.com")
        type(R.id.password, "secret99")
        type(R.id.name, "Nia Cole")
        click(R.id.create_account)
        until("the shell") { shown(R.id.app_shell) }
        until("the dashboard") { text(R.id.home_hello) == "Hello, Nia Cole" }
    }

    @Test
    fun createAccountNeedsANameAndAFreeEmail() {
        launch()
        type(R.id.email, "ana@example.com")
        type(R.id.password, "pass1234")
        click(R.id.create_account)
        // The app asks for a name before sending anything, so the taken email is only refused once
        // a name is given.
        assertEquals("Add your name, then tap Create account.", text(R.id.gate_status))
        type(R.id.name, "Ana Again")
        click(R.id.create_account)
        until("the refusal") { text(R.id.gate_status) == "That email already has an account." }
    }

    @Test
    fun continueWithGoogleSignsInThroughTheReturn() {
        launch()
        click(R.id.google_sign_in)
        // opened() returns the address of the page the app started an activity for.
        val page = opened()
        assertEquals("https://service.example/account/login/google?client=connect", page)
        // follow() plays the browser: the stub's Google page redirects to the app's return link,
        // carrying a one-time code.
        val back = follow(page)
        // Delivers the return link to the running activity, as the system would.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        until("the shell") { shown(R.id.app_shell) }
        assertEquals("Signed in as lee@example.com", text(R.id.signed_email))
    }

    @Test
    fun googleReturnNotStartedHereWithoutACodeOrWithAUsedOneFails() {
        val back = follow("https://service.example/account/login/google?client=connect")
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        // The link is valid, but this launch never began a Google sign-in, so the app must ignore
        // it.
        settle()
        assertFalse(shown(R.id.app_shell))
        click(R.id.google_sign_in)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("honestyconnect://auth")))
        // A return with no code is refused on the phone at once.
        assertEquals("Google sign-in did not finish. Try again.", text(R.id.gate_status))
        click(R.id.google_sign_in)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        until("the shell") { shown(R.id.app_shell) }
        click(R.id.sign_out)
        click(R.id.google_sign_in)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        // The same code fails the second time, because the stub removes it at the first exchange
        // and answers 400 with this sentence.
        until("the refusal") { text(R.id.gate_status) == "Google sign-in expired. Try again." }
    }

    @Test
    fun signOutReturnsToTheGate() {
        signIn("ana@example.com", "pass1234")
        click(R.id.sign_out)
        assertTrue(shown(R.id.panel_gate))
        assertFalse(shown(R.id.app_shell))
        assertEquals("Signed out.", text(R.id.gate_status))
        // Sign-out leaves both stored values as empty strings.
        assertEquals("", ConnectSession.token(activity))
        assertEquals("", ConnectSession.email(activity))
    }
}
