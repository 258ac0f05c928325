// Stand-in for org.webrtc's PeerConnection and its signalling types (the native WebRTC engine can't
// run here). Descriptions are text SDPs carrying this peer's token ("a=aavam-token:…"), and the one
// host candidate it gathers once its local description is set carries the token too. The connection
// turns CONNECTED once both descriptions are set and a candidate with the remote token has been
// added, so only the app's own signalling joins two peers (a peer's close reaches the other the same
// way). Only the members the call code uses.
package org.webrtc

import java.util.UUID

/**
 * Unlike the library, which runs ICE and DTLS and passes through CONNECTING, this connection sends
 * nothing and goes from NEW straight to CONNECTED; only close moves it on, to CLOSED.
 */
class PeerConnection internal constructor(private val observer: Observer) {
    private val token = UUID.randomUUID().toString()
    private val kinds = ArrayList<String>()
    private var localSet = false
    private var remoteToken: String? = null
    private val heardTokens = HashSet<String>()
    private var state = PeerConnectionState.NEW

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) { kinds += track.kind }

    /**
     * Calls the observer back at once on the caller's thread and ignores the constraints; the
     * library answers asynchronously.
     */
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) =
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) =
        if (remoteToken == null) sdpObserver.onCreateFailure("no remote offer")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))

    private fun sdp() = "v=0\r\na=aavam-token:$token\r\n" + kinds.joinToString("") { "m=$it\r\n" }

    /**
     * Ignores the description passed in and reports one host candidate at once, where the library
     * gathers candidates through the configured ICE servers.
     */
    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        localSet = true
        sdpObserver.onSetSuccess()
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 localhost 9 typ host aavam-token $token"))
        connectIfReady()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        val t = Regex("a=aavam-token:(\\S+)").find(sdp.description)?.groupValues?.get(1)
            ?: return sdpObserver.onSetFailure("no token in the remote description")
        remoteToken = t
        sdpObserver.onSetSuccess()
        if ("m=video" in sdp.description) observer.onTrack(RtpTransceiver(RtpReceiver(VideoTrack("remote"))))
        connectIfReady()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        candidate.sdp?.substringAfter("aavam-token ", "")?.let { heardTokens += it }
        connectIfReady()
        return true
    }

    private fun connectIfReady() {
        val remote = remoteToken
        if (state != PeerConnectionState.NEW || !localSet || remote == null || remote !in heardTokens) return
        state = PeerConnectionState.CONNECTED
        observer.onConnectionChange(state)
    }

    fun close() { state = PeerConnectionState.CLOSED }
    fun dispose() {}

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class KeyType { RSA, ECDSA }

    class IceServer internal constructor(val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            /**
             * Credentials are dropped, unlike the library's builder, which keeps them.
             */
            fun setUsername(username: String) = this
            fun setPassword(password: String) = this
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var keyType = KeyType.ECDSA
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
        fun onConnectionChange(newState: PeerConnectionState?) {}
        fun onTrack(transceiver: RtpTransceiver?) {}
    }
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String?)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track() = track
}

class RtpTransceiver(val receiver: RtpReceiver)

class MediaStream

class DataChannel
