/*
 * Tests screen sharing by code. The test joins with a fresh code, answers the microphone request
 * and the capture consent itself, then picks up the ShareService that host() started. It plays the
 * technician by opening its own WebSocket on the same share token, so whatever the app sends as
 * guest is relayed into fromGuest. Reflection on the service's private pc and iceQueue checks
 * three things: that candidates wait for the answer, that each sender gets its limits, and that a
 * reconnect brings an ICE restart. Further tests cover stopping a share and refusing one.
 */
package com.aldato.connect

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import stubs.StubServer

class ShareTest : StubTest() {
    /**
     * Filled on the OkHttp listener thread and drained on the test thread, hence a thread-safe
     * queue.
     */
    private val fromGuest = LinkedBlockingQueue<JSONObject>()

    private fun answerMic(granted: Boolean) {
        // Robolectric records the last permission request without showing anything; the test
        // answers it by calling onRequestPermissionsResult itself.
        val ask = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in ask.requestedPermissions)
        // The question stands in the list of screens started for a result; the answer removes it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Granted before the callback, so the app's own permission check agrees with the answer it
        // is given.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(result))
    }

    private fun answerConsent(resultCode: Int) {
        // nextStartedActivityForResult takes the consent intent off the list. receiveResult then
        // hands the code back to the activity with an empty data intent.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, resultCode, Intent())
    }

    // Signs in, joins with a fresh code and gives both answers, up to the running ShareService.
    private fun shareUntilService(): Service {
        signIn("ana@example.com", "pass1234")
        click(R.id.nav_share)
        type(R.id.code, StubServer.newCode())
        click(R.id.start)
        // The microphone is asked for first; the consent only follows a granted answer.
        until("the microphone question") { shadowOf(activity).lastRequestedPermission != null }
        answerMic(true)
        answerConsent(Activity.RESULT_OK)
        until("the share service") { ShareService::class.java in services }
        // get() returns the live service instance, whose shadow and private fields the tests read.
        return services.getValue(ShareService::class.java).get()
    }

    private fun technician(): WebSocket {
        // The token comes from the start intent that host() recorded. Joining as role tech on that
        // token makes the stub relay text between this socket and the app's.
        val token = serviceIntents.getValue(ShareService::class.java).getStringExtra(ShareService.EXTRA_TOKEN)
        return OkHttpClient().newWebSocket(
            Request.Builder().url("wss://support.example/it/share-ws/$token?role=tech").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { fromGuest.add(JSONObject(text)) }
            })
    }

    private fun nextOffer(): String {
        var offer: JSONObject? = null
        // Other messages, such as candidates, are skipped until an offer arrives. poll() gives
        // null on an empty queue, which just ends that round.
        until("an offer") { offer = fromGuest.poll(); offer?.optString("type") == "offer" }
        return offer!!.getString("sdp")
    }

    /**
     * Reads a private ShareService field by reflection, so renaming the field breaks these tests.
     */
    private fun field(service: Service, name: String): Any =
        ShareService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)

    @Test
    fun shareByCodeGoesLiveOverTheRelay() {
        val service = shareUntilService()
        // 42 is the foreground notification id, and its first action is Stop.
        assertEquals(42, shadowOf(service).lastForegroundNotificationId)
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("share", notice.channelId)
        assertEquals("Stop", notice.actions[0].title)
        var tech = technician()
        val offer = nextOffer()
        assertTrue(offer, offer.contains("m=video") && offer.contains("m=audio"))
        val pc = field(service, "pc") as PeerConnection
        val candidate = JSONObject().put("candidate", "candidate:1 1 udp 1 10.0.0.2 5000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)
        tech.send(JSONObject().put("type", "ice").put("candidate", candidate).toString())
        // Sent before any answer, the candidate must wait in iceQueue rather than reach the peer
        // connection.
        until("the queued candidate") { (field(service, "iceQueue") as List<*>).size == 1 }
        assertTrue(pc.remoteCandidates.isEmpty())
        // A minimal answer. Once it is set, the queued candidate is applied, so remoteCandidates
        // reaches 1 and the status turns live.
        tech.send(JSONObject().put("type", "answer").put("sdp", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n").toString())
        statusReads("Screen and microphone are live.")
        assertEquals(1, pc.remoteCandidates.size)
        // Keyed by track kind, so each sender's first encoding, where the caps are set, can be
        // checked.
        val caps = pc.senders.associate { it.track()!!.kind() to it.parameters.encodings[0] }
        assertEquals(280_000, caps.getValue("video").maxBitrateBps)
        assertEquals(6, caps.getValue("video").maxFramerate)
        assertEquals(20_000, caps.getValue("audio").maxBitrateBps)
        // The technician comes back: peer_ready after the answer asks for an ICE restart.
        tech.close(1000, "bye")
        // Cleared so the first offer cannot be read as the restart. When both sockets are open,
        // the stub sends peer_ready to the guest.
        fromGuest.clear()
        tech = technician()
        val restart = nextOffer()
        // An ICE restart brings new ICE credentials, so the ice-ufrag line must differ from the
        // first offer's.
        assertNotEquals(Regex("a=ice-ufrag:(\\S+)").find(offer)!!.value, Regex("a=ice-ufrag:(\\S+)").find(restart)!!.value)
        tech.close(1000, "bye")
        click(R.id.stop)
        assertEquals("Stopped.", text(R.id.status))
        // The status changes at once on the tap, but the service only ends once host() sees it
        // stopped.
        until("the service to end") { ShareService::class.java !in services }
    }

    @Test
    fun theNotificationsStopEndsTheShare() {
        val service = shareUntilService()
        statusReads("Connected. Sending your screen…")
        val said = mutableListOf<String>()
        val screen = ShareService.listener
        // The status callback is wrapped to record every sentence while still passing each one on
        // to the screen. The first sentence after the notification's Stop must be Stopped.
        ShareService.listener = { said += it; screen?.invoke(it) }
        // Fires the Stop action's PendingIntent as a tap on the notification would.
        shadowOf(service).lastForegroundNotification.actions[0].actionIntent.send()
        until("the service to end") { ShareService::class.java !in services }
        assertEquals("Stopped.", said.first())
    }

    @Test
    fun stopWhileTheSessionStartsLeavesNothingSending() {
        shareUntilService()
        val started = serviceIntents.getValue(ShareService::class.java)
        click(R.id.stop)
        until("the service to end") { ShareService::class.java !in services }
        // Gives the stopped service's background work a second to finish, since nothing on screen
        // shows it.
        settle()
        // technician() reads the token from serviceIntents, so the stored start intent is put back
        // for the technician to join the stopped share's token.
        serviceIntents[ShareService::class.java] = started
        technician()
        settle()
        // The technician's arrival makes the stub send peer_ready to any guest socket still open.
        // No offer may follow, so nothing from the stopped share is still sending.
        assertTrue(fromGuest.none { it.optString("type") == "offer" })
    }

    @Test
    fun shareRefusesBadCodesAndUnansweredQuestions() {
        signIn("ana@example.com", "pass1234")
        type(R.id.code, "ABC")
        click(R.id.start)
        // Fewer than four letters is refused on the phone, so the message is there without
        // waiting.
        assertEquals("Enter the 4-letter code from your technician.", text(R.id.status))
        type(R.id.code, "QQQQ")
        click(R.id.start)
        // QQQQ is well formed but not an active code, so the join gets 404 and the app shows its
        // own sentence for it.
        statusReads("That code is not active. Ask for a new one.")
        StubServer.portal(true)
        click(R.id.start)
        // The portal answers 200 with an HTML page, and the app must give the same refusal rather
        // than treat the page as a join.
        statusReads("That code is not active. Ask for a new one.")
        StubServer.portal(false)
        type(R.id.code, StubServer.newCode())
        click(R.id.start)
        until("the microphone question") { shadowOf(activity).lastRequestedPermission != null }
        answerMic(false)
        assertEquals("Microphone permission is required.", text(R.id.status))
        // Granted behind the app's back, so the next start skips the question and goes to the
        // consent.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(R.id.start)
        until("the consent screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        answerConsent(Activity.RESULT_CANCELED)
        assertEquals("Screen share was cancelled.", text(R.id.status))
    }
}
