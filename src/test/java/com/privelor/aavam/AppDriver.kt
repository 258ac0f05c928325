package com.privelor.aavam

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.privelor.aavam.notify.AavamMessagingService
import com.privelor.aavam.server.BackendClient
import com.privelor.aavam.server.BackendServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.time.LocalDate

/** Drives MainActivity under Robolectric as a person would: the start command (RunApp) and the tests share it. */
class AppDriver(private val rule: ComposeTestRule) {
    private var scenario: ActivityScenario<MainActivity>? = null
    private var answered: ShadowActivity.PermissionsRequest? = null
    private val posted = HashMap<Notification, Int>()
    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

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

    /** Lets [ms] of the app's time pass (countdowns, timeouts, and the screens' own clocks). */
    fun pass(ms: Long) = apply {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(ms)
        settle()
    }

    /** The windows of the app, bottom first: the activity's, then each dialog or popup above it. */
    private fun windows(): List<View> {
        val all = WindowManagerGlobal.getInstance().windowViews
        return all.drop(onActivity { all.indexOf(it.window.decorView) }.coerceAtLeast(0))
    }

    /** The indices of [nodes] from the bottom up: by window, then in drawing order. */
    private fun bottomUp(nodes: List<SemanticsNode>): List<Int> {
        val windows = windows()
        return nodes.indices.sortedBy { windows.indexOf((nodes[it].root as View).rootView) }
    }

    /** The topmost node that [matcher] finds, as a person sees it: in the newest window, then the last drawn. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction? {
        for (merged in listOf(true, false)) {
            val nodes = rule.onAllNodes(matcher, useUnmergedTree = !merged).fetchSemanticsNodes()
            if (nodes.isNotEmpty()) return rule.onAllNodes(matcher, useUnmergedTree = !merged)[bottomUp(nodes).last()]
        }
        return null
    }

    private fun label(text: String, exactly: Boolean = false) = hasText(text, substring = !exactly) or hasContentDescription(text) or hasTestTag(text)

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

    /** Clicks the control that carries [text] (its text, description or tag), one that reads exactly [text] first. */
    fun click(text: String) = apply {
        val node = waitUntil("\"$text\" to click") { find(label(text, exactly = true) and hasClickAction()) ?: find(label(text) and hasClickAction()) ?: find(label(text)) }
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

    /** Answers the open permission request as the phone's dialog does, granting or refusing all it asks; returns what it asked. */
    fun answerPermissions(grant: Boolean): List<String> = onActivity { a ->
        val req = shadowOf(a).lastRequestedPermission?.takeIf { it !== answered } ?: throw AssertionError("No permission request is open")
        answered = req
        val asked = req.requestedPermissions
        shadowOf(a.application).run { if (grant) grantPermissions(*asked) else denyPermissions(*asked) }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The dialog is an activity started for a result: its result ends the request, so the next one can open.
        shadowOf(a).receiveResult(a.packageManager.buildRequestPermissionsIntent(asked), Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { result }))
        asked.toList()
    }.also { settle() }

    /** Gives the phone a last known coarse fix, from the network provider the app reads first. */
    fun location(lat: Double, lng: Double) = apply {
        val lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lng })
    }

    /** Sets the open date picker to [date] and presses its OK. */
    fun pickDate(date: LocalDate) = apply {
        val picker = (ShadowDialog.getLatestDialog() as? DatePickerDialog)?.takeIf { it.isShowing } ?: throw AssertionError("No date picker is open")
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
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
        notifications()
    }

    /** The notifications the app has posted and not taken down, oldest first. */
    fun notifications(): List<StatusBarNotification> =
        shadowOf(manager).activeNotifications.sortedBy { posted.getOrPut(it.notification) { posted.size } }

    /** Taps the newest notification whose title or text holds [text]: it goes, and the app on top gets its intent, as the host gives it. */
    fun tapNotification(text: String) = apply {
        val n = notifications().lastOrNull { n -> listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { "${n.notification.extras.getCharSequence(it)}".contains(text) } }
            ?: throw AssertionError("No notification holds \"$text\"")
        if (n.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(n.tag, n.id)
        // MainActivity is singleTop and on top: paused, it gets the intent in onNewIntent, then resumes.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, shadowOf(n.notification.contentIntent).savedIntent) }
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        settle()
    }

    /** Every window's tree: the screen, then each dialog or popup above it. */
    fun tree(): String = runCatching {
        val roots = rule.onAllNodes(isRoot()).fetchSemanticsNodes()
        val trees = bottomUp(roots).map { rule.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE) }
        // A platform dialog has no Compose tree: it is named.
        val others = windows().filter { v -> roots.none { (it.root as View).rootView === v } }
            .map { v -> "(window: ${ShadowDialog.getShownDialogs().firstOrNull { it.window?.decorView === v }?.javaClass?.simpleName ?: v.javaClass.simpleName})" }
        (trees + others).joinToString("\n")
    }.getOrElse { "(no screen: $it)" }

    /** Draws the screen into a PNG (under @GraphicsMode(NATIVE)), each dialog or popup over it where its window sits. */
    fun screenshot(file: File) = onActivity { a ->
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        v.draw(canvas)
        for (w in windows().drop(1)) {
            val lp = w.layoutParams as WindowManager.LayoutParams
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            val at = Rect().also { Gravity.apply(lp.gravity, w.width, w.height, Rect(0, 0, b.width, b.height), lp.x, lp.y, it) }
            canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); w.draw(canvas); canvas.restore()
        }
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
