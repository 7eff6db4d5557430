// Stand-in for the WebRTC Android SDK, whose native library cannot load under Robolectric.
// It moves no media, opens no socket and keeps only the members ShareService calls.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

class PeerConnectionFactory {
    class InitializationOptions {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { fun builder(context: Context) = Builder() }
    }
    class Builder {
        fun setVideoEncoderFactory(f: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(f: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }
    /**
     * Never returns null here, while the SDK's method can return null when creation fails; this
     * stub also never calls the observer, so no ICE candidate or state-change callbacks ever
     * arrive.
     */
    fun createPeerConnection(c: PeerConnection.RTCConfiguration, o: PeerConnection.Observer): PeerConnection? = PeerConnection(c, o)
    fun createVideoSource(screencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, s: VideoSource) = VideoTrack(id)
    fun createAudioSource(c: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, s: AudioSource) = AudioTrack(id)
    fun dispose() {}
    companion object {
        fun initialize(o: InitializationOptions) {}
        fun builder() = Builder()
    }
}

class PeerConnection(val config: RTCConfiguration, val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var u = ""; private var p = ""
            fun setUsername(v: String) = apply { u = v }
            fun setPassword(v: String) = apply { p = v }
            fun createIceServer() = IceServer(urls, u, p)
        }
        companion object {
            fun builder(urls: List<String>) = Builder(urls)
            fun builder(url: String) = Builder(listOf(url))
        }
    }
    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
        var bundlePolicy = BundlePolicy.BALANCED
    }
    interface Observer {
        fun onSignalingChange(s: SignalingState)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>)
        fun onAddStream(s: MediaStream)
        fun onRemoveStream(s: MediaStream)
        fun onDataChannel(d: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>)
    }
    private var version = 1
    private var ufrag = token(4)
    private var pwd = token(24)
    private val sent = mutableListOf<RtpSender>()
    private val cands = mutableListOf<IceCandidate>()
    val senders get() = sent.toList()
    val remoteCandidates get() = cands.toList()
    var localDescription: SessionDescription? = null; private set
    var remoteDescription: SessionDescription? = null; private set

    private fun token(n: Int) = (1..n).map { (('a'..'z') + ('A'..'Z') + ('0'..'9')).random() }.joinToString("")

    fun addTrack(track: MediaStreamTrack) = RtpSender(track).also { sent.add(it) }

    /**
     * The SDK builds the offer natively and reports it later on its signaling thread; this stub
     * writes a short SDP with no codec attributes or candidates and calls onCreateSuccess before
     * returning.
     */
    fun createOffer(o: SdpObserver, c: MediaConstraints) {
        if (c.mandatory.any { it.key == "IceRestart" && it.value == "true" }) { ufrag = token(4); pwd = token(24) }
        val sb = StringBuilder("v=0\r\no=- ${System.identityHashCode(this)} ${version++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        sent.forEachIndexed { i, s ->
            val t = s.track()!!
            sb.append("m=${t.kind()} 9 UDP/TLS/RTP/SAVPF ${if (t.kind() == "video") 96 else 111}\r\n")
                .append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=mid:$i\r\na=sendonly\r\na=msid:- ${t.id}\r\n")
        }
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sb.toString()))
    }

    fun setLocalDescription(o: SdpObserver, sdp: SessionDescription) { localDescription = sdp; o.onSetSuccess() }
    /**
     * Always reports success without parsing, where the SDK calls onSetFailure for a description
     * it cannot apply.
     */
    fun setRemoteDescription(o: SdpObserver, sdp: SessionDescription) { remoteDescription = sdp; o.onSetSuccess() }
    fun addIceCandidate(c: IceCandidate) = cands.add(c)
    fun close() {}
    fun dispose() {}
}

class RtpSender(private val track: MediaStreamTrack?) {
    var parameters = RtpParameters(); private set
    fun track() = track
    /**
     * Accepts any parameters and returns true, where the SDK checks them and can return false.
     */
    fun setParameters(p: RtpParameters) = true.also { parameters = p }
}

class RtpParameters {
    enum class DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }
    class Encoding(val rid: String?, var active: Boolean, var scaleResolutionDownBy: Double?) {
        var maxBitrateBps: Int? = null
        var maxFramerate: Int? = null
    }
    val encodings = mutableListOf<Encoding>()
    var degradationPreference: DegradationPreference? = null
}

open class MediaStreamTrack(val id: String, private val kind: String) {
    var enabled = true; private set
    fun kind() = kind
    fun setEnabled(e: Boolean) = true.also { enabled = e }
}
class VideoTrack(id: String) : MediaStreamTrack(id, "video")
class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

interface CapturerObserver

class VideoSource {
    val capturerObserver = object : CapturerObserver {}
    fun adaptOutputFormat(w: Int, h: Int, fps: Int) {}
    fun dispose() {}
}
class AudioSource { fun dispose() {} }

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    val mandatory = mutableListOf<KeyValuePair>()
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(e: String?)
    fun onSetFailure(e: String?)
}

class EglBase {
    class Context
    val eglBaseContext = Context()
    fun release() {}
    companion object { fun create() = EglBase() }
}

class DefaultVideoEncoderFactory(c: EglBase.Context?, vp8: Boolean, h264High: Boolean)
class DefaultVideoDecoderFactory(c: EglBase.Context?)

class SurfaceTextureHelper(val name: String) {
    fun dispose() {}
    companion object { fun create(name: String, c: EglBase.Context?) = SurfaceTextureHelper(name) }
}

class ScreenCapturerAndroid(data: Intent, callback: MediaProjection.Callback) {
    fun initialize(h: SurfaceTextureHelper?, c: Context, o: CapturerObserver) {}
    fun startCapture(w: Int, h: Int, fps: Int) {}
    fun stopCapture() {}
    fun dispose() {}
}

class MediaStream
class DataChannel
class RtpReceiver
