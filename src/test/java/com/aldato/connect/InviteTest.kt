/*
 * Drives the invite flow end to end. A technician token, taken straight from the API, sends share
 * or chat invites to the phone that the activity signed in. The tests check the screen, the
 * notification with id 43 and the invite watcher service. The stub refuses an invite until the
 * phone has polled for one. Everything therefore runs inside until(), whose calls to host() start
 * the watcher service the app asks for.
 */
package com.aldato.connect

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

class InviteTest : StubTest() {
    /**
     * Lazy, so the login runs only after startStub has started and reset the server. A reset drops
     * all tokens, so a token kept from an earlier test would get 401.
     */
    private val tech by lazy { tokenOf("tech@example.com", "desk5678") }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    // The technician invites Ana's phone once its watcher has polled; returns the reply.
    private fun invite(kind: String): JSONObject {
        var reply = 0 to ""
        // The stub answers 404 until the phone has polled invites/pending within the last 30
        // seconds, so the request is repeated until it returns 200.
        until("Ana's phone online") {
            reply = api("desk/invites", JSONObject().put("email", "ana@example.com").put("kind", kind).toString(), tech)
            reply.first == 200
        }
        // The reply holds the invite id and, for a chat, its thread_id.
        return JSONObject(reply.second)
    }

    @Test
    fun aShareInviteIsAcceptedIntoTheCapture() {
        // Granted up front, so accepting goes straight to the capture consent instead of first
        // asking for the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn("ana@example.com", "pass1234")
        invite("share")
        until("the invite box") { shown(R.id.invite_box) }
        assertEquals("Your technician wants to see this phone.", text(R.id.invite_title))
        assertEquals("Accept and share", text(R.id.accept))
        // 43 is the id the invite notification is posted under; accepting must cancel it.
        assertNotNull(notifications.getNotification(43))
        click(R.id.accept)
        // The capture consent shows up as an activity started for a result.
        until("the consent screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertFalse(shown(R.id.invite_box))
        assertNull(notifications.getNotification(43))
    }

    @Test
    fun aChatInviteIsJoinedAtOnceAndSignOutEndsIt() {
        signIn("ana@example.com", "pass1234")
        // A chat invite is joined with no tap on accept; the thread id comes from the desk reply.
        val thread = invite("chat").getString("thread_id")
        statusReads("You're in the chat. Messages stay on this screen.")
        assertTrue(shown(R.id.chat_box) && shown(R.id.panel_share))
        type(R.id.chat_input, "My printer is offline.")
        click(R.id.chat_send)
        until("Ana's message") { text(R.id.chat_log).contains("Ana Reyes: My printer is offline.") }
        // Checks that the message was stored in the server's thread, not only written to the local
        // log.
        assertEquals("My printer is offline.", StubServer.messages(thread).last().getString("body"))
        val reply = JSONObject().put("text", "Let's look at it together.").toString()
        // A full https address is used as given by api(), so this posts to the chat host as the
        // technician; 201 means the stub stored it.
        assertEquals(201, api("https://connect.example/api/connect/v1/chat/$thread/messages", reply, tech).first)
        // The reply arrives through the app's chat poll, which runs because until() moves the
        // looper clock forward.
        until("the technician's reply") { text(R.id.chat_log).endsWith("Sam Tech: Let's look at it together.") }
        StubServer.portal(true)
        // While the portal is on, every request gets a 200 HTML page. Two rounds of 2 seconds of
        // looper time let the polls meet that page, and the sleeps let their threads run. Any
        // exception that escapes a worker thread fails the test in stopServices.
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); Thread.sleep(300) }
        StubServer.portal(false)
        click(R.id.sign_out)
        // Sign-out must stop the watcher; host() drops it from services once it is stopped.
        until("the watcher to stop") { InviteWatchService::class.java !in services }
        assertFalse(shown(R.id.chat_box))
        assertEquals(0, InviteWatchService.pendingId)
    }

    @Test
    fun acceptNeedsAWaitingUnusedInvite() {
        signIn("ana@example.com", "pass1234")
        click(R.id.accept)
        // With no invite waiting, accept is refused on the phone itself.
        assertEquals("No invite is waiting.", text(R.id.status))
        val id = invite("share").getInt("id")
        until("the invite box") { shown(R.id.invite_box) }
        // Accepted behind the app's back with the phone's own token, so the stub marks it accepted
        // and the app's accept then gets 410.
        api("invites/$id/accept", "{}", ConnectSession.token(activity))
        click(R.id.accept)
        statusReads("Invite expired.")
    }
}
