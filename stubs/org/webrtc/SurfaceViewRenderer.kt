// Stand-in for org.webrtc.SurfaceViewRenderer and RendererCommon (the native WebRTC engine can't
// run here): a plain View that draws one solid colour where the video would be, mirrored when asked. Only the members
// the call code uses.
package org.webrtc

import android.content.Context
import android.view.View

class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    init { setBackgroundColor(0xFF3B4A40.toInt()) }

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setMirror(mirror: Boolean) { scaleX = if (mirror) -1f else 1f }
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun release() {}
}

class RendererCommon {
    interface RendererEvents
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
