/*
 * Tests the edit-profile and edit-preferences screens reached from the feed's ◍ menu, starting
 * from a user whose documents are seeded as a finished single profile already on the feed. Each
 * test edits through the UI, saves, and checks the profile or location document in the store. The
 * location test walks through a refused permission, a granted one with a fix, turning sharing off,
 * and a grant with no fix.
 */
package com.privelor.aavam.profile

import android.Manifest
import android.location.LocationManager
import com.privelor.aavam.AppTest
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ProfileEditTest : AppTest() {
    /** A single user with a finished profile, on the feed. */
    private fun onFeed(): String {
        val uid = signIn()
        app.waitFor("I understand — begin")
        // Marking status, assessment, profile and intent as done lets the consent button lead
        // straight to the feed.
        server.store.update("users/$uid", mapOf("status" to "single", "assessmentComplete" to true,
            "profileComplete" to true, "intentAccepted" to true, "state" to "discovery"))
        server.store.set("profiles/$uid", mapOf("displayName" to "Asha", "age" to 29L, "gender" to "woman",
            "bio" to "I love long walks and good books.", "photos" to listOf<String>(),
            "hobbies" to listOf("hiking", "reading", "cooking"),
            "seeking" to mapOf("genders" to listOf("man"), "ageMin" to 24L, "ageMax" to 35L, "maxDistanceKm" to null),
            "attributes" to mapOf<String, Any>(),
            "preferences" to mapOf("diet" to listOf("vegetarian"), "smoking" to listOf("never"))))
        app.click("I understand — begin").waitFor("Discover")
        return uid
    }

    /**
     * Opens a menu entry and waits for text that proves its page loaded.
     */
    private fun open(item: String, title: String) = app.click("◍").click(item).waitFor(title)

    private fun prefs(uid: String) = server.store.get("profiles/$uid")!!["preferences"] as Map<*, *>

    @Test fun editProfileFromTheFeedMenuSavesBioAndHobbies() {
        val uid = onFeed()
        open("Edit profile", "I love long walks")
        app.type("I love long walks", "Quiet mornings, loud music.").click("Chess").click("Save").waitFor("Discover")
        val p = server.store.get("profiles/$uid")!!
        // The trailing lambda puts the stored profile into the failure message.
        check(p["bio"] == "Quiet mornings, loud music." && "chess" in (p["hobbies"] as List<*>) && p["displayName"] == "Asha") { p }
    }

    @Test fun aClearedPreferenceStaysCleared() {
        val uid = onFeed()
        open("Edit preferences", "Your preferences")
        // Tapping the already-selected chip deselects it, and the diet key must then be gone from
        // preferences rather than kept as an empty list.
        app.click("Vegetarian").click("Save").waitFor("Discover")
        check(prefs(uid) == mapOf("smoking" to listOf("never"))) { prefs(uid) }
        open("Edit preferences", "Your preferences")
        // Saving again without changes must not bring the diet key back.
        app.click("Save").waitFor("Discover")
        check(prefs(uid) == mapOf("smoking" to listOf("never"))) { prefs(uid) }
    }

    @Test fun sharingLocationSendsTheFixAndOffClearsIt_refusedOrNoFixStaysOff() {
        val uid = onFeed()
        open("Edit preferences", "Your preferences")
        val share = "Share my approximate location"
        fun located() = server.store.get("locations/$uid") != null
        // Refused: stays off.
        check(app.click(share).answerPermissions(grant = false) == listOf(Manifest.permission.ACCESS_COARSE_LOCATION))
        check(!app.shows("Any distance") && !located())
        // Allowed with a fix: on, sent, and the distance is saved.
        app.location(9.9, 76.3).click(share).answerPermissions(grant = true)
        app.waitFor("Any distance")
        app.waitUntil("location sent") { server.store.get("locations/$uid")?.takeIf { it["lat"] == 9.9 } }
        app.click("Within 25 km").click("Save").waitFor("Discover")
        // The stored distance is read through Number, so it passes whether the store holds it as a
        // Long or a Double.
        check((server.store.get("profiles/$uid")!!["seeking"] as Map<*, *>)["maxDistanceKm"].let { (it as Number).toInt() } == 25)
        // Reopened it shows on; off clears the location.
        open("Edit preferences", "Any distance")
        app.click(share)
        app.waitUntil("location cleared") { if (located()) null else true }
        check(!app.shows("Any distance"))
        // Allowed but no fix: back off.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null)
        app.click(share)
        check(!app.shows("Any distance") && !located())
    }
}
