/*
 * Drives a tabbed dashboard screen: bind wires the navigation buttons, the alerts switch and the
 * add-card button, then shows Home and calls refresh. refresh fires four independent authorized
 * GETs whose replies fill the home summary, credit packages, calendar and alerts lists. Every
 * request goes through get or post, which do nothing without a session token, run on a fresh
 * thread and hand a validated body back on the UI thread. Checkout links open in an external
 * viewer, and confirmReturn later asks the server to confirm the payment and reloads the data.
 */
package com.aldato.connect

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.time.ZoneId
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Dashboard panels with their bottom navigation, and the API-fed home,
// credits, calendar and alerts lists. Admin tools show only when the API
// reports admin.
object Dashboard {

    const val apiBase = "https://service.example/api/connect/v1"

    fun bind(activity: MainActivity, http: OkHttpClient) {
        // Each pair links a panel to its nav button; show walks this same list, so a panel left
        // out here is never hidden or highlighted.
        val panels = listOf(
            R.id.panel_home to R.id.nav_home,
            R.id.panel_desk to R.id.nav_desk,
            R.id.panel_credits to R.id.nav_credits,
            R.id.panel_calendar to R.id.nav_calendar,
            R.id.panel_alerts to R.id.nav_alerts,
            R.id.panel_share to R.id.nav_share
        )
        panels.forEach { (panel, nav) ->
            activity.findViewById<Button>(nav).setOnClickListener { show(panels, activity, panel) }
        }

        // Alerts switch stores its state in the session prefs, mirrored to the
        // front_screen flag.
        val alerts = activity.findViewById<Switch>(R.id.alerts_switch)
        // The saved switch state defaults to on, and front_screen is rewritten from it on every
        // bind, so the two keys agree even before the user touches the switch.
        val prefs = activity.getSharedPreferences("connect-session", Context.MODE_PRIVATE)
        alerts.isChecked = prefs.getBoolean("alerts_enabled", true)
        prefs.edit().putBoolean("front_screen", alerts.isChecked).apply()
        alerts.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("alerts_enabled", checked).putBoolean("front_screen", checked).apply()
        }

        // Add card opens the checkout page returned by the server.
        activity.findViewById<Button>(R.id.add_card).setOnClickListener {
            post(activity, http, "$apiBase/billing/card", "{}") { body ->
                openCheckout(activity, JSONObject(body).optString("checkout_url"))
            }
        }

        // remember is called before bind here; keep that order when editing.
        AdminDesk.remember(http)
        AdminDesk.bind(activity, http)

        // Home is shown before any data arrives, so its text views keep their layout defaults
        // until the dashboard reply lands.
        show(panels, activity, R.id.panel_home)
        refresh(activity, http)
    }

    /**
     * Passes over every pair: only the chosen panel stays visible and only its button gets the
     * active colour and bold text; all others are hidden and reset.
     */
    private fun show(panels: List<Pair<Int, Int>>, activity: MainActivity, panel: Int) {
        panels.forEach { (p, nav) ->
            activity.findViewById<View>(p).visibility = if (p == panel) View.VISIBLE else View.GONE
            activity.findViewById<Button>(nav).apply {
                setTextColor(Color.parseColor(if (p == panel) "#1F8A4C" else "#64748B"))
                setTypeface(null, if (p == panel) Typeface.BOLD else Typeface.NORMAL)
            }
        }
    }

    // Shows the Home panel, hides the others and resets the tab colours.
    fun openHome(activity: MainActivity) {
        // Sets visibility and colours directly instead of going through show, and changes no
        // typeface.
        activity.findViewById<View>(R.id.panel_home).visibility = View.VISIBLE
        listOf(R.id.panel_desk, R.id.panel_credits, R.id.panel_calendar,
            R.id.panel_alerts, R.id.panel_share).forEach {
            activity.findViewById<View>(it).visibility = View.GONE
        }
        listOf(R.id.nav_desk, R.id.nav_credits, R.id.nav_calendar,
            R.id.nav_alerts, R.id.nav_share).forEach {
            activity.findViewById<Button>(it).setTextColor(Color.parseColor("#64748B"))
        }
        activity.findViewById<Button>(R.id.nav_home).setTextColor(Color.parseColor("#1F8A4C"))
    }

    // Fills in the home overview, credit packages, calendar and alerts.
    // A failed request is ignored silently.
    fun refresh(activity: MainActivity, http: OkHttpClient) {
        // get also returns early without a token; this check skips the whole batch at once.
        if (ConnectSession.token(activity).isEmpty()) return // nothing to authorize
        get(activity, http, "$apiBase/dashboard") { body ->
            val o = JSONObject(body)
            // Falls back to the email when the name is missing or empty; optString gives "" for
            // absent keys, so neither lookup throws.
            activity.findViewById<TextView>(R.id.home_hello).text =
                "Hello, " + o.optString("name").ifEmpty { o.optString("email") }
            // optInt yields 0 for a missing field, so the balance shows "0 credits" instead of
            // failing.
            val credits = o.optInt("credits")
            val minutes = o.optInt("minutes")
            activity.findViewById<TextView>(R.id.home_credits).text = "$credits credits"
            activity.findViewById<TextView>(R.id.credit_balance).text =
                "You have ${credits} credits.\nAbout ${minutes} minutes of help."
            AdminDesk.apply(activity, o.optBoolean("admin"))
            // Only the first upcoming item is shown; a missing or empty array leaves first null
            // and selects the placeholder text.
            val first = o.optJSONArray("upcoming")?.optJSONObject(0)
            activity.findViewById<TextView>(R.id.home_next).text =
                if (first == null) {
                    "No workshops or appointments on the calendar yet."
                } else {
                    "Next: ${first.optString("title")}\n${prettyTime(first.optString("start"))}"
                }
        }

        get(activity, http, "$apiBase/credits") { body ->
            val packages = JSONObject(body).optJSONArray("packages") ?: JSONArray()
            val list = activity.findViewById<LinearLayout>(R.id.package_list)
            // Clearing before adding keeps repeated refreshes from stacking duplicate buttons.
            list.removeAllViews()
            for (i in 0 until packages.length()) {
                val pack = packages.getJSONObject(i)
                // Each button captures its own pack, so a click orders that package's slug even
                // after the list is rebuilt.
                val button = Button(activity).apply {
                    text = "Buy ${pack.optString("name")}  ·  ${pack.optString("price_label")}  ·  ${pack.optString("minutes_label")}"
                    setOnClickListener {
                        val order = JSONObject().put("package", pack.optString("slug")).toString()
                        post(activity, http, "$apiBase/credits/checkout", order) { checkoutBody ->
                            openCheckout(activity, JSONObject(checkoutBody).optString("checkout_url"))
                        }
                    }
                }
                list.addView(button)
            }
        }

        get(activity, http, "$apiBase/calendar") { body ->
            val events = JSONObject(body).optJSONArray("events") ?: JSONArray()
            // Events are handed to AlertPlanner before the list is drawn, including when the array
            // is empty.
            AlertPlanner.saveEvents(activity, events)
            val list = activity.findViewById<LinearLayout>(R.id.calendar_list)
            list.removeAllViews()
            if (events.length() == 0) {
                list.addView(TextView(activity).apply { text = "Nothing scheduled." })
            }
            for (i in 0 until events.length()) {
                val e = events.getJSONObject(i)
                list.addView(TextView(activity).apply {
                    // Turns the raw kind into a label, for example "group_class" becomes "Group
                    // class".
                    val kind = e.optString("kind").replace('_', ' ')
                        .replaceFirstChar { it.uppercase() }
                    text = "${prettyTime(e.optString("start"))}\n" +
                        "${e.optString("title")}\n" +
                        kind
                    textSize = 16f
                    // Passing the current typeface keeps its family and only sets the style to
                    // normal.
                    setTypeface(typeface, Typeface.NORMAL)
                    setPadding(0, 20, 0, 20)
                })
            }
        }

        get(activity, http, "$apiBase/notifications") { body ->
            val notes = JSONObject(body).optJSONArray("notifications") ?: JSONArray()
            val list = activity.findViewById<LinearLayout>(R.id.note_list)
            list.removeAllViews()
            if (notes.length() == 0) {
                list.addView(TextView(activity).apply { text = "No alerts right now." })
            }
            for (i in 0 until notes.length()) {
                val n = notes.getJSONObject(i)
                list.addView(TextView(activity).apply {
                    text = "${n.optString("title")}\n${n.optString("body")}"
                    textSize = 16f
                    setPadding(0, 16, 0, 16)
                })
            }
        }
    }

    // After the checkout return, asks the server to confirm the session id and
    // reloads the balance. No-op without a session id or token.
    fun confirmReturn(activity: MainActivity, http: OkHttpClient, sessionId: String) {
        // Nothing is sent without a session id or a token; refresh runs only when the confirm call
        // returns a JSON object.
        if (sessionId.isEmpty() || ConnectSession.token(activity).isEmpty()) return
        val order = JSONObject().put("session_id", sessionId).toString()
        post(activity, http, "$apiBase/billing/confirm", order) { refresh(activity, http) }
    }

    private fun openCheckout(activity: MainActivity, url: String) {
        // An empty checkout_url, which optString returns when the key is absent, opens nothing.
        if (url.isEmpty()) return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun get(activity: MainActivity, http: OkHttpClient, url: String, done: (String) -> Unit) {
        // The token is read on the calling thread and baked into the request before the worker
        // starts.
        val token = ConnectSession.token(activity)
        if (token.isEmpty()) return
        // Each request gets its own thread, so the four refresh calls can finish in any order;
        // each callback touches only its own views.
        Thread {
            val body = call(
                http,
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .build()
            ) ?: return@Thread
            // Views may only be changed on the UI thread, so done is posted there; a null body
            // skips it and the failure stays silent.
            activity.runOnUiThread { done(body) }
        }.start()
    }

    // Posts JSON with the session bearer; done runs on the UI thread with the reply body.
    private fun post(activity: MainActivity, http: OkHttpClient, url: String, json: String, done: (String) -> Unit) {
        val token = ConnectSession.token(activity)
        if (token.isEmpty()) return
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        Thread {
            // Same silent-failure rule as get: done runs only for a successful reply whose body
            // parses as a JSON object.
            val body = call(http, request) ?: return@Thread
            activity.runOnUiThread { done(body) }
        }.start()
    }

    // Returns the body of a successful reply; any failure, non-2xx reply or body that is not a JSON
    // object yields null.
    private fun call(http: OkHttpClient, request: Request): String? =
        try {
            // use closes the response on every path; parsing the body with JSONObject throws for
            // an array or plain text, and the catch below turns that into null.
            http.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string()?.also { JSONObject(it) } else null
            }
        } catch (_: Exception) {
            null
        }

    // Calendar timestamps arrive as ISO-8601 with an offset/zone
    // ("2026-07-02T14:00:00Z"). Render them in the device zone, in readable
    // words, falling back to the raw text.
    fun prettyTime(iso: String): String {
        val s = iso.trim()
        if (s.isEmpty()) return "Time not set"
        val zone = ZoneId.systemDefault()
        // Locale.US fixes English day and month names whatever the device language.
        val out = java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d · h:mm a", java.util.Locale.US)
        return try {
            // An offset time is shifted into the device zone: "2026-07-02T14:00:00+02:00" on a UTC
            // device gives "Thu, Jul 2 · 12:00 PM".
            java.time.OffsetDateTime.parse(s).atZoneSameInstant(zone).format(out)
        } catch (e: Exception) {
            try {
                // A zone-less instant ("2026-07-02T14:00:00") is treated as device-local.
                java.time.LocalDateTime.parse(s.take(19)).atZone(zone).format(out)
            } catch (e2: Exception) {
                // When both parses fail, the T becomes a space and the text is cut to 16
                // characters, enough for date, hours and minutes.
                s.replace('T', ' ').take(16)
            }
        }
    }
}
