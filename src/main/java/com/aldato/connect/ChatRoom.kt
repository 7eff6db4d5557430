/*
 * Shows one chat thread in the activity's chat box and refreshes its log by fetching the whole
 * message list on a two-second main-thread timer. Calling open sets the thread id that send, pull
 * and the timer all read. Calling close empties it, which stops the timer at its next tick and
 * makes pending fetches drop their results. Network calls run on new background threads, and the
 * log is updated through runOnUiThread.
 */
package com.aldato.connect

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Chat room for a Connect thread: sends messages and polls for new ones
 * every two seconds while a thread is open.
 */
object ChatRoom {
    private val handler = Handler(Looper.getMainLooper())
    private var threadId: String = ""
    /**
     * True while a polling runnable is scheduled, so a second open reuses the running loop. It is
     * reset only when a tick finds no thread open.
     */
    private var ticking = false

    /** Open a thread and start polling for messages. */
    fun open(activity: MainActivity, http: OkHttpClient, threadId: String, seed: String) {
        this.threadId = threadId
        activity.findViewById<View>(R.id.chat_box).visibility = View.VISIBLE
        if (seed.isNotEmpty()) activity.findViewById<TextView>(R.id.chat_log).text = seed
        activity.findViewById<Button>(R.id.chat_send).setOnClickListener { send(activity, http) }
        if (!ticking) {
            ticking = true
            handler.post(object : Runnable {
                override fun run() {
                    val t = ChatRoom.threadId
                    if (t.isEmpty()) { ticking = false; return }
                    // Each fetch gets the id current at this tick, so a reply for a thread that
                    // was left can be recognised as stale. Fetches are not awaited, so several can
                    // be in flight at once.
                    Thread { pull(activity, http, t) }.start()
                    handler.postDelayed(this, 2000)
                }
            })
        }
    }

    fun close(activity: MainActivity) {
        threadId = ""
        activity.findViewById<View>(R.id.chat_box).visibility = View.GONE
    }

    private fun send(activity: MainActivity, http: OkHttpClient) {
        val t = threadId
        val input = activity.findViewById<EditText>(R.id.chat_input)
        val text = input.text.toString().trim()
        val token = ConnectSession.token(activity)
        // Nothing is sent when no thread is open, the trimmed input is blank or there is no token;
        // in that case the input keeps its text.
        if (t.isEmpty() || text.isEmpty() || token.isEmpty()) return
        input.setText("")
        Thread {
            try {
                http.newCall(
                    Request.Builder()
                        .url("https://connect.example/api/connect/v1/chat/$t/messages")
                        .header("Authorization", "Bearer $token")
                        .post(JSONObject().put("text", text).toString()
                            .toRequestBody("application/json".toMediaType()))
                        .build(),
                ).execute().close()
            } catch (e: Exception) {
                // The unsent text goes back into an empty input so it can be sent again.
                activity.runOnUiThread { if (input.text.isEmpty()) input.setText(text) }
            }
            // Refreshes right after sending, even when the send failed, so the log updates without
            // waiting for the next tick.
            pull(activity, http, t)
        }.start()
    }

    private fun pull(activity: MainActivity, http: OkHttpClient, t: String) {
        val token = ConnectSession.token(activity)
        // Stops here if the session has ended or a different thread was opened after t was taken.
        if (token.isEmpty() || t != threadId) return
        val res = try {
            http.newCall(
                Request.Builder()
                    .url("https://connect.example/api/connect/v1/chat/$t/messages")
                    .header("Authorization", "Bearer $token")
                    .build(),
            ).execute()
        } catch (e: Exception) { return }
        val body = try {
            // Closing the response through use happens on every path; a non-success status leaves
            // the log as it is.
            res.use { if (!it.isSuccessful) return; it.body?.string().orEmpty() }
        } catch (e: Exception) { return }
        // A body that is not JSON or has no messages array leaves the log unchanged.
        val msgs = try { JSONObject(body).optJSONArray("messages") } catch (e: Exception) { null } ?: return
        // Each message becomes "sender_name: body", with a blank line between messages; two
        // messages give "A: hi\n\nB: yo".
        val rendered = (0 until msgs.length()).joinToString("\n\n") { i ->
            val m = msgs.getJSONObject(i)
            "${m.optString("sender_name")}: ${m.optString("body")}"
        }
        activity.runOnUiThread {
            // Checked again on the UI thread, since the open thread may have changed while the
            // request ran.
            if (t != threadId) return@runOnUiThread
            activity.findViewById<TextView>(R.id.chat_log).text =
                if (rendered.isEmpty()) "No messages yet." else rendered
            // The scroll is posted so it runs after the new text is laid out and reaches the last
            // message.
            activity.findViewById<ScrollView>(R.id.chat_scroll)
                .post { activity.findViewById<ScrollView>(R.id.chat_scroll).fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }
}
