// Stand-in for org.webrtc's tracks, sources and camera capture (the native WebRTC engine, bound to
// the camera and microphone, can't run here): they hold no media. Only the members the call code uses.
package org.webrtc

import android.content.Context

open class MediaStreamTrack internal constructor(val id: String, internal val kind: String) {
    private var enabled = true
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = LinkedHashSet<VideoSink>()
    /** A renderer shows the track as one solid colour: the other phone's picture in one, this phone's camera in another. */
    fun addSink(sink: VideoSink) {
        sinks += sink
        (sink as? android.view.View)?.setBackgroundColor(if (id == "remote") 0xFF4F6D8A.toInt() else 0xFFB08A5A.toInt())
    }
    fun removeSink(sink: VideoSink) { sinks -= sink }
}

interface VideoSink

open class MediaSource internal constructor() {
    fun dispose() {}
}

class AudioSource : MediaSource()

class VideoSource : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

interface CapturerObserver

class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> = arrayOf("front", "back")
    fun isFrontFacing(deviceName: String) = deviceName == "front"
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?) = CameraVideoCapturer()
}

class CameraVideoCapturer internal constructor() {
    interface CameraEventsHandler
    interface CameraSwitchHandler

    fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) {}
    fun startCapture(width: Int, height: Int, framerate: Int) {}
    fun stopCapture() {}
    fun switchCamera(handler: CameraSwitchHandler?) {}
    fun dispose() {}
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}
