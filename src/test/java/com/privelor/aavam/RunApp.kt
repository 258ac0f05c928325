package com.privelor.aavam

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: launches MainActivity under Robolectric and performs the actions of -Dactions, one phone per
 * run (see README). After each action it prints the screen's UI tree and writes target/screens/NN-action.png.
 * Actions, separated by "|" (or one a line in a file given as -Dactions=@file, which is followed until a line "end"):
 *   click:TEXT  hold:TEXT (long press)  type:FIELD=TEXT (FIELD "focused": the focused field)  wait:TEXT  back
 *   pass:MILLIS  relaunch  photo:FILE  push:k=v,k=v
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class RunApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        AppDriver.server
        val app = AppDriver(rule).launch()
        val out = File(System.getProperty("screens") ?: "target/screens")
        var n = 0
        fun show(what: String) {
            println("== ${n} $what\n${app.tree()}")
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
