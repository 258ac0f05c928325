package com.privelor.aavam.call

import android.app.Application
import android.media.AudioManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Drives ONE 1:1 call for the match it was created for.
 *
 *   observeIncoming  — while idle, always listening for the CALLEE role
 *                      (a call where the other person rang you).
 *   start            — CALLER: createCall (writes the offer), then watch.
 *   accept           — CALLEE: set remote offer, answer, acceptCall.
 *   watch            — follow the live doc: seat the answer (caller side),
 *                      apply remote candidates, end the UI the moment the
 *                      state is terminal.
 *
 * The caller is also subject to a ring timeout (45s of RINGING → give up
 * so an unanswered call doesn't ring forever).
 */
class CallViewModel(
    app: Application,
    /** The match this call belongs to. */
    private val matchId: String,
    /** The other person's uid. */
    private val otherUid: String,
    private val otherName: String,
    private val repo: CallRepository = CallRepository(),
) : AndroidViewModel(app) {

    /**
     * myUid is empty when the repository has no signed-in uid.
     */
    private val _state = MutableStateFlow(CallUiState(otherName = otherName, myUid = repo.uid.orEmpty()))
    val state: StateFlow<CallUiState> = _state.asStateFlow()

    /** The peer's live video. Null when no one's on camera / we're audio-only. */
    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo.asStateFlow()

    private val audio = app.getSystemService(AudioManager::class.java)
    private var priorAudioMode = AudioManager.MODE_NORMAL

    /** The WebRTC session for the current call. Null between calls. */
    private var session: WebRtcSession? = null
    private var ringTimeoutJob: Job? = null
    private var docJob: Job? = null
    private var candidateJob: Job? = null
    /** Our candidates gathered while the offer was made, before the call doc had an id. */
    private val unsentCandidates = ArrayList<Candidate>()

    /** The local preview, for the full-screen renderer. Null in audio-only
     *  calls / before the session exists. */
    val localVideo: VideoTrack? get() = session?.localVideoTrack
    /** The renderer context of the current session. */
    val eglContext: EglBase.Context? get() = session?.eglBase?.eglBaseContext

    init {
        // Ambient listener for someone calling US.
        viewModelScope.launch {
            repo.observeIncoming(matchId).collect { incoming ->
                if (incoming == null) return@collect
                // Don't clobber a call the user is already in.
                if (_state.value.call != null) return@collect
                // We placed this one ourselves — it is not incoming.
                if (incoming.caller == repo.uid) return@collect
                // Seats the call so the UI rings; watching straight away brings later snapshots,
                // including the offer, before accept.
                _state.update { it.copy(call = incoming) }
                watch(incoming.id)
            }
        }
    }

    // ——— Outgoing ———

    /** CALLER: start a call with [video]. */
    fun start(video: Boolean) {
        // Only one call at a time; an incoming or ongoing call blocks placing another.
        if (_state.value.call != null) return
        _state.update { it.copy(media = MediaState.CONNECTING, error = null) }
        viewModelScope.launch {
            try {
                val servers = repo.iceServers()
                val session = newSession(servers, video)
                session.start()
                val offer = session.createOffer()
                // The doc is created only after the offer exists, so a callee always finds an
                // offer to answer.
                val callId = repo.create(matchId, otherUid, video, offer)
                enterCallAudioMode(video)
                _state.update {
                    it.copy(
                        call = CallDoc(callId, repo.uid.orEmpty(), otherUid, video, CallState.RINGING),
                        controls = it.controls.copy(speakerOn = video),
                    )
                }
                unsentCandidates.forEach { repo.addCandidate(matchId, callId, it) }
                unsentCandidates.clear()
                watch(callId)
                armRingTimeout(callId)
            } catch (e: Exception) {
                Log.w(TAG, "start failed", e)
                // No repo.end here, because the failure may come before a call id exists.
                teardown()
                _state.update { it.copy(error = "Couldn't start the call.") }
            }
        }
    }

    private fun armRingTimeout(callId: String) {
        ringTimeoutJob?.cancel()
        ringTimeoutJob = viewModelScope.launch {
            delay(RING_SECONDS * 1000L)
            // Fires only if nobody answered: 45 × 1000 = 45000 ms after placement. Acceptance
            // cancels this job first.
            if (_state.value.call?.state == CallState.RINGING) {
                repo.end(matchId, callId)  // timed out — end it ourselves
                finish()
            }
        }
    }

    // ——— Incoming ———

    /** CALLEE: answer the ringing call riding in [_state]. */
    fun accept() {
        val call = _state.value.call ?: return
        val offer = call.offerSdp
        // No session is opened yet; the user taps accept again once a snapshot brings the offer.
        if (offer == null) {
            // Doc not hydrated yet — a snapshot will re-deliver it.
            _state.update { it.copy(error = "Connecting…") }
            return
        }
        viewModelScope.launch {
            try {
                val servers = repo.iceServers()
                val session = newSession(servers, call.video)
                session.start()
                // The candidate listener dropped the caller's candidates while no session existed;
                // restarted now, its first snapshot delivers them all again.
                watch(call.id)
                session.setRemoteOffer(offer)
                val answer = session.createAnswer()
                repo.accept(matchId, call.id, answer)
                enterCallAudioMode(call.video)
                _state.update { it.copy(controls = it.controls.copy(speakerOn = call.video)) }
            } catch (e: Exception) {
                Log.w(TAG, "accept failed", e)
                // Ends the doc so the caller stops ringing rather than waiting for the timeout.
                repo.end(matchId, call.id)
                teardown()
                _state.update { it.copy(error = "Couldn't join the call.") }
            }
        }
    }

    fun decline() {
        val call = _state.value.call ?: return
        viewModelScope.launch { repo.decline(matchId, call.id) }
        // Local teardown doesn't wait for the write; finish cancels only the watcher jobs, not
        // this launch.
        finish()
    }

    /** Hang up our call: end the signal doc (which tells the peer), then
     *  tear down locally. */
    fun hangUp() {
        val call = _state.value.call ?: return
        viewModelScope.launch { repo.end(matchId, call.id) }
        finish()
    }

    // ——— Live doc + ICE ———

    private fun watch(callId: String) {
        // Only one call's doc and candidates are followed; a new watch replaces the old
        // collectors.
        docJob?.cancel()
        docJob = viewModelScope.launch {
            repo.observe(matchId, callId).collect { doc ->
                if (doc == null) return@collect
                // Read the previous doc before overwriting it; the answer check below needs to see
                // answerSdp go from null to set, and would never fire against the new doc.
                val prev = _state.value.call
                _state.update { it.copy(call = doc) }

                // CALLER: the one-and-only answer seating.
                if (doc.caller == repo.uid &&
                    doc.state == CallState.ACCEPTED &&
                    prev?.answerSdp == null && doc.answerSdp != null
                ) {
                    // Answered, so the ring timeout must not end this call.
                    ringTimeoutJob?.cancel()
                    // setRemoteDescription can throw on a bad/late SDP — never
                    // let that detonate the collector coroutine.
                    try { session?.setRemoteAnswer(doc.answerSdp) }
                    catch (t: Throwable) { Log.w(TAG, "setRemoteAnswer failed", t) }
                }
                // A terminal state from either side (hang-up, decline, timeout) tears down here,
                // which also cancels this collector.
                if (doc.state.isOver()) finish()
            }
        }
        candidateJob?.cancel()
        candidateJob = viewModelScope.launch {
            repo.observeCandidates(matchId, callId).collect { c ->
                session?.addRemoteCandidate(c)
            }
        }
    }

    // ——— Controls ———

    fun toggleMic() {
        // With no session, only the UI flag flips; the state value stays the source of truth.
        val on = !_state.value.controls.micOn
        session?.setMicEnabled(on)
        _state.update { it.copy(controls = it.controls.copy(micOn = on)) }
    }

    fun toggleCamera() {
        val on = !_state.value.controls.cameraOn
        session?.setCameraEnabled(on)
        _state.update { it.copy(controls = it.controls.copy(cameraOn = on)) }
    }

    fun switchCamera() {
        session?.switchCamera()
        _state.update { it.copy(controls = it.controls.copy(frontCamera = !it.controls.frontCamera)) }
    }

    fun toggleSpeaker() {
        val on = !_state.value.controls.speakerOn
        // Routes audio directly, without going through the session.
        audio?.isSpeakerphoneOn = on
        _state.update { it.copy(controls = it.controls.copy(speakerOn = on)) }
    }

    fun clearError() { _state.update { it.copy(error = null) } }

    // ——— Audio routing ———

    private fun enterCallAudioMode(video: Boolean) {
        val am = audio ?: return
        // Remembered so restoreAudioMode can put back whatever mode was active before the call.
        priorAudioMode = am.mode
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // Voice defaults to the EARPIECE (phone to the ear); video to speaker.
        am.isSpeakerphoneOn = video
    }

    private fun restoreAudioMode() {
        val am = audio ?: return
        // Speakerphone is forced off before the mode is restored, so it doesn't stay on outside
        // the call.
        am.isSpeakerphoneOn = false
        am.mode = priorAudioMode
    }

    // ——— Session lifecycle ———

    private fun newSession(servers: List<CallRepository.IceServer>, video: Boolean): WebRtcSession {
        // Closes any earlier session and clears the remote track, so at most one session is open
        // at a time.
        teardown() // never stack two sessions
        val session = WebRtcSession(
            appContext = getApplication<Application>().applicationContext,
            iceServers = servers,
            video = video,
            onLocalCandidate = { c ->
                _state.value.call?.id?.let { callId ->
                    viewModelScope.launch { repo.addCandidate(matchId, callId, c) }
                } ?: unsentCandidates.add(c) // gathered before the call doc exists: posted by start()
            },
            onConnectionChange = { media ->
                _state.update {
                    it.copy(
                        media = media,
                        // Stamp the instant we truly connect, once — the UI
                        // times the call off this, not off placement.
                        connectedAtMillis = if (media == MediaState.CONNECTED && it.connectedAtMillis == 0L)
                            System.currentTimeMillis() else it.connectedAtMillis,
                    )
                }
            },
            onRemoteVideoTrack = { track -> _remoteVideo.value = track },
        )
        this.session = session
        return session
    }

    /** Stop all watchers, close the session, restore audio and reset the
     *  call part of the UI state. */
    private fun finish() {
        // Watchers stop first, so a late snapshot cannot seat an answer on a session that is being
        // closed.
        ringTimeoutJob?.cancel()
        docJob?.cancel()
        candidateJob?.cancel()
        teardown()
        restoreAudioMode()
        _state.update {
            it.copy(
                call = null,
                media = MediaState.CONNECTING,
                controls = CallControls(),
                connectedAtMillis = 0L,
            )
        }
    }

    // ——— Renderer plumbing (held by the UI view) ———

    fun attachRenderer(view: SurfaceViewRenderer, track: VideoTrack): Boolean =
        session?.attach(view, track) ?: false

    fun detachRenderer(view: SurfaceViewRenderer) {
        session?.detach(view)
    }

    private fun teardown() {
        _remoteVideo.value = null
        unsentCandidates.clear()
        session?.close()
        session = null
    }

    override fun onCleared() {
        // Leaving the call screen by ANY destructive route — including the
        // system back button popping it off the backstack without the user
        // ever tapping hang-up — would otherwise leave the call's signal
        // doc sitting in a live state. This is the safety net for that case.
        _state.value.call?.takeUnless { it.state.isOver() }?.let {
            // viewModelScope is already cancelled by the time onCleared runs, so the end write
            // goes through endDetached instead of a launch.
            repo.endDetached(matchId, it.id)
        }
        ringTimeoutJob?.cancel()
        docJob?.cancel()
        candidateJob?.cancel()
        teardown()
        restoreAudioMode()
        super.onCleared()
    }

    private companion object {
        const val TAG = "Call"
        const val RING_SECONDS = 45
    }

}
