package com.privelor.aavam

import android.app.Notification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.LocalDate

/**
 * The start command: launches MainActivity under Robolectric and performs the actions of -Dactions, one phone per
 * run (see README). After each action it prints every window's UI tree (the screen, then each dialog or popup above it)
 * and the notifications posted, and writes target/screens/NN-action.png. It runs once: a rerun in the same JVM fails.
 * Actions, separated by "|" (or one a line in a file given as -Dactions=@file, which is followed until a line "end"):
 *   click:TEXT  hold:TEXT (long press)  type:FIELD=TEXT (FIELD "focused": the focused field)  wait:TEXT  back
 *   pass:MILLIS  relaunch  photo:FILE  push:k=v,k=v  allow  deny (answer the permission dialog)
 *   location:LAT,LNG (the phone's last known fix)  date:YYYY-MM-DD (answer the date picker)  notification:TEXT (tap it)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class RunApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        // Surefire's rerun, meant for the tests under load, would replay every action from the top.
        check(System.getProperty("aavam.started") == null) { "The start command runs once; it is not started again" }
        System.setProperty("aavam.started", "true")
        AppDriver.server
        // The host records no sound, so it plays every recording for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val app = AppDriver(rule).launch()
        val out = File(System.getProperty("screens") ?: "target/screens")
        var n = 0
        fun show(what: String) {
            println("== ${n} $what\n${app.tree()}")
            app.notifications().forEach { println("notification [${it.notification.channelId}] ${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
            app.screenshot(File(out, "%02d-%s.png".format(n++, what.replace(Regex("[^A-Za-z0-9]+"), "_").take(40))))
        }
        show("start")
        for (action in actions()) {
            val (verb, arg) = action.split(":", limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
            when (verb) {
                "click" -> app.click(arg)
                "hold" -> app.longClick(arg)
                "type" -> app.type(arg.substringBefore("="), arg.substringAfter("="))
                "wait" -> app.waitFor(arg, 60_000)
                "back" -> app.back()
                "pass" -> app.pass(arg.toLong())
                "relaunch" -> app.relaunch()
                "photo" -> app.pickPhoto(File(arg))
                "push" -> app.push(arg.split(",").associate { it.substringBefore("=") to it.substringAfter("=") })
                "allow" -> app.answerPermissions(grant = true)
                "deny" -> app.answerPermissions(grant = false)
                "location" -> app.location(arg.substringBefore(",").toDouble(), arg.substringAfter(",").toDouble())
                "date" -> app.pickDate(LocalDate.parse(arg))
                "notification" -> app.tapNotification(arg)
                else -> error("Unknown action: $action")
            }
            show(action)
        }
        app.close()
    }

    private fun actions(): Sequence<String> {
        val spec = System.getProperty("actions").orEmpty()
        if (!spec.startsWith("@")) return spec.split("|").filter { it.isNotBlank() }.asSequence()
        val reader = File(spec.drop(1)).bufferedReader()
        return generateSequence {
            var line = reader.readLine()
            while (line == null) { Thread.sleep(200); line = reader.readLine() }
            line.takeUnless { it.trim() == "end" }
        }.filter { it.isNotBlank() }
    }
}
