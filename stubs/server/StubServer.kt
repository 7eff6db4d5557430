/*
 * Test stand-in for the app's backend: the API at service.example, the chat host connect.example
 * and the share host support.example, served over HTTPS/WSS on 127.0.0.1:443 (stubs/hosts maps
 * the names). State is in memory, seeded from stubs/seed.json by reset(). The external sign-in
 * page (/account/login/google) and the payment page (/checkout/ID) are stand-ins; a checkout is
 * paid only by markPaid(). Robolectric may load this object in several class loaders, so start()
 * publishes a JDK-typed bridge in the system properties and every member goes through it.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.function.Function
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val KEY = "stubs.StubServer.bridge"

    /** Starts once per JVM (later calls do nothing), trusts the certificate, loads the seed. */
    fun start() { synchronized(System.getProperties()) {
        if (System.getProperties()[KEY] != null) return
        val names = listOf("service.example", "connect.example", "support.example", "localhost", "127.0.0.1")
        val cert = HeldCertificate.Builder().commonName(names[0]).apply { names.forEach { addSubjectAlternativeName(it) } }.build()
        val impl = Impl().apply { command(arrayOf("reset")) }
        MockWebServer().apply {
            dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = impl.dispatch(request) }
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        val file = File("target/stub-trust.p12").absoluteFile.also { it.parentFile.mkdirs() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", cert.certificate) }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.getProperties()[KEY] = Function<Array<String>, String> { impl.command(it) }
    } }

    /** Drops all state (tokens too) and reloads stubs/seed.json. */
    fun reset() { call("reset") }
    /** The billing stand-in: the only way a checkout session becomes paid. */
    fun markPaid(sessionId: String) { call("paid", sessionId) }
    /** A new active 4-letter code, waiting under the name "Walk-in". */
    fun newCode(): String = call("code", "Walk-in")
    /** A copy: assign to change, e.g. `release = release.put("version_code", 3)`. */
    var release: JSONObject
        get() = JSONObject(call("release"))
        set(value) { call("release", value.toString()) }
    /** Unaccepted invites {id,email,kind,thread_id?}, oldest first. */
    fun invitesFor(email: String) = list(call("invites", email))
    /** Desk invoices {id,email,amount,description,by}. */
    val invoices get() = list(call("invoices"))
    /** A chat thread's messages {sender_name,body}. */
    fun messages(thread: String) = list(call("messages", thread))
    /** While on, every request gets a 200 HTML page, as from a network's sign-in portal; reset() turns it off. */
    fun portal(on: Boolean) { call("portal", "$on") }

    private fun list(s: String) = objs(JSONArray(s))
    @Suppress("UNCHECKED_CAST")
    private fun call(vararg a: String): String = (System.getProperties()[KEY] as? Function<Array<String>, String>
        ?: error("Call StubServer.start() first.")).apply(arrayOf(*a))
}

private class Fail(val code: Int, message: String) : Exception(message)
private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)
private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
private fun pick(o: JSONObject, vararg k: String) = obj(*k.map { it to o.opt(it) }.toTypedArray())
private fun objs(a: JSONArray) = List(a.length()) { a.getJSONObject(it) }
private fun reply(code: Int, type: String, body: Any) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body.toString())
private fun ok(body: Any, code: Int = 200) = reply(code, "application/json", body)
private fun go(to: String) = MockResponse().setResponseCode(302).setHeader("Location", to)

private class Impl {
    private lateinit var s: State
    fun dispatch(q: RecordedRequest): MockResponse = try { synchronized(this) {
        if (s.portal) reply(200, "text/html", "<html>Sign in to this network.</html>") else s.route(q) } }
        catch (f: Fail) { reply(f.code, "text/plain; charset=utf-8", f.message!!) }
        catch (e: Exception) { reply(500, "text/plain; charset=utf-8", "Stub error: $e.") }

    @Synchronized fun command(a: Array<String>): String = when (a[0]) {
        "reset" -> { s = State(JSONObject(File("stubs/seed.json").readText())); "ok" }
        "paid" -> { (s.sessions[a[1]] ?: throw IllegalArgumentException("No checkout ${a[1]}.")).put("paid", true); "ok" }
        "code" -> s.newCode(a[1])
        "release" -> { if (a.size > 1) s.release = JSONObject(a[1]); s.release.toString() }
        "invites" -> JSONArray(s.invites.filter { it["email"] == a[1].lowercase() && !it.has("accepted") }).toString()
        "invoices" -> s.invoices.toString()
        "portal" -> { s.portal = a[1].toBoolean(); "ok" }
        else -> (s.threads[a[1]] ?: JSONArray()).toString()
    }
}

private class State(val seed: JSONObject) {
    val rnd = SecureRandom()
    val accounts = seeded("accounts").associateByTo(HashMap()) { it.getString("email") }
    val tokens = HashMap<String, String>()       // access token -> email
    val googleCodes = HashMap<String, String>()  // one-time code -> email
    val sessions = HashMap<String, JSONObject>() // checkout -> {email, package?, paid?, applied?}
    val codes = LinkedHashMap<String, String>()  // active code -> who made it
    val shares = HashSet<String>()
    val invites = ArrayList<JSONObject>()
    val threads = HashMap<String, JSONArray>()
    val invoices = JSONArray()
    val polls = HashMap<String, Long>()          // email -> last invite poll
    val sockets = HashMap<String, WebSocket>()   // "token/role" -> socket
    var release: JSONObject = seed.getJSONObject("release")
    var portal = false
    val events = Instant.ofEpochSecond(Instant.now().epochSecond).let { now -> seeded("events").map {
        pick(it, "email", "title", "kind").put("start", now.plusSeconds(60L * it.getInt("in_minutes")).toString())
    }.sortedBy { Instant.parse(it.getString("start")) } }

    fun seeded(key: String) = objs(seed.getJSONArray(key))
    fun id() = java.lang.Long.toHexString(rnd.nextLong() or Long.MIN_VALUE)
    fun share() = id().also { shares.add(it) }
    fun mine(l: List<JSONObject>, a: JSONObject) = l.filter { it.optString("email").let { e -> e == "" || e == a["email"] } }
    fun online(email: String) = (polls[email] ?: 0L) > System.currentTimeMillis() - 30_000
    fun pkg(slug: String) = seeded("packages").firstOrNull { it["slug"] == slug }
    fun newCode(name: String): String {
        var c: String
        do c = String(CharArray(4) { 'A' + rnd.nextInt(26) }) while (c in codes)
        return c.also { codes[it] = name }
    }
    fun signIn(a: JSONObject) = (id() + id()).let {
        tokens[it] = a.getString("email")
        ok(obj("access_token" to it, "email" to a["email"]))
    }
    fun checkout(a: JSONObject, slug: String?) = ("cs_" + id()).let {
        sessions[it] = obj("email" to a["email"], "package" to slug)
        ok(obj("checkout_url" to "https://service.example/checkout/$it"))
    }

    fun route(q: RecordedRequest): MockResponse {
        val url = q.requestUrl ?: fail(400, "Bad request.")
        val body = q.body.readUtf8().let { runCatching { JSONObject(it.ifBlank { "{}" }) }.getOrNull() }
            ?: fail(400, "Send a JSON object.")
        val r = q.method + " " + url.encodedPath.removePrefix("/api/connect/v1/").trimEnd('/')
        var g = listOf<String>()
        fun on(re: String) = Regex(re).matchEntire(r)?.let { g = it.groupValues } != null
        fun me() = tokens[q.getHeader("Authorization").orEmpty().removePrefix("Bearer ")]?.let { accounts[it] }
            ?: fail(401, "Sign in again.")
        fun admin() = me().also { if (!it.optBoolean("admin")) fail(403, "Staff only.") }
        val email = body.optString("email").trim().lowercase()
        return when {
            on("GET /account/login/google") ->
                id().let { googleCodes[it] = seed.getString("google_account"); go("honestyconnect://auth?code=$it") }
            on("GET /checkout/([^/]+)") -> if (g[1] !in sessions) fail(404, "No such checkout.")
                else go("https://service.example/app/return?session_id=${g[1]}")
            on("GET /downloads/([^/]+)") -> if (g[1] != release.optString("file")) fail(404, "No such file.")
                else MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(Base64.getDecoder().decode(release.getString("apk_base64"))))
            on("GET /it/share/join/([^/]+)") -> if (g[1] !in codes) fail(404, "That code is not active.")
                else ok(obj("token" to share(), "host" to "support.example"))
            on("GET /it/share/([^/]+)/ice") -> if (g[1] !in shares) fail(404, "No such share.") else ok(seed.getJSONArray("ice_servers"))
            on("GET /it/share-ws/([^/]+)") -> socket(g[1], url.queryParameter("role").orEmpty())
            on("POST auth/login") -> signIn(accounts[email]?.takeIf { it.optString("password", "\n") == body.optString("password") }
                ?: fail(401, "Wrong email or password."))
            on("POST auth/register") -> {
                val name = body.optString("name").trim(); val pw = body.optString("password")
                if (email == "" || pw == "") fail(400, "Enter email and password.")
                if (email in accounts) fail(409, "That email already has an account.")
                if (name == "") fail(400, "Add your name.")
                signIn(obj("email" to email, "password" to pw, "name" to name, "credits" to 0, "minutes" to 0, "admin" to false)
                    .also { accounts[email] = it })
            }
            on("POST auth/google/exchange") -> signIn(googleCodes.remove(body.optString("code"))?.let { accounts[it] }
                ?: fail(400, "Google sign-in expired. Try again."))
            on("GET app/android") -> ok(pick(release, "version_code", "version_name", "notes")
                .put("apk_url", "https://service.example/downloads/" + release.getString("file")))
            on("GET dashboard") -> me().let { a -> ok(pick(a, "name", "email", "credits", "minutes").put("admin", a.optBoolean("admin"))
                .put("upcoming", JSONArray(mine(events, a).filter { Instant.parse(it.getString("start")) > Instant.now() }
                    .map { pick(it, "title", "start") }))) }
            on("GET calendar") -> ok(obj("events" to JSONArray(mine(events, me()).map { pick(it, "title", "start", "kind") })))
            on("GET notifications") -> ok(obj("notifications" to
                JSONArray(mine(seeded("notifications"), me()).map { pick(it, "title", "body", "kind") })))
            on("GET credits") -> { me(); ok(obj("packages" to JSONArray(seeded("packages")
                .map { pick(it, "slug", "name", "price_label", "minutes_label") }))) }
            on("POST credits/checkout") ->
                checkout(me(), pkg(body.optString("package"))?.getString("slug") ?: fail(404, "No such package."))
            on("POST billing/card") -> checkout(me(), null)
            on("POST billing/confirm") -> me().let { a ->
                val c = sessions[body.optString("session_id")]?.takeIf { it["email"] == a["email"] && it.has("paid") }
                    ?: fail(402, "Payment not completed.")
                if (!c.has("applied")) pkg(c.put("applied", true).optString("package"))
                    ?.let { p -> listOf("credits", "minutes").forEach { a.put(it, a.optInt(it) + p.optInt(it)) } }
                ok(pick(a, "credits", "minutes"))
            }
            on("GET invites/pending") -> me().getString("email").let { e ->
                polls[e] = System.currentTimeMillis()
                val i = invites.firstOrNull { it["email"] == e && !it.has("accepted") }
                ok(obj("invite" to (i?.let { pick(it, "id", "kind") } ?: JSONObject.NULL)))
            }
            on("POST invites/(\\d+)/accept") -> me().let { a ->
                val i = invites.firstOrNull { "${it["id"]}" == g[1] && it["email"] == a["email"] && !it.has("accepted") }
                    ?: fail(410, "Invite expired.")
                if (i.put("accepted", true)["kind"] == "share") ok(obj("kind" to "share", "token" to share(), "host" to "support.example"))
                else ok(obj("kind" to "chat", "thread_id" to i["thread_id"], "messages" to threads[i.getString("thread_id")]))
            }
            on("(GET|POST) chat/([^/]+)/messages") -> me().let { a ->
                val t = threads[g[2]] ?: fail(404, "No such chat.")
                val text = body.optString("text").trim()
                if (g[1] == "POST") t.put(obj("sender_name" to a["name"], "body" to text.ifEmpty { fail(400, "Write a message first.") }))
                ok(obj("messages" to t), if (g[1] == "POST") 201 else 200)
            }
            on("GET desk") -> { admin(); ok(obj("waiting" to JSONArray(codes.map { (c, n) -> obj("code" to c, "name" to n) }),
                "phones" to JSONArray(polls.keys.filter(::online).sorted().mapNotNull { accounts[it] }.map { pick(it, "email", "name") }),
                "links" to seed.getJSONObject("links"))) }
            on("POST desk/codes") -> ok(obj("code" to newCode(admin().getString("name"))))
            on("POST desk/invites") -> {
                admin()
                val kind = body.optString("kind", "share")
                if (kind != "share" && kind != "chat") fail(400, "Kind must be share or chat.")
                if (!online(email)) fail(404, "No phone is signed in as ${body.optString("email").trim()}.")
                val i = obj("id" to invites.size + 1, "email" to email, "kind" to kind).also { invites.add(it) }
                if (kind == "chat") i.put("thread_id", "thread-${i["id"]}").also { threads[it.getString("thread_id")] = JSONArray() }
                ok(pick(i, "id", "thread_id"))
            }
            on("POST desk/invoices") -> {
                val by = admin()["email"]; val d = body.optString("description").trim()
                if (email == "" || d == "" || body.isNull("amount") || body.optString("amount").isBlank())
                    fail(400, "Add an email, an amount and a description.")
                invoices.put(obj("id" to invoices.length() + 1, "email" to email, "amount" to body["amount"], "description" to d,
                    "by" to by))
                ok(obj("id" to invoices.length()), 201)
            }
            else -> fail(404, "Not found.")
        }
    }

    /** Relays text to the other role of the same token; sends peer_ready to the guest once both are in. */
    fun socket(token: String, role: String): MockResponse {
        if (token !in shares) fail(404, "No such share.")
        if (role != "guest" && role != "tech") fail(400, "Role must be guest or tech.")
        val key = "$token/$role"; val other = "$token/" + (if (role == "guest") "tech" else "guest")
        fun drop(w: WebSocket) = synchronized(sockets) { sockets.remove(key, w) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(sockets) {
                sockets[key] = webSocket
                if (sockets[other] != null) sockets["$token/guest"]!!.send("{\"type\":\"peer_ready\"}")
            }.let { }
            override fun onMessage(webSocket: WebSocket, text: String) { synchronized(sockets) { sockets[other] }?.send(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { drop(webSocket) }
        })
    }
}
