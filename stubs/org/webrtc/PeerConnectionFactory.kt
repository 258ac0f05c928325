// Stand-in for org.webrtc.PeerConnectionFactory, EglBase and the codec factories (the native WebRTC
// engine can't run here): it makes the stand-in peer connections, tracks and sources. Only the
// members the call code uses.
package org.webrtc

import android.content.Context

class PeerConnectionFactory internal constructor() {
    /**
     * Ignores the configuration and always returns a connection.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    fun dispose() {}

    class InitializationOptions internal constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        /**
         * Does nothing, so a factory can be built without it; the library needs this call first to
         * load its native code.
         */
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}
    fun release() {}

    companion object {
        @JvmStatic fun create() = EglBase()
    }
}
