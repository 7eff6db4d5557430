package com.aldato.connect

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The technician desk for staff accounts: waiting codes, signed-in phones, invites, download
 * links and invoices.
 */
object AdminDesk {
    private var http: OkHttpClient? = null
    private var androidLink = ""
    private var windowsLink = ""

    fun remember(http: OkHttpClient) {
        this.http = http
    }

    fun bind(activity: MainActivity, http: OkHttpClient) {
        fun click(id: Int, action: () -> Unit) = activity.findViewById<Button>(id).setOnClickListener { action() }
        fun field(id: Int) = activity.findViewById<EditText>(id).text.toString().trim()
        click(R.id.desk_refresh) { load(activity, http) }
        click(R.id.desk_new_code) {
            call(activity, http, "desk/codes", "{}") { body ->
                status(activity, "Code ${JSONObject(body).optString("code")} is ready. Read it to the customer.")
                load(activity, http)
            }
        }
        for ((button, kind) in listOf(R.id.desk_invite to "share", R.id.desk_chat to "chat")) click(button) {
            val email = field(R.id.desk_email)
            if (email.isEmpty()) { status(activity, "Enter the customer's email first."); return@click }
            call(activity, http, "desk/invites", JSONObject().put("email", email).put("kind", kind).toString()) { body ->
                status(activity, "Invite sent to $email.")
                val thread = JSONObject(body).optString("thread_id")
                if (kind == "chat" && thread.isNotEmpty()) {
                    ChatRoom.open(activity, http, thread, "")
                    activity.findViewById<Button>(R.id.nav_share).performClick()
                }
            }
        }
        click(R.id.desk_text_android) {
            activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", androidLink))
        }
        click(R.id.desk_windows) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, windowsLink)
            activity.startActivity(Intent.createChooser(send, "Windows download link"))
        }
        click(R.id.desk_open_admin) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/admin")))
        }
        click(R.id.desk_invoice) {
            val email = field(R.id.invoice_email)
            val amount = field(R.id.invoice_amount)
            val description = field(R.id.invoice_desc)
            if (email.isEmpty() || amount.isEmpty() || description.isEmpty()) {
                status(activity, "Fill in the email, amount and description.")
                return@click
            }
            val invoice = JSONObject().put("email", email).put("amount", amount).put("description", description)
            call(activity, http, "desk/invoices", invoice.toString()) { status(activity, "Invoice sent to $email.") }
        }
    }

    fun apply(activity: MainActivity, admin: Boolean) {
        val shown = if (admin) View.VISIBLE else View.GONE
        activity.findViewById<View>(R.id.nav_desk).visibility = shown
        activity.findViewById<View>(R.id.desk_tools).visibility = shown
        if (admin) load(activity, http ?: return)
    }

    private fun load(activity: MainActivity, http: OkHttpClient) {
        call(activity, http, "desk", null) { body ->
            val desk = JSONObject(body)
            val waiting = desk.optJSONArray("waiting")
            val phones = desk.optJSONArray("phones")
            val links = desk.optJSONObject("links") ?: JSONObject()
            androidLink = links.optString("android")
            windowsLink = links.optString("windows")
            activity.findViewById<TextView>(R.id.desk_waiting).text =
                if (waiting == null || waiting.length() == 0) "Nobody is waiting." else "Waiting:\n" +
                    (0 until waiting.length()).joinToString("\n") { waiting.getJSONObject(it).let { w -> "${w.optString("code")}  ${w.optString("name")}" } }
            activity.findViewById<TextView>(R.id.desk_phones).text =
                if (phones == null || phones.length() == 0) "No phones signed in." else "Phones signed in:\n" +
                    (0 until phones.length()).joinToString("\n") { phones.getJSONObject(it).let { p -> "${p.optString("name")}  ${p.optString("email")}" } }
            activity.findViewById<TextView>(R.id.desk_links).text = "Android: $androidLink\nWindows: $windowsLink"
        }
    }

    private fun status(activity: MainActivity, text: String) {
        activity.findViewById<TextView>(R.id.desk_status).text = text
    }

    // Runs a GET (json null) or POST off the main thread with the session's bearer. done gets a 2xx
    // reply's body on the UI thread; otherwise the server's sentence goes to desk_status.
    private fun call(activity: MainActivity, http: OkHttpClient, path: String, json: String?, done: (String) -> Unit) {
        val token = ConnectSession.token(activity)
        if (token.isEmpty()) return
        val request = Request.Builder().url("${Dashboard.apiBase}/$path").header("Authorization", "Bearer $token")
        if (json != null) request.post(json.toRequestBody("application/json".toMediaType()))
        Thread {
            val reply = try {
                // A 2xx body that is not JSON counts as no reply.
                http.newCall(request.build()).execute().use { r -> r.isSuccessful to r.body?.string().orEmpty().also { if (r.isSuccessful) JSONObject(it) } }
            } catch (e: Exception) {
                false to "Could not reach the server."
            }
            activity.runOnUiThread {
                if (reply.first) done(reply.second) else status(activity, reply.second.ifEmpty { "The desk request failed." })
            }
        }.start()
    }
}
