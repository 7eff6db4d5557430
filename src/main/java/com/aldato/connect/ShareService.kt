/*
 * Shares the device screen and microphone with a remote peer over WebRTC, for as long as a
 * foreground service with a notification is running. A start intent carries the host, the token
 * and the screen-capture result data; a background thread fetches ICE servers, then builds the
 * peer connection, the capture and the tracks, and only then opens the signaling WebSocket.
 * Opening the socket sends the first offer. Incoming answers and ICE candidates complete
 * negotiation, and a failed ICE state sends a new offer with ICE restart. The fields are written
 * on the session thread under the service lock and released in order by onDestroy, which sets a
 * flag under the same lock.
 */
package com.aldato.connect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Runs the screen and microphone share as a foreground service: captures the
 * screen and the microphone, sends both over WebRTC with signaling on a
 * WebSocket, caps the screen track to 6 fps at about 280 kbps and restarts ICE
 * when the connection fails.
 */
class ShareService : Service() {

        /**
         * The WebRTC and socket handles are set by initPeer and connectSocket on the session
         * thread and stay null until then, so onDestroy's null-safe calls skip whatever was never
         * built.
         */
        private var pc: PeerConnection? = null
        private var factory: PeerConnectionFactory? = null
        private var egl: EglBase? = null
        private var capturer: org.webrtc.ScreenCapturerAndroid? = null
        private var helper: org.webrtc.SurfaceTextureHelper? = null
        private var videoSource: org.webrtc.VideoSource? = null
        private var audioSource: org.webrtc.AudioSource? = null
        private var socket: WebSocket? = null
        // Set by onDestroy, so a session thread that returns from the ICE fetch after it builds nothing.
        private var stopped = false

        /**
         * The host keeps its previous value when a start intent has no host extra, but the token
         * is cleared to empty, which makes onStartCommand stop the service.
         */
        private var host = "support.example"
        private var token = ""
        /**
         * Remote candidates that arrive before an answer has set the remote description wait here;
         * the "answer" branch of handle copies and clears the list, then adds them in arrival
         * order.
         */
        private val iceQueue = mutableListOf<IceCandidate>()
        /**
         * A read timeout of 0 turns it off for every call from this client, including the blocking
         * ICE fetch and the long-lived WebSocket.
         */
        private val http = OkHttpClient.Builder()
            .readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS).build()

        /**
         * Shared by setLocalDescription and setRemoteDescription, so their results and failures
         * are dropped without any status message.
         */
        private val emptyObserver = object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {}
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {}
        }

        /**
         * A stop action only calls stopSelf, and cleanup happens in onDestroy; any other start
         * needs a token and projection data, or the service stops without going to the foreground.
         */
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
            host = intent?.getStringExtra(EXTRA_HOST) ?: host
            token = intent?.getStringExtra(EXTRA_TOKEN) ?: ""
            val code = intent?.getIntExtra(EXTRA_CODE, 0) ?: 0
            // From API 33 the typed getParcelableExtra is used; older versions fall back to the
            // untyped, deprecated form.
            val projData: Intent? = if (Build.VERSION.SDK_INT >= 33)
                intent?.getParcelableExtra(EXTRA_DATA, Intent::class.java)
            else @Suppress("DEPRECATION") intent?.getParcelableExtra(EXTRA_DATA)
            if (token.isEmpty() || projData == null) { status("Missing join code."); stopSelf(); return START_NOT_STICKY }

            // Goes foreground with the media projection type before the session thread creates the
            // screen capturer from the projection data, and meets the deadline that
            // startForegroundService sets.
            startInForeground()
            // Runs on its own thread because fetchIce makes a blocking network call; any exception
            // from fetching or building the peer is shown as a status and stops the service.
            Thread { try { runSession(code, projData) } catch (e: Exception) { status("Could not start: ${e.message}"); stopSelf() } }.start()
            // If the system restarts the sticky service with a null intent, the token becomes
            // empty and projData null, so the check above stops it at once.
            return START_STICKY
        }

        override fun onDestroy() {
            // Waits for a session thread that is building the peer, so what it built is released below.
            synchronized(this) { stopped = true }
            // Close code 1000 is a normal closure; the socket is dropped first so observer
            // callbacks during teardown send nothing.
            socket?.close(1000, "stop"); socket = null
            // Capture stops before the capturer and sources are disposed, and the peer connection
            // is disposed before its factory. EGL is released last because the helper and codecs use
            // its context.
            try { capturer?.stopCapture() } catch (_: Exception) {}
            capturer?.dispose(); helper?.dispose(); videoSource?.dispose(); audioSource?.dispose()
            pc?.dispose(); factory?.dispose(); egl?.release()
            status("Stopped.")
            super.onDestroy()
        }

        // ---- Foreground service ------------------------------------------------

        private fun startInForeground() {
            val nm = getSystemService(NotificationManager::class.java)
            // Creating a channel with an id that already exists does not make a second channel, so
            // this runs on every start.
            nm.createNotificationChannel(NotificationChannel("share", getString(R.string.share_channel), NotificationManager.IMPORTANCE_LOW))
            // Request code 1 and an immutable intent; tapping the action sends ACTION_STOP back
            // through onStartCommand.
            val stop = PendingIntent.getService(
                this, 1,
                Intent(this, ShareService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE
            )
            val n = Notification.Builder(this, "share")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.share_notice))
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, getString(R.string.stop), stop).build())
                .build()
            // The microphone type is added only from API 30, and the typed startForeground
            // overload is used only from API 29.
            val type = if (Build.VERSION.SDK_INT >= 30)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            if (Build.VERSION.SDK_INT >= 29) startForeground(42, n, type) else startForeground(42, n)
        }

        // ---- Session ------------------------------------------------------------

        private fun runSession(code: Int, projData: Intent) {
            // The ICE fetch runs outside the lock, so onDestroy never waits on the network; inside
            // the lock the stopped check keeps a service that was destroyed during the fetch from
            // building anything.
            status("Connecting…")
            val ice = fetchIce()
            synchronized(this) {
                if (stopped) return
                initPeer(ice, projData)
                connectSocket()
            }
        }

        private fun fetchIce(): List<PeerConnection.IceServer> {
            val res = http.newCall(Request.Builder().url("https://$host/it/share/$token/ice").build()).execute()
            // A missing or blank body is read as an empty array. For example,
            // [{"urls":"turn:h","username":"u","credential":"p"}] gives one server with
            // credentials.
            val arr = JSONArray(res.body?.string()?.ifBlank { "[]" } ?: "[]")
            val out = mutableListOf<PeerConnection.IceServer>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val urls = mutableListOf<String>()
                // The "urls" value may be a single string or an array of strings; an entry that
                // has neither shape leaves urls empty and is skipped below.
                val u = o.get("urls"); if (u is String) urls.add(u) else if (u is JSONArray) for (j in 0 until u.length()) urls.add(u.getString(j))
                if (urls.isEmpty()) continue
                val b = PeerConnection.IceServer.builder(urls)
                if (o.has("username") && !o.isNull("username")) b.setUsername(o.getString("username"))
                if (o.has("credential") && !o.isNull("credential")) b.setPassword(o.getString("credential"))
                out.add(b.createIceServer())
            }
            // When no usable entry was returned, a single public STUN server is used so that
            // candidate gathering still has a server.
            if (out.isEmpty()) out.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
            return out
        }

        private fun initPeer(ice: List<PeerConnection.IceServer>, projData: Intent) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions()
            )
            // The one EGL context is shared by the encoder factory, the decoder factory and the
            // capture helper, which is why onDestroy releases it last.
            val eglCtx = EglBase.create().also { egl = it }
            val f = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglCtx.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglCtx.eglBaseContext))
                .createPeerConnectionFactory()
            factory = f

            // Unified plan is what the per-track addTrack calls below rely on; max-bundle puts
            // audio and video on one transport, so one set of candidates is enough.
            val config = PeerConnection.RTCConfiguration(ice).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            }
            val p = f.createPeerConnection(config, object : PeerConnection.Observer {
                override fun onIceCandidate(c: IceCandidate) {
                    // A local candidate is sent as an "ice" message with the same three fields
                    // that handle reads back from the peer.
                    val cand = JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
                    socket?.send(JSONObject().put("type", "ice").put("candidate", cand).toString())
                }
                override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                    if (s == PeerConnection.IceConnectionState.CONNECTED) status("Direct connection is up.")
                    // A FAILED state leads to a new offer with IceRestart, which is sent over the
                    // same socket and gathers fresh candidates.
                    if (s == PeerConnection.IceConnectionState.FAILED) makeOffer(iceRestart = true)
                }
                override fun onSignalingChange(s: PeerConnection.SignalingState) {}
                override fun onIceConnectionReceivingChange(b: Boolean) {}
                override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
                override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
                override fun onAddStream(s: MediaStream) {}
                override fun onRemoveStream(s: MediaStream) {}
                override fun onDataChannel(d: DataChannel) {}
                override fun onRenegotiationNeeded() {}
                override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
            }) ?: error("peer connection failed")
            pc = p

            // Screen video
            val vs = f.createVideoSource(true).also {
                videoSource = it
                it.adaptOutputFormat(960, 540, 6)
            }
            helper = org.webrtc.SurfaceTextureHelper.create("share-capture", eglCtx.eglBaseContext)
            // The projection callback does nothing, so the end of the projection is not reported
            // from here.
            val cap = org.webrtc.ScreenCapturerAndroid(projData, object : android.media.projection.MediaProjection.Callback() {})
            capturer = cap
            // Must come before startCapture: it connects the capturer to the helper's texture
            // thread and feeds frames into the video source.
            cap.initialize(helper, this, vs.capturerObserver)
            cap.startCapture(960, 540, 6)
            val vt = f.createVideoTrack("screen", vs).apply { setEnabled(true) }
            p.addTrack(vt)

            // Microphone
            val asrc = f.createAudioSource(MediaConstraints()).also { audioSource = it }
            val at = f.createAudioTrack("mic", asrc).apply { setEnabled(true) }
            p.addTrack(at)
        }

        /**
         * The guest socket's onOpen sends the first offer, so negotiation starts only after
         * initPeer has added both tracks.
         */
        private fun connectSocket() {
            val ws = http.newWebSocket(
                Request.Builder().url("wss://$host/it/share-ws/$token?role=guest").build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        status("Connected. Sending your screen…")
                        makeOffer(iceRestart = false)
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) { handle(text) }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = status("Connection failed. Check the code and try again.")
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { status("Disconnected.") }
                }
            )
            socket = ws
        }

        private fun handle(text: String) {
            val msg = JSONObject(text)
            when (msg.optString("type")) {
                "peer_ready", "request_offer" -> makeOffer(iceRestart = pc?.remoteDescription != null)
                "answer" -> {
                    // An answer with no SDP is ignored, and the queue is left as it is.
                    val sdp = msg.optString("sdp").ifEmpty { return }
                    pc?.setRemoteDescription(emptyObserver, SessionDescription(SessionDescription.Type.ANSWER, sdp))
                    // The queue is copied and cleared before the candidates are added, so the list
                    // is empty by the time each candidate is handed to the peer.
                    val queued = iceQueue.toList(); iceQueue.clear()
                    queued.forEach { pc?.addIceCandidate(it) }
                    // Caps are applied again once negotiation is done, because the sender
                    // parameters can change when the answer is set.
                    capSenders()
                    status("Screen and microphone are live.")
                }
                "ice" -> {
                    val c = msg.optJSONObject("candidate") ?: return
                    val s = c.optString("candidate").ifEmpty { return }
                    // A missing sdpMid becomes "0" and a missing sdpMLineIndex becomes 0; a
                    // candidate with an empty string is dropped.
                    val ic = IceCandidate(c.optString("sdpMid", "0"), c.optInt("sdpMLineIndex"), s)
                    if (pc?.remoteDescription == null) iceQueue.add(ic) else pc?.addIceCandidate(ic)
                }
            }
        }

        private fun makeOffer(iceRestart: Boolean) {
            val mc = MediaConstraints()
            if (iceRestart) mc.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            pc?.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    // Setting the local description starts candidate gathering, and onIceCandidate
                    // then sends each candidate after this offer.
                    pc?.setLocalDescription(emptyObserver, sdp)
                    socket?.send(JSONObject().put("type", "offer").put("sdp", sdp.description).toString())
                    capSenders()
                }
                override fun onCreateFailure(s: String?) = status("Could not offer the screen.")
                override fun onSetSuccess() {}
                override fun onSetFailure(s: String?) {}
            }, mc)
        }

        // Caps the screen track to 6 fps / 280 kbps and the microphone to 20 kbps.
        private fun capSenders() {
            // Does nothing before initPeer. Senders with no track are skipped, and a sender with
            // no encodings gets one active encoding so that index 0 exists.
            val p = pc ?: return
            for (s in p.senders) {
                val track = s.track() ?: continue
                val params = s.parameters
                if (params.encodings.isEmpty()) params.encodings.add(RtpParameters.Encoding(null, true, null))
                if (track.kind() == "video") {
                    params.encodings[0].maxBitrateBps = 280_000
                    params.encodings[0].maxFramerate = 6
                    // MAINTAIN_RESOLUTION lets the encoder cut frame rate rather than size when
                    // bandwidth is short, which keeps screen text readable.
                    params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                } else {
                    params.encodings[0].maxBitrateBps = 20_000
                }
                s.setParameters(params)
            }
        }

        /**
         * Binding returns null, so the service can only be started and stopped through intents.
         */
        override fun onBind(intent: Intent?): IBinder? = null

        companion object {
            /**
             * These keys are used both to build the start and stop intents below and to read them
             * back in onStartCommand.
             */
            const val ACTION_STOP = "stop"
            const val EXTRA_HOST = "host"
            const val EXTRA_TOKEN = "token"
            const val EXTRA_CODE = "code"
            const val EXTRA_DATA = "data"

            // Status callback hook for the UI.
            var listener: ((String) -> Unit)? = null
            /**
             * Does nothing when no listener is set; it is called from the session thread, OkHttp
             * socket callbacks and WebRTC observer threads, so a UI listener has to switch to the
             * main thread itself.
             */
            fun status(text: String) { listener?.invoke(text) }

            fun start(context: Context, host: String, token: String, code: Int, data: Intent) {
                val i = Intent(context, ShareService::class.java)
                    .putExtra(EXTRA_HOST, host).putExtra(EXTRA_TOKEN, token)
                    .putExtra(EXTRA_CODE, code).putExtra(EXTRA_DATA, data)
                // Started as a foreground service, which requires the startForeground call that
                // onStartCommand makes.
                ContextCompat.startForegroundService(context, i)
            }
            /**
             * A plain startService call is enough for stopping, because that path calls stopSelf
             * without going to the foreground.
             */
            fun stop(context: Context) { context.startService(Intent(context, ShareService::class.java).setAction(ACTION_STOP)) }
        }
}
