/*
 * Draws the full-screen call UI from a CallViewModel and asks for runtime permissions before a
 * call is started or answered. CallOverlay collects the view model's state and remote video flows.
 * From the call's video flag, media state and incoming flag it chooses which caller block, video
 * surfaces and control row to compose, and every button calls back into the view model.
 * rememberMediaGate keeps one pending action across the permission dialog, so rememberCallStarter
 * and the Answer button run vm.start or vm.accept only when the microphone has not been denied.
 * VideoSurface hands each SurfaceViewRenderer to the view model to attach and detaches it when
 * Compose releases the view.
 */
package com.privelor.aavam.call

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.privelor.aavam.R
import com.privelor.aavam.notify.AavamMessagingService
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.sageDark
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText
import com.privelor.aavam.ui.theme.terracotta
import kotlinx.coroutines.delay
import java.util.Locale
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Translucent white fill for mic and camera buttons while on and for the speaker while off; the
 * other state uses opaque white with a softText tint.
 */
private val ON_SURFACE = Color.White.copy(alpha = 0.16f)

/**
 * Requests RECORD_AUDIO (+ CAMERA for video, + POST_NOTIFICATIONS on Android 13+) before running
 * the given action. The action runs unless the microphone was denied.
 */
@Composable
private fun rememberMediaGate(): (video: Boolean, then: () -> Unit) -> Unit {
    // Holds the action waiting on the permission dialog. Only one is kept, so a second request
    // made before the result arrives replaces the first. It is cleared before running so that a
    // later result cannot run it again.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = pending
        pending = null
        // The check is != false, not == true, because RECORD_AUDIO is missing from the result when
        // it was already granted and not asked for. Example: a video call with only CAMERA missing
        // gives {CAMERA: false}, the lookup is null, and the action still runs.
        if (result[Manifest.permission.RECORD_AUDIO] != false) action?.invoke()
    }
    // Keyed on context and launcher, so the returned lambda is rebuilt only when either of them
    // changes.
    return remember(context, launcher) {
        { video, then ->
            AavamMessagingService.ensureChannel(context)
            val needed = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (video) add(Manifest.permission.CAMERA)
                // POST_NOTIFICATIONS is requested only on API 33 (TIRAMISU) and above; older
                // versions skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            // Only permissions not yet granted are requested. Example: a video call with the
            // microphone already granted leaves [CAMERA], plus POST_NOTIFICATIONS on 33+ if it is
            // also ungranted.
            val missing = needed.filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            // With nothing missing, the action runs at once and synchronously, and pending is left
            // untouched.
            if (missing.isEmpty()) then() else {
                pending = then
                launcher.launch(missing.toTypedArray())
            }
        }
    }
}

/** Call buttons wrap their action in the same permission gate as [CallOverlay]. */
@Composable
fun rememberCallStarter(vm: CallViewModel): (video: Boolean) -> Unit {
    // Each caller gets its own gate and pending slot, separate from the one inside CallOverlay.
    val gate = rememberMediaGate()
    return remember(gate, vm) {
        { video: Boolean -> gate(video) { vm.start(video) } }
    }
}

/**
 * One component renders every call state — outgoing, incoming, connecting and active, video or
 * voice. It draws nothing when [CallViewModel.state] has no call.
 *
 * Video surfaces are shown only for a video call whose media is connected.
 */
@Composable
fun CallOverlay(vm: CallViewModel, otherPhoto: String?) {
    // Both flows stop collecting while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val remoteVideo by vm.remoteVideo.collectAsStateWithLifecycle()
    // Used by the Answer button, so accepting asks for the microphone, and for the camera on video
    // calls, before vm.accept.
    val gate = rememberMediaGate()
    // With no call, nothing is drawn at all, not even the dark background.
    val call = state.call ?: return

    Box(
        Modifier.fillMaxSize().background(Color(0xFF121412)),
        contentAlignment = Alignment.TopStart,
    ) {
        // REMOTE VIDEO — a full-bleed renderer, behind all controls, shown once a track exists.
        if (call.video && state.media == MediaState.CONNECTED) {
            // remoteVideo can still be null after media connects. Until a track arrives, only the
            // dark background shows behind the controls.
            remoteVideo?.let {
                VideoSurface(vm, it, Modifier.fillMaxSize(), fill = true)
            }
        }

        // Inset padding applies only to the controls column; the remote video behind it stays
        // full-bleed under the system bars.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))

            // Identity + status. Hidden behind the video once it is carrying the screen.
            if (!(call.video && state.media == MediaState.CONNECTED)) {
                // Shown for voice calls and for video calls in every media state except CONNECTED,
                // so the status line stays visible during RECONNECTING and FAILED.
                CallerBlock(
                    name = state.otherName,
                    photo = otherPhoto,
                    line = statusLine(state),
                )
            }

            // The weighted spacer pushes the preview and controls to the bottom of the column.
            Spacer(Modifier.weight(1f))

            // LOCAL PREVIEW — small cutout, once a local track exists.
            if (call.video && state.media == MediaState.CONNECTED) {
                LocalPreview(vm, state)
                Spacer(Modifier.height(16.dp))
            }

            // While incoming, only Answer and Decline show. Outgoing, connecting and connected
            // calls all get ActiveControls.
            if (state.incoming) {
                // Accept goes through the gate but decline does not, so declining never triggers a
                // permission prompt.
                IncomingControls(
                    video = call.video,
                    onAccept = { gate(call.video) { vm.accept() } },
                    onDecline = vm::decline,
                )
            } else {
                ActiveControls(state, vm, video = call.video)
            }
            Spacer(Modifier.height(28.dp))
        }

        // A failure is shown at the top; tapping it dismisses it.
        state.error?.let { error ->
            Text(
                error,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .fillMaxWidth()
                    .clickable(onClick = vm::clearError)
                    .padding(12.dp),
                color = terracotta,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The order of branches sets precedence: incoming and outgoing win over media state, so an
 * outgoing call shows "Calling…" whatever the media state. Every other case, including CONNECTED,
 * shows the clock. The function is composable only because Duration is.
 */
@Composable
private fun statusLine(state: CallUiState): String {
    // Returns an empty line when there is no call.
    val call = state.call ?: return ""
    return when {
        state.incoming -> if (call.video) "Incoming video call" else "Incoming call"
        state.outgoing -> "Calling…"
        state.media == MediaState.CONNECTING -> "Connecting…"
        state.media == MediaState.RECONNECTING -> "Reconnecting…"
        state.media == MediaState.FAILED -> "Couldn't connect"
        else -> Duration(state.connectedAtMillis)
    }
}

/** Live `m:ss` call clock counting from [since]; "Connected" while [since] is 0. */
@Composable
private fun Duration(since: Long): String {
    // Returns before remember and LaunchedEffect, so the ticking state exists only once a connect
    // time has been set.
    if (since == 0L) return "Connected"
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts when since changes. delay is cancellable, so the loop ends when the effect leaves
    // composition. Each tick writes now, which recomposes the text.
    LaunchedEffect(since) {
        while (true) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Example: since is 125_400 ms before now, giving 125 s and "2:05". A negative difference
    // clamps to 0. Minutes do not roll into hours, so 3725 s shows "62:05".
    val seconds = ((now.longValue - since) / 1_000).coerceAtLeast(0)
    return "%d:%02d".format(Locale.getDefault(), seconds / 60, seconds % 60)
}

@Composable
private fun CallerBlock(name: String, photo: String?, line: String) {
    Box(
        Modifier.size(112.dp).clip(CircleShape).background(sageLight),
        contentAlignment = Alignment.Center,
    ) {
        if (photo != null) {
            AsyncImage(
                model = photo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Placeholder initial: the first character of the trimmed name, uppercased. A blank
            // name leaves the circle empty.
            Text(
                name.trim().take(1).uppercase(),
                color = sageDark,
                fontSize = 44.sp,
                fontFamily = FontFamily.Serif,
            )
        }
    }
    Spacer(Modifier.height(20.dp))
    Text(name, color = Color.White, fontSize = 26.sp, fontFamily = FontFamily.Serif)
    Spacer(Modifier.height(6.dp))
    Text(line, color = Color.White.copy(alpha = 0.62f), fontSize = 14.sp)
}

@Composable
private fun VideoSurface(
    vm: CallViewModel,
    track: VideoTrack,
    modifier: Modifier = Modifier,
    fill: Boolean,
    mirror: Boolean = false,
) {
    // Without an EGL context nothing is drawn.
    val eglContext = vm.eglContext ?: return
    // factory runs once per view instance; later recompositions only run update.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // Initialised on the view model's EGL context before being handed to
                // attachRenderer; null passes no renderer events listener.
                init(eglContext, null)
                // fill crops the video to cover the view. BALANCED mixes some cropping with some
                // letterboxing.
                setScalingType(
                    if (fill) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                    else RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
                )
                setMirror(mirror)
                setEnableHardwareScaler(true)
                // If attachRenderer returns false, the renderer is released at once. onRelease
                // still passes the view to detachRenderer when it leaves composition.
                if (!vm.attachRenderer(this, track)) release()
            }
        },
        // A switched camera changes the mirroring of the view already made.
        update = { view -> view.setMirror(mirror) },
        onRelease = { view -> vm.detachRenderer(view) },
    )
}

@Composable
private fun ColumnScope.LocalPreview(vm: CallViewModel, state: CallUiState) {
    // With no local track, the preview box is not drawn at all.
    val local = vm.localVideo ?: return
    // The whole cutout is the switch-camera control, and it stays tappable while the camera is
    // off.
    Box(
        modifier = Modifier
            .align(Alignment.End)
            .width(104.dp)
            .height(150.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black)
            .clickable { vm.switchCamera() }
            .semantics { contentDescription = "Switch camera" },
        contentAlignment = Alignment.Center,
    ) {
        // Mirroring follows frontCamera. When the camera turns off, the renderer leaves
        // composition and is detached; turning it back on builds and attaches a new renderer.
        if (state.controls.cameraOn) {
            VideoSurface(
                vm, local, Modifier.fillMaxSize(),
                fill = true, mirror = state.controls.frontCamera,
            )
        } else {
            Text("Camera off", color = mutedText, fontSize = 11.sp)
        }
    }
}

@Composable
private fun IncomingControls(video: Boolean, onAccept: () -> Unit, onDecline: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Decline sits on the left and Answer on the right, both 68 dp against the 60 dp default.
        RoundControl(
            res = R.drawable.ic_call_end,
            description = "Decline",
            background = terracotta,
            size = 68,
            onClick = onDecline,
        )
        RoundControl(
            res = if (video) R.drawable.ic_video else R.drawable.ic_call,
            description = "Answer",
            background = sageGreen,
            size = 68,
            onClick = onAccept,
        )
    }
}

@Composable
private fun ActiveControls(state: CallUiState, vm: CallViewModel, video: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mic and camera buttons go opaque white when off and translucent when on. The speaker
        // button is the reverse: white means on.
        RoundControl(
            res = R.drawable.ic_mic,
            description = if (state.controls.micOn) "Mute" else "Unmute",
            background = if (state.controls.micOn) ON_SURFACE else Color.White,
            tint = if (state.controls.micOn) Color.White else softText,
            onClick = vm::toggleMic,
        )
        // The camera toggle appears only for video calls.
        if (video) {
            RoundControl(
                res = R.drawable.ic_video,
                description = if (state.controls.cameraOn) "Turn camera off" else "Turn camera on",
                background = if (state.controls.cameraOn) ON_SURFACE else Color.White,
                tint = if (state.controls.cameraOn) Color.White else softText,
                onClick = vm::toggleCamera,
            )
        }
        RoundControl(
            res = R.drawable.ic_speaker,
            description = "Speaker",
            background = if (state.controls.speakerOn) Color.White else ON_SURFACE,
            tint = if (state.controls.speakerOn) softText else Color.White,
            onClick = vm::toggleSpeaker,
        )
        RoundControl(
            res = R.drawable.ic_call_end,
            description = "End call",
            background = terracotta,
            onClick = vm::hangUp,
        )
    }
}

@Composable
private fun RoundControl(
    res: Int,
    description: String,
    background: Color,
    tint: Color = Color.White,
    size: Int = 60,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(size.dp)
            .background(background, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 42% of the button size. Example: 60 gives 25.2 dp and 68 gives 28.56 dp.
        Image(
            painter = painterResource(res),
            contentDescription = description,
            modifier = Modifier.size((size * 0.42f).dp),
            colorFilter = ColorFilter.tint(tint),
        )
    }
}
