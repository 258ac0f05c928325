/*
 * Wraps one WebRTC peer connection for a call. `start` builds the factory and connection, then
 * adds a microphone track and, for video calls, a front-camera track under one shared stream id.
 * Offer, answer and remote-description calls suspend until the callback-based `SdpObserver`
 * reports back, and remote ICE candidates are buffered until a remote description succeeds. The
 * connection observer forwards local candidates, mapped connection states and remote video tracks
 * through the constructor callbacks. `start` must run before any signalling call, and `close`
 * detaches the recorded renderers before it tears down capture, sources, connection, factory and
 * the EGL context, in that order.
 */
package com.privelor.aavam.call

import android.content.Context
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One peer connection plus local capture (microphone, and the front camera for video calls).
 * Remote ICE candidates that arrive before the remote description are queued until it is set.
 */
class WebRtcSession(
    private val appContext: Context,
    private val iceServers: List<CallRepository.IceServer>,
    private val video: Boolean,
    private val onLocalCandidate: (Candidate) -> Unit,
    private val onConnectionChange: (MediaState) -> Unit,
    private val onRemoteVideoTrack: (VideoTrack) -> Unit,
) {
    /** One EGL context shared by every renderer, the encoder and the decoder. */
    val eglBase: EglBase = EglBase.create()

    /**
     * Null until start runs; createOffer and createAnswer throw while the connection is still
     * null, whereas setRemote and addLocalTracks simply return.
     */
    private var factory: PeerConnectionFactory? = null
    private var connection: PeerConnection? = null

    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null

    /**
     * Set only after a remote description is applied successfully, and never reset;
     * addRemoteCandidate reads it to choose between queueing and applying.
     */
    private var remoteDescriptionSet = false
    /**
     * Candidates kept in arrival order; setRemote replays them in that order and then empties the
     * list.
     */
    private val pendingCandidates = ArrayList<IceCandidate>()

    fun start() {
        // Global initialization has to come before the factory builder, and it runs again on every
        // start.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions(),
        )
        // The encoder and decoder factories get the same EGL context as the renderers and the
        // capture helper.
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()

        // Each repository server becomes one IceServer; username and password are set only when
        // non-null, so a server without credentials is built with its URLs alone.
        val rtcConfig = PeerConnection.RTCConfiguration(
            iceServers.map { server ->
                PeerConnection.IceServer.builder(server.urls).apply {
                    server.username?.let { setUsername(it) }
                    server.credential?.let { setPassword(it) }
                }.createIceServer()
            },
        ).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Continual gathering lets onIceCandidate keep firing after the first round, for
            // example when the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            keyType = PeerConnection.KeyType.ECDSA
        }
        // The observer property is declared further down but is initialized during construction,
        // so it is already set when start runs.
        connection = factory?.createPeerConnection(rtcConfig, observer)
        // Tracks are added right after the connection exists, so the first offer or answer already
        // describes them.
        addLocalTracks()
    }

    private fun addLocalTracks() {
        val f = factory ?: return
        val pc = connection ?: return
        // Audio and video are added under the same single stream id, so the remote side receives
        // them as one stream.
        val stream = listOf(STREAM_ID)

        // The mandatory goog* constraints ask the audio source for echo cancellation, noise
        // suppression and automatic gain control.
        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        audioSource = f.createAudioSource(audioConstraints)
        audioTrack = f.createAudioTrack("audio", audioSource).also { pc.addTrack(it, stream) }

        // Audio-only calls stop here, so capturer, helper and video source stay null and the
        // camera controls do nothing.
        if (!video) return

        val enumerator = Camera2Enumerator(appContext)
        // Picks the first front-facing camera, falls back to the first device of any facing, and
        // with no camera at all leaves the call audio-only.
        val frontCamera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: return
        capturer = enumerator.createCapturer(frontCamera, null)
        // Frames from the camera arrive as textures on this helper's thread, bound to the shared
        // EGL context.
        surfaceHelper = SurfaceTextureHelper.create("capture", eglBase.eglBaseContext)
        // False marks the source as a camera feed rather than a screencast.
        videoSource = f.createVideoSource(false)
        // The capturer observer connects camera output to the video source; initialize has to come
        // before startCapture.
        capturer?.initialize(surfaceHelper, appContext, videoSource?.capturerObserver)
        // Requests 640x480 at 30 frames per second; the camera may pick its closest supported
        // format.
        capturer?.startCapture(640, 480, 30)
        videoTrack = f.createVideoTrack("video", videoSource).also { pc.addTrack(it, stream) }
    }

    /**
     * The offer is set as the local description before its text is returned for signalling, and
     * local candidates begin to flow only after that.
     */
    suspend fun createOffer(): String {
        val pc = checkNotNull(connection) { "no connection" }
        val sdp = awaitSdp(pc) { pc.createOffer(it, MediaConstraints()) }
        awaitSetLocal(pc, sdp)
        return sdp.description
    }

    /**
     * Needs a remote offer already set through setRemoteOffer, otherwise the library reports a
     * failure and the call throws.
     */
    suspend fun createAnswer(): String {
        val pc = checkNotNull(connection) { "no connection" }
        val sdp = awaitSdp(pc) { pc.createAnswer(it, MediaConstraints()) }
        awaitSetLocal(pc, sdp)
        return sdp.description
    }

    suspend fun setRemoteOffer(sdp: String) = setRemote(SessionDescription.Type.OFFER, sdp)
    suspend fun setRemoteAnswer(sdp: String) = setRemote(SessionDescription.Type.ANSWER, sdp)

    /**
     * If awaitSetRemote throws, the flag stays false and queued candidates remain queued for a
     * later attempt.
     */
    private suspend fun setRemote(type: SessionDescription.Type, sdp: String) {
        val pc = connection ?: return
        awaitSetRemote(pc, SessionDescription(type, sdp))
        remoteDescriptionSet = true
        // Flush ICE candidates that arrived before the remote description.
        pendingCandidates.forEach { pc.addIceCandidate(it) }
        // Clearing after the replay keeps a later setRemote from adding the same candidates twice;
        // from now on candidates go straight to the connection.
        pendingCandidates.clear()
    }

    fun addRemoteCandidate(candidate: Candidate) {
        val ice = IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
        if (!remoteDescriptionSet) pendingCandidates.add(ice) else connection?.addIceCandidate(ice)
    }

    // ── Controls ────────────────────────────────────────────────────────────

    fun setMicEnabled(on: Boolean) {
        // A disabled track stays negotiated, so muting needs no renegotiation.
        audioTrack?.setEnabled(on)
    }

    fun setCameraEnabled(on: Boolean) {
        // Disabling keeps the video track negotiated; nothing happens on audio-only calls, where
        // videoTrack is null.
        videoTrack?.setEnabled(on)
    }

    fun switchCamera() {
        // The null handler means the result of the switch is not reported back.
        capturer?.switchCamera(null)
    }

    // ── Renderers ───────────────────────────────────────────────────────────

    private val renderers = linkedMapOf<SurfaceViewRenderer, VideoTrack>()

    /**
     * Null for audio-only calls, when no camera was found, and after close.
     */
    val localVideoTrack: VideoTrack? get() = videoTrack

    /**
     * Attach a renderer to a track. The sink is tracked so [close] removes every sink
     * before disposing. Returns false when the session is already closed or the sink
     * could not be added.
     */
    fun attach(view: SurfaceViewRenderer, track: VideoTrack): Boolean {
        if (closed) return false
        // Recorded before addSink, so even a renderer whose sink failed is detached and released
        // by close.
        renderers[view] = track
        return runCatching { track.addSink(view) }.isSuccess
    }

    /** Detach one renderer: sink off, then release the view. */
    fun detach(view: SurfaceViewRenderer) {
        // Views that were never attached, or were already detached, return here, so a repeated
        // detach is harmless.
        val track = renderers.remove(view) ?: return
        // After close only the view is released; removing the sink is skipped.
        if (!closed) runCatching { track.removeSink(view) }
        runCatching { view.release() }
    }

    /**
     * Volatile makes a close on one thread visible to attach and detach on another.
     */
    @Volatile
    private var closed = false

    fun close() {
        // A second close returns at once, so disposal runs only once.
        if (closed) return
        // Sinks come off and renderers are released before capture, sources, the
        // connection, the factory and the EGL context are disposed.
        renderers.keys.toList().forEach { detach(it) }
        renderers.clear()
        // Set only after the detach loop, because detach skips removeSink once closed is true.
        closed = true
        // Every step is wrapped in runCatching, so one failing dispose does not stop the rest of
        // the teardown.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        capturer = null
        runCatching { surfaceHelper?.dispose() }
        surfaceHelper = null
        videoTrack = null
        audioTrack = null
        // Sources are disposed only after the capturer that fed the video source is gone.
        runCatching { videoSource?.dispose() }
        videoSource = null
        runCatching { audioSource?.dispose() }
        audioSource = null
        runCatching { connection?.close() }
        runCatching { connection?.dispose() }
        connection = null
        // The factory is disposed after the connection it created.
        runCatching { factory?.dispose() }
        factory = null
        // EGL goes last because the renderers, capture helper and codecs all used it; eglBase is a
        // val, so a closed session cannot be started again.
        runCatching { eglBase.release() }
    }

    // ── Observers ───────────────────────────────────────────────────────────

    private val observer = object : PeerConnection.Observer {
        // Null candidates are dropped, and a missing sdpMid or sdp is passed on as an empty
        // string.
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            onLocalCandidate(
                Candidate(
                    id = "",
                    sdpMid = candidate.sdpMid ?: "",
                    sdpMLineIndex = candidate.sdpMLineIndex,
                    sdp = candidate.sdp ?: "",
                ),
            )
        }

        // CONNECTED maps to CONNECTED, DISCONNECTED to RECONNECTING and FAILED to FAILED; every
        // other state, and null, falls through to CONNECTING.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            this@WebRtcSession.onConnectionChange(
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> MediaState.CONNECTED
                    PeerConnection.PeerConnectionState.DISCONNECTED -> MediaState.RECONNECTING
                    PeerConnection.PeerConnectionState.FAILED -> MediaState.FAILED
                    else -> MediaState.CONNECTING
                },
            )
        }

        // Only video tracks reach the callback; audio tracks are not passed on.
        override fun onTrack(transceiver: RtpTransceiver?) {
            val track = transceiver?.receiver?.track()
            if (track is VideoTrack) onRemoteVideoTrack(track)
        }

        // The remaining callbacks are not used by this session.
        override fun onAddStream(stream: MediaStream?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onDataChannel(channel: DataChannel?) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
    }

    private companion object {
        const val TAG = "WebRtc"
        const val STREAM_ID = "aavam"
    }
}

// ── SdpObserver as suspending calls ─────────────────────────────────────────

/** Runs [start] (createOffer/createAnswer) and returns the description it creates. */
private suspend fun awaitSdp(pc: PeerConnection, start: (SdpObserver) -> Unit): SessionDescription =
    suspendCancellableCoroutine { cont ->
        start(object : SdpObserver {
            // This observer is only given to create calls, so just the create callbacks resume the
            // coroutine, with the description or with the error text wrapped in
            // IllegalStateException.
            override fun onCreateSuccess(sdp: SessionDescription?) { cont.resume(checkNotNull(sdp)) }
            override fun onCreateFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
            override fun onSetSuccess() = Unit
            override fun onSetFailure(error: String?) = Unit
        })
    }

/**
 * The two helpers differ only in which set call receives the observer.
 */
private suspend fun awaitSetLocal(pc: PeerConnection, sdp: SessionDescription) = awaitSet { pc.setLocalDescription(it, sdp) }
private suspend fun awaitSetRemote(pc: PeerConnection, sdp: SessionDescription) = awaitSet { pc.setRemoteDescription(it, sdp) }

/**
 * Suspends until the set call reports back; only the set callbacks are used here.
 */
private suspend fun awaitSet(start: (SdpObserver) -> Unit): Unit = suspendCancellableCoroutine { cont ->
    start(object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetSuccess() { cont.resume(Unit) }
        // Failure reaches the suspended caller as IllegalStateException carrying the library's
        // error message.
        override fun onSetFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
    })
}
