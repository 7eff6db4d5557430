/*
 * Drives the phone side of a support screen. The user signs in with email and password or through
 * Google in the browser, waits for invites that InviteWatchService watches for, then joins a chat
 * or shares the screen. Network calls run on plain background threads through one shared OkHttp
 * client, and the results come back through runOnUiThread before any view is touched. Screen
 * sharing always goes through requestCapture, which asks for the microphone, then notifications,
 * then screen-capture consent. The consent result starts ShareService with the host and token that
 * a code lookup or an accepted invite left in fields. Sign-in state lives in ConnectSession, and
 * showAccount switches between the gate and the app shell from it.
 */
package com.aldato.connect

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    private lateinit var codeBox: EditText
    private lateinit var status: TextView
    private lateinit var emailBox: EditText
    private lateinit var passwordBox: EditText
    private lateinit var nameBox: EditText
    /**
     * True after Create account is tapped. It picks the register endpoint over login and makes the
     * name required, and it is reset after a successful sign-in or when the signed-out gate is
     * shown.
     */
    private var creating = false
    /**
     * Host and token of the current share session. beginCode or acceptInvite sets them before
     * requestCapture, and the capture callback reads them. A recreated activity starts again with
     * an empty token.
     */
    private var host = "service.example"
    private var token = ""
    /**
     * Stops showInvite from sending a second automatic chat accept while one is in flight. It is
     * cleared when the response arrives, whatever the outcome.
     */
    private var joiningChat = false

    /**
     * One client with 20-second connect and read limits, also handed to Dashboard and AppUpdate.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json".toMediaType()

    /**
     * Goes on to screen capture whether or not notifications were granted.
     */
    private val notifyPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { startAfterPermissions() }
    /**
     * Starts invite watching whatever the user answered.
     */
    private val signedInNotify = registerForActivityResult(ActivityResultContracts.RequestPermission()) { startWatching() }
    /**
     * A denied microphone ends the chain here. If it is granted, the notification step follows on
     * API 33 and up, then capture.
     */
    private val micPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) {
            setStatus("Microphone permission is required.")
            return@registerForActivityResult
        }
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notifyPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            startAfterPermissions()
        }
    }

    /**
     * Receives the screen-capture consent. The result code and data intent are passed to
     * ShareService unchanged. An empty token means no join happened in this instance of the
     * activity, so the user is asked to join again.
     */
    private val capture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            setStatus("Screen share was cancelled.")
            return@registerForActivityResult
        }
        if (token.isEmpty()) {
            setStatus("Join again.")
            return@registerForActivityResult
        }
        ShareService.start(this, host, token, result.resultCode, data)
        setStatus("Starting… leave the notification up until you are done.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the first inflation already uses the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        codeBox = findViewById(R.id.code)
        status = findViewById(R.id.status)
        emailBox = findViewById(R.id.email)
        passwordBox = findViewById(R.id.password)
        nameBox = findViewById(R.id.name)
        // Uppercases input and caps it at four characters; beginCode still strips anything that is
        // not a letter.
        codeBox.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(4))

        findViewById<Button>(R.id.start).setOnClickListener { beginCode() }
        findViewById<Button>(R.id.stop).setOnClickListener { ShareService.stop(this); setStatus("Stopped.") }
        findViewById<Button>(R.id.sign_in).setOnClickListener { creating = false; signIn() }
        findViewById<Button>(R.id.google_sign_in).setOnClickListener { continueWithGoogle() }
        findViewById<Button>(R.id.create_account).setOnClickListener { creating = true; nameBox.visibility = View.VISIBLE; signIn() }
        findViewById<Button>(R.id.sign_out).setOnClickListener { signOut() }
        findViewById<Button>(R.id.accept).setOnClickListener { acceptInvite() }
        // ShareService reports status strings that may arrive off the main thread, so each one is
        // posted to the UI thread.
        ShareService.listener = { s -> runOnUiThread { setStatus(s) } }
        Dashboard.bind(this, http)
        showAccount()
        // A recreated screen or a launch from recents carries a return that was already handled.
        if (savedInstanceState == null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) handleReturn(intent)
        // Also runs on every resume.
        AppUpdate.check(this, http)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest link, so later reads do not see the old one.
        setIntent(intent)
        handleReturn(intent)
    }

    // Handles the Google sign-in callback and the return from a checkout page.
    private fun handleReturn(intent: Intent?) {
        // Only two shapes of link are handled: the custom-scheme auth callback and paths starting
        // with /app/return. Any other data URI is ignored.
        val data = intent?.data ?: return
        if (data.scheme == "honestyconnect" && data.host == "auth") {
            // Only a Google sign-in that this app started is finished, and only once.
            val prefs = getSharedPreferences(ConnectSession.PREFS, MODE_PRIVATE)
            if (!prefs.getBoolean("google_started", false)) return
            // The flag is removed before the exchange, so repeating the same link does nothing
            // even if the exchange then fails.
            prefs.edit().remove("google_started").apply()
            finishGoogle(data.getQueryParameter("code").orEmpty())
            return
        }
        if (!data.path.orEmpty().startsWith("/app/return")) return
        // An empty session_id is still passed on as is.
        Dashboard.confirmReturn(this, http, data.getQueryParameter("session_id").orEmpty())
        setStatus("Checking the Stripe checkout…")
    }

    private fun continueWithGoogle() {
        setStatus("Opening Google. Come back to this app when it says signed in.")
        // Set before the browser opens. handleReturn accepts the auth callback only while this
        // flag is present.
        getSharedPreferences(ConnectSession.PREFS, MODE_PRIVATE).edit().putBoolean("google_started", true).apply()
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/account/login/google?client=connect")))
    }

    private fun finishGoogle(code: String) {
        if (code.isEmpty()) {
            setStatus("Google sign-in did not finish. Try again.")
            return
        }
        setStatus("Finishing Google sign-in…")
        // The code exchange runs off the main thread. postJson yields the status code and body, or
        // null if the request threw.
        Thread {
            val result = postJson(
                "https://service.example/api/connect/v1/auth/google/exchange",
                JSONObject().put("code", code).toString(),
                null
            )
            runOnUiThread {
                if (result == null || result.first !in 200..299) {
                    setStatus(result?.second?.ifEmpty { "Google sign-in expired. Try again." } ?: "Could not reach Northwind Labs.")
                    return@runOnUiThread
                }
                // A body that does not parse becomes an empty object, which ends at the "did not
                // finish" message.
                val body = try { JSONObject(result.second) } catch (e: Exception) { JSONObject() }
                val access = body.optString("access_token")
                if (access.isEmpty()) {
                    setStatus("Google sign-in did not finish. Try again.")
                    return@runOnUiThread
                }
                // Saving first matters, because showAccount decides signed-in from the stored
                // token.
                ConnectSession.save(this, access, body.optString("email"))
                showAccount()
                Dashboard.openHome(this)
                Dashboard.refresh(this, http)
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // Re-registered on every resume. The direct showInvite call covers invites that arrived
        // while the screen was paused.
        InviteWatchService.listener = { runOnUiThread { showInvite() } }
        showInvite()
        if (ConnectSession.token(this).isNotEmpty()) startWatching()
        AppUpdate.check(this, http)
        AppUpdate.resumeInstall(this)
    }

    override fun onDestroy() {
        // Clears the static listeners so the services stop calling into this activity. The watcher
        // is stopped only when the activity is finishing, not on a configuration change.
        if (ShareService.listener != null) ShareService.listener = null
        if (InviteWatchService.listener != null) InviteWatchService.listener = null
        if (isFinishing) InviteWatchService.stop(this)
        super.onDestroy()
    }

    private fun showAccount() {
        // Signed in means the stored token is non-empty.
        val signedIn = ConnectSession.token(this).isNotEmpty()
        val signedInPanel = findViewById<LinearLayout>(R.id.signed_in)
        val gate = findViewById<View>(R.id.panel_gate)
        val shell = findViewById<View>(R.id.app_shell)
        if (!signedIn) {
            signedInPanel.visibility = View.GONE
            gate.visibility = View.VISIBLE
            shell.visibility = View.GONE
            nameBox.visibility = View.VISIBLE
            creating = false
            return
        }
        signedInPanel.visibility = View.VISIBLE
        gate.visibility = View.GONE
        shell.visibility = View.VISIBLE
        findViewById<TextView>(R.id.signed_email).text = "Signed in as ${ConnectSession.email(this)}"
        setStatus("Signed in. Your technician can invite this phone.")
        // On API 33 and up, notification permission is asked first; its callback starts watching
        // either way.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            signedInNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            startWatching()
        }
    }

    private fun startWatching() {
        val token = ConnectSession.token(this)
        if (token.isNotEmpty()) InviteWatchService.start(this, token)
    }

    private fun signIn() {
        val email = emailBox.text.toString().trim()
        val password = passwordBox.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            setStatus("Enter email and password.")
            return
        }
        // A name is required only when creating an account.
        if (creating && nameBox.text.toString().trim().isEmpty()) {
            nameBox.visibility = View.VISIBLE
            setStatus("Add your name, then tap Create account.")
            return
        }
        setStatus(if (creating) "Creating account…" else "Signing in…")
        val path = if (creating) "register" else "login"
        // The name is sent for login too, possibly empty.
        val body = JSONObject().put("email", email).put("password", password)
            .put("name", nameBox.text.toString().trim()).toString()
        Thread {
            val result = postJson("https://service.example/api/connect/v1/auth/$path", body, null)
            runOnUiThread {
                if (result == null) { setStatus("Could not reach Northwind Labs."); return@runOnUiThread }
                if (result.first !in 200..299) {
                    setStatus(result.second.ifEmpty { "Sign in failed." })
                    return@runOnUiThread
                }
                val json = try { JSONObject(result.second) } catch (e: Exception) { JSONObject() }
                val access = json.optString("access_token")
                if (access.isEmpty()) { setStatus("Sign in did not finish. Try again."); return@runOnUiThread }
                // Falls back to the typed email when the response has none.
                ConnectSession.save(this, access, json.optString("email", email))
                creating = false
                showAccount()
                Dashboard.openHome(this)
                Dashboard.refresh(this, http)
            }
        }.start()
    }

    private fun signOut() {
        // Stops the watcher and clears the session and any pending invite before showAccount runs,
        // so it sees an empty token and shows the gate.
        InviteWatchService.stop(this)
        ConnectSession.clear(this)
        InviteWatchService.pendingId = 0
        InviteWatchService.pendingKind = ""
        ChatRoom.close(this)
        showAccount()
        setStatus("Signed out.")
    }

    // Chat invites are joined automatically; share invites wait for the user to accept.
    private fun showInvite() {
        val layout = findViewById<LinearLayout>(R.id.invite_box)
        // A pendingId above zero means an invite is waiting. Kind "chat" is a chat; any other kind
        // is treated as a share.
        val has = InviteWatchService.pendingId > 0
        val chat = InviteWatchService.pendingKind == "chat"
        layout.visibility = if (has) View.VISIBLE else View.GONE
        if (!has) return
        findViewById<TextView>(R.id.invite_title).text =
            if (chat) "Your technician invited you into a chat." else "Your technician wants to see this phone."
        findViewById<Button>(R.id.accept).text = if (chat) "Join chat" else "Accept and share"
        // Chat invites join without a tap. joiningChat prevents repeats while the request is out.
        if (chat && !joiningChat) acceptInvite()
    }

    private fun acceptInvite() {
        val id = InviteWatchService.pendingId
        val auth = ConnectSession.token(this)
        // An id of 0 or an empty token means there is nothing to accept.
        if (id == 0 || auth.isEmpty()) { setStatus("No invite is waiting."); return }
        val chat = InviteWatchService.pendingKind == "chat"
        if (chat) joiningChat = true
        setStatus(if (chat) "Joining chat…" else "Accepting invite…")
        Thread {
            val result = postJson("https://service.example/api/connect/v1/invites/$id/accept", if (chat) "{\"kind\":\"chat\"}" else "{}", auth)
            runOnUiThread {
                joiningChat = false
                if (result == null || result.first !in 200..299) {
                    setStatus(result?.second?.ifEmpty { "Invite expired." } ?: "Could not accept.")
                    return@runOnUiThread
                }
                val json = try { JSONObject(result.second) } catch (e: Exception) { JSONObject() }
                // Pending state is cleared only on success, so a failed accept leaves the invite
                // box up for another try.
                InviteWatchService.pendingId = 0
                InviteWatchService.pendingKind = ""
                getSystemService(NotificationManager::class.java).cancel(43)
                showInvite()
                // The response's kind decides the path. For example, messages from sender_name
                // "Tech" with body "Hi" and from "You" with body "Ok" build the text "Tech:
                // Hi\n\nYou: Ok".
                if (json.optString("kind") == "chat") {
                    val threadId = json.optString("thread_id")
                    val messages = json.optJSONArray("messages")
                    val text = if (messages == null) "" else (0 until messages.length()).joinToString("\n\n") { i ->
                        val m = messages.getJSONObject(i)
                        "${m.optString("sender_name")}: ${m.optString("body")}"
                    }
                    ChatRoom.open(this, http, threadId, text)
                    // Simulates a tap on the nav_share button so that button's own click handler
                    // runs.
                    findViewById<Button>(R.id.nav_share).performClick()
                    setStatus("You're in the chat. Messages stay on this screen.")
                    return@runOnUiThread
                }
                // For a share, the token and host go into the fields the capture callback reads. A
                // missing host falls back to the default host.
                token = json.optString("token")
                host = json.optString("host").ifEmpty { "service.example" }
                if (token.isEmpty()) { setStatus("Invite did not include a session."); return@runOnUiThread }
                requestCapture()
            }
        }.start()
    }

    private fun beginCode() {
        // Trims, uppercases and keeps only letters. For example, "ab1c" becomes "ABC", which has
        // length 3 and is rejected.
        val code = codeBox.text.toString().trim().uppercase().filter { it.isLetter() }
        if (code.length != 4) {
            setStatus("Enter the 4-letter code from your technician.")
            return
        }
        setStatus("Checking $code…")
        Thread {
            // lookup blocks, so it runs on this worker thread.
            val joined = lookup(code)
            runOnUiThread {
                if (joined == null) {
                    setStatus("That code is not active. Ask for a new one.")
                    return@runOnUiThread
                }
                host = joined.first
                token = joined.second
                requestCapture()
            }
        }.start()
    }

    /**
     * Sends a GET to the code's join URL and returns host paired with token. It returns null on a
     * network error, a non-2xx status, a body that is not JSON, or a missing token.
     */
    private fun lookup(code: String): Pair<String, String>? {
        val response = try {
            http.newCall(Request.Builder().url("https://service.example/it/share/join/$code").build()).execute()
        } catch (e: Exception) {
            return null
        }
        // use closes the response on every path, including the early returns.
        return response.use {
            if (!it.isSuccessful) return null
            // A dropped read or a body that is not JSON counts as an inactive code.
            val json = try { JSONObject(it.body?.string().orEmpty()) } catch (e: Exception) { return null }
            val token = json.optString("token")
            if (token.isEmpty()) null else json.optString("host").ifEmpty { "service.example" } to token
        }
    }

    /**
     * Returns the status and body for any HTTP status, and null only when the call throws. The
     * Authorization header is added only for a non-empty bearer.
     */
    private fun postJson(url: String, body: String, bearer: String?): Pair<Int, String>? {
        val request = Request.Builder().url(url).post(body.toRequestBody(jsonType))
        if (!bearer.isNullOrEmpty()) request.header("Authorization", "Bearer $bearer")
        return try {
            http.newCall(request.build()).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The order is always microphone, then notifications (API 33 and up), then capture consent.
     * Each permission callback resumes the chain at the next step.
     */
    private fun requestCapture() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micPerm.launch(Manifest.permission.RECORD_AUDIO)
        } else if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notifyPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            startAfterPermissions()
        }
    }

    private fun startAfterPermissions() {
        val projection = getSystemService(MediaProjectionManager::class.java)
        // Shows the system consent screen; its result arrives in the capture callback.
        capture.launch(projection.createScreenCaptureIntent())
    }

    private fun setStatus(text: String) {
        status.text = text
        // Writes to the gate status view too, so the message is visible whether the gate or the
        // shell is showing.
        findViewById<TextView>(R.id.gate_status).text = text
    }
}
