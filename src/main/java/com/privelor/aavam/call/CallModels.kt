package com.privelor.aavam.call

/** The signalling doc's `state`, stored under [id]. */
enum class CallState(val id: String) {
    RINGING("ringing"),
    ACCEPTED("accepted"),
    DECLINED("declined"),
    ENDED("ended");

    /** Declined or ended: nothing more happens on this call. */
    fun isOver() = this == DECLINED || this == ENDED

    companion object {
        /** A missing or unknown state reads as ended. */
        fun from(id: String?) = entries.firstOrNull { it.id == id } ?: ENDED
    }
}

/** `matches/{matchId}/calls/{id}`. */
data class CallDoc(
    val id: String,
    val caller: String,
    val callee: String,
    val video: Boolean,
    val state: CallState,
    val offerSdp: String? = null,
    val answerSdp: String? = null,
    val createdAtMillis: Long = 0L,
)

/** The media link, as the peer connection reports it. */
enum class MediaState { CONNECTING, CONNECTED, RECONNECTING, FAILED }

data class CallControls(
    val micOn: Boolean = true,
    val cameraOn: Boolean = true,
    val frontCamera: Boolean = true,
    val speakerOn: Boolean = false,
)

/** An ICE candidate: one we gathered ([id] unset) or one from the `candidates` sub-collection ([from]). */
data class Candidate(
    val sdpMid: String,
    val sdpMLineIndex: Int,
    val sdp: String,
    val id: String = "",
    val from: String = "",
)

data class CallUiState(
    val otherName: String = "",
    val myUid: String = "",
    val call: CallDoc? = null,
    val media: MediaState = MediaState.CONNECTING,
    val controls: CallControls = CallControls(),
    val connectedAtMillis: Long = 0L,
    val error: String? = null,
) {
    /** A call is on screen: ringing either way, or under way. */
    val active: Boolean get() = call != null
    /** The other person is ringing us. */
    val incoming: Boolean get() = call != null && call.state == CallState.RINGING && call.callee == myUid
    /** We are ringing them. */
    val outgoing: Boolean get() = call != null && call.state == CallState.RINGING && call.caller == myUid
}
