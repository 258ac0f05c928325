package com.privelor.aavam

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import com.privelor.aavam.notify.AavamMessagingService
import com.privelor.aavam.server.BackendClient
import com.privelor.aavam.server.BackendServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Drives MainActivity under Robolectric as a person would: the start command (RunApp) and the tests share it. */
class AppDriver(private val rule: ComposeTestRule) {
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch(intent: Intent? = null) = apply {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        settle()
    }

    fun relaunch() = apply { scenario?.close(); launch() }

    fun close() { scenario?.close(); scenario = null }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var out: T? = null
        scenario!!.onActivity { out = block(it) }
        @Suppress("UNCHECKED_CAST") return out as T
    }

    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    /** Lets [ms] of the app's time pass (countdowns, timeouts). */
    fun pass(ms: Long) = apply {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction? {
        for (merged in listOf(true, false)) {
            val nodes = rule.onAllNodes(matcher, useUnmergedTree = !merged).fetchSemanticsNodes()
            if (nodes.isNotEmpty()) return rule.onAllNodes(matcher, useUnmergedTree = !merged)[0]
        }
        return null
    }

    private fun label(text: String) = hasText(text, substring = true) or hasContentDescription(text) or hasTestTag(text)

    /** Waits (real time, while the back end answers) until [text] shows; fails after [timeoutMs]. */
    fun waitFor(text: String, timeoutMs: Long = 15_000): SemanticsNodeInteraction = waitUntil("\"$text\" to show", timeoutMs) { find(label(text)) }

    fun <T : Any> waitUntil(what: String, timeoutMs: Long = 15_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            probe()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what. Screen:\n${tree()}")
            Thread.sleep(40)
        }
    }

    fun shows(text: String): Boolean = runCatching { settle(); find(label(text)) != null }.getOrDefault(false)

    /** Clicks the control that carries [text] (its text, description or tag). */
    fun click(text: String) = apply {
        val node = waitUntil("\"$text\" to click") { find(label(text) and hasClickAction()) ?: find(label(text)) }
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }

    /** Long-presses the element that carries [text] (selects a message). */
    fun longClick(text: String) = apply {
        waitFor(text).performTouchInput { longClick() }
        settle()
    }

    /** Types into the field found by its text, placeholder, label or tag ("focused": the field that has focus, else the only one). */
    fun type(field: String, text: String) = apply {
        val node = waitUntil("field \"$field\"") {
            if (field == "focused") find(hasSetTextAction() and isFocused()) ?: find(hasSetTextAction()) else find(hasSetTextAction() and label(field))
        }
        runCatching { node.performScrollTo() }
        node.performTextReplacement(text)
        settle()
    }

    fun back() = apply { onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle() }

    /** Answers the photo picker (the last activity started for a result) with [file]. */
    fun pickPhoto(file: File) = apply {
        onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult ?: throw AssertionError("No picker is open")
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        settle()
    }

    /** Delivers a push with [data] to the app's messaging service, as the host does. */
    fun push(data: Map<String, String>) = apply {
        val bundle = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }
        Robolectric.setupService(AavamMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
        settle()
    }

    fun tree(): String = runCatching { rule.onRoot().printToString(Int.MAX_VALUE) }.getOrElse { "(no screen: $it)" }

    /** Draws the screen into a PNG (under @GraphicsMode(NATIVE)). */
    fun screenshot(file: File) = onActivity { a ->
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** One back end for the whole JVM: the one named by -Dserver=host:port, else one started here. */
        val server: BackendServer? by lazy {
            val named = System.getProperty("server")?.takeIf { it.isNotBlank() }
            if (named != null) { BackendClient.address = named; null }
            else BackendServer(0).start().also { BackendClient.address = it.address }
        }
    }
}
