/*
 * Drives the profile wizard for a fresh user through every step with a generated image, then
 * checks the saved profile and the profileComplete flag, and separately checks that typed basics
 * survive a relaunch. Native graphics mode lets Bitmap encode a real PNG for the photo picker.
 */
package com.privelor.aavam.profile

import android.graphics.Bitmap
import android.graphics.Color
import com.privelor.aavam.AppTest
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileWizardTest : AppTest() {
    /**
     * The temporary folder and the photos in it are deleted after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes a 60 by 80 solid red PNG to pick as the profile photo.
     */
    private fun photo(): File = File.createTempFile("face", ".png", tmp.root).also { f ->
        f.outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A single user past consent, status and assessment: the router sends them to the wizard. */
    private fun toWizard(): String {
        val uid = signIn()
        app.waitFor("I understand — begin")
        // profileComplete is left unset, so after consent the user is routed to the wizard.
        server.store.update("users/$uid", mapOf("status" to "single", "assessmentComplete" to true, "state" to "discovery"))
        app.click("I understand — begin").waitFor("Add your photos")
        return uid
    }

    private fun addPhoto() = app.click("Add photos").pickPhoto(photo()).waitFor("Main photo")

    private fun basics() = app.type("First name", "Asha").type("Age (18", "29").click("Woman")
        .type("A few lines about you", "I love long walks and good books.")

    @Test fun theWizardWalksEveryStepUploadsThePhotoAndLandsOnTheFeed() {
        val uid = toWizard()
        addPhoto()
        app.click("Next").waitFor("About you")
        basics().click("Next").waitFor("A little more (optional)")
        // A district goes with its state: clearing the state clears it too.
        app.click("Vegetarian").click("Kerala").click("Kottayam").click("Kerala").click("Next").waitFor("Your interests")
        app.click("Hiking").click("Reading").click("Cooking").click("Next").waitFor("Who you'd like to meet")
        // Uploading the photo and saving can take a while, so the wait for the feed is longer.
        app.click("Man").click("I'm here for a real").click("Next").waitFor("Discover", 30_000)
        val p = server.store.get("profiles/$uid")!!
        check(p["displayName"] == "Asha" && (p["age"] as Number).toInt() == 29 && p["gender"] == "woman") { p }
        check((p["photos"] as List<*>).size == 1 && (p["hobbies"] as List<*>).toSet() == setOf("hiking", "reading", "cooking")) { p }
        // State and district are absent because deselecting the state also cleared the district
        // chosen under it.
        check((p["attributes"] as Map<*, *>).let { it["diet"] == "vegetarian" && "state" !in it && "district" !in it } && (p["seeking"] as Map<*, *>)["genders"] == listOf("man")) { p }
        check(server.store.get("users/$uid")!!["profileComplete"] == true)
    }

    @Test fun aTypedDraftIsRestoredAfterRelaunch() {
        toWizard()
        addPhoto()
        app.click("Next").waitFor("About you")
        // Waits before relaunching so that the typed fields have time to reach the saved draft.
        basics().pass(600)
        // The restored draft resumes at the photos step without a photo, so one is added again
        // before the basics can be checked.
        app.relaunch().waitFor("Add your photos")
        addPhoto()
        app.click("Next").waitFor("About you")
        app.waitFor("Asha"); app.waitFor("29"); app.waitFor("I love long walks")
    }
}
