/*
 * Base class for the app tests. Before each test it starts the stub server, which starts once per
 * JVM, resets its state and clears the watcher's static fields. Robolectric only records
 * startService and stopService, so host() creates, starts and destroys the services. until() calls
 * host() on every round while it moves the main looper forward. Crashes on any thread are
 * collected and fail the test afterwards. Helpers read and drive views by id and call the stub API
 * as another device would.
 */
package com.aldato.connect

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.StubServer

/**
 * Runs MainActivity against the stub server. The test plays the host: it runs the services the
 * app starts and ends those that stop.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * One controller per service class, reused when the app starts that class again.
     */
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    /**
     * The last start intent of each class; it stays after the service ends.
     */
    val serviceIntents = mutableMapOf<Class<*>, Intent>()
    // An exception that escapes a worker thread would end the app on a phone.
    private val crashes = java.util.Collections.synchronizedList(mutableListOf<Throwable>())

    @Before
    fun startStub() {
        StubServer.start()
        StubServer.reset()
        // These static fields can outlive a test, so they are cleared before each one.
        InviteWatchService.pendingId = 0
        InviteWatchService.pendingKind = ""
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Records a crash on any thread instead of losing it; stopServices fails the test on any
        // entry.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    }

    @After
    fun stopServices() {
        // Services are destroyed before the crash check, so errors they raise while stopping still
        // count.
        services.values.forEach { it.destroy() }
        // Guarded because some tests never launch the activity, and reading activity would then
        // throw.
        if (::controller.isInitialized) ChatRoom.close(activity)
        idle()
        // Comparing with an empty list puts any crashes into the failure message.
        assertEquals(listOf<Throwable>(), crashes.toList())
    }

    fun launch(intent: Intent? = null): MainActivity {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    fun host() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val type = Class.forName(intent.component!!.className) as Class<Service>
            serviceIntents[type] = intent
            // A class seen before keeps its controller; each start delivers onStartCommand with
            // the new intent and start id 1.
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            // A stopService call destroys the controller and forgets it.
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        // Services that stopped themselves are destroyed and removed in the same pass.
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Lets the main looper's clock follow real time, so delayed work such as the chat poll runs.
    fun until(what: String, seconds: Int = 10, done: () -> Boolean) {
        // The deadline is in real time because replies come on other threads. For example, the
        // 10-second default allows about 250 rounds of 40 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            host()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // Lets OkHttp and the server threads answer between rounds.
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    // Lets the app finish what it is doing when nothing on screen shows that it is done.
    fun settle() {
        val end = System.currentTimeMillis() + 1000
        // Idles for a full second of real time, since there is no condition to wait for.
        while (System.currentTimeMillis() < end) idle()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()
    fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    fun type(id: Int, value: String) = activity.findViewById<TextView>(id).setText(value)

    /**
     * The current status in the message is read when the call begins, not at the timeout.
     */
    fun statusReads(expected: String) = until("status \"$expected\" (now \"${text(R.id.status)}\")") { text(R.id.status) == expected }

    // The address of the next page the app opens, once it has opened one.
    fun opened(): String {
        until("a page to open") { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity takes off the entry that peek only looked at.
        return shadowOf(activity).nextStartedActivity.data.toString()
    }

    // Plays the browser on a stub page (Google sign-in, payment) that only redirects.
    fun follow(url: String): String =
        OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(url).build())
            .execute().use { it.header("Location")!! }

    // Calls the stub's API as another device would: returns the status and the body.
    fun api(path: String, json: String? = null, token: String? = null): Pair<Int, String> {
        // An address starting with https: is used whole; any other path is taken as relative to
        // the API base.
        val request = Request.Builder().url(if (path.startsWith("https:")) path else "https://service.example/api/connect/v1/$path")
        if (token != null) request.header("Authorization", "Bearer $token")
        if (json != null) request.post(json.toRequestBody("application/json".toMediaType()))
        // The call blocks the test thread, and the body is read before use closes the response.
        return OkHttpClient().newCall(request.build()).execute().use { it.code to it.body!!.string() }
    }

    fun tokenOf(email: String, password: String): String =
        JSONObject(api("auth/login", JSONObject().put("email", email).put("password", password).toString()).second)
            .getString("access_token")

    fun signIn(email: String, password: String): MainActivity {
        launch()
        type(R.id.email, email)
        type(R.id.password, password)
        click(R.id.sign_in)
        // Returns only once the signed-in shell is shown.
        until("the shell") { shown(R.id.app_shell) }
        return activity
    }
}
