/*
 * Tests the account and safety flows reached from the chat's ⋯ menu: settings and sign-out,
 * account deletion, and report and block. Account deletion includes its two confirmations and a
 * failed attempt while offline. Each test starts from matchedPair and checks both the screen text
 * and server.store, which holds the back end's data.
 */
package com.privelor.aavam.safety

import com.google.firebase.messaging.FirebaseMessaging
import com.privelor.aavam.AppTest
import com.privelor.aavam.call.matchedPair
import org.junit.Assert.assertEquals
import org.junit.Test

/** Settings, account deletion, and report and block, from the chat of a matched pair. */
class SafetyTest : AppTest() {
    private val s get() = server.store
    private fun openSettings() = app.click("⋯").click("Settings").waitFor("Your assessment")
    /**
     * waitUntil keeps polling while the lambda returns null, so gone finishes once the text is no
     * longer shown.
     */
    private fun gone(text: String) = app.waitUntil("\"$text\" to go") { if (app.shows(text)) null else true }

    @Test fun settingsListsItsEntriesAndSignsOut() {
        val (me, _, _) = matchedPair()
        // The messaging stub returns one fixed token per process. It is seeded under the user so
        // the test can watch sign-out remove it.
        val token = FirebaseMessaging.getInstance().token.result
        s.set("users/$me/tokens/$token", mapOf("platform" to "android"))
        openSettings()
        listOf("not visible to anyone", "Edit preferences", "Sign out", "Delete account").forEach { app.waitFor(it) }
        app.click("Edit preferences").waitFor("Your preferences")
        app.click("‹ Back").click("Close").waitFor("Video")
        openSettings()
        app.click("Sign out").waitFor("Phone number")
        // Sign-out must delete this install's token document; the lambda gives null while the
        // document still exists.
        app.waitUntil("the push token to go") { if (s.get("users/$me/tokens/$token") == null) true else null }
    }

    @Test fun deletingTheAccountAsksTwiceAndSignsOut() {
        val (me, _, m) = matchedPair()
        val phone = s.get("users/$me")!!["phone"] as String
        openSettings()
        app.click("Delete account").waitFor("This removes")
        listOf("Your phone number and account", "This is kept", "Reports made about you").forEach { app.waitFor(it) }
        // "Keep my account" backs out of deletion without changes and returns to settings.
        app.click("Keep my account").waitFor("Sign out")
        app.click("Delete account").click("Delete my account").waitFor("Are you sure?")
        val confirm = { app.click("Delete") }
        // While offline, the final confirmation fails, the app reports that nothing changed, and
        // the user document must still be there.
        offline { confirm(); app.waitFor("Couldn't complete that. Your account has not been changed.") }
        check(s.get("users/$me") != null)
        app.click("Delete my account").waitFor("Are you sure?")
        confirm()
        app.waitFor("Phone number")
        // After deletion, the user and profile documents are gone, while the shared match stays as
        // a document with state "ended".
        assertEquals(listOf(null, null, "ended"), listOf(s.get("users/$me"), s.get("profiles/$me"), s.get("matches/$m")!!["state"]))
        // The same number starts again as a new user.
        assertEquals(me, signIn(phone.removePrefix("+91")))
        app.waitFor("I understand — begin")
    }

    @Test fun reportAndBlockNeedsAReasonThenEndsTheMatch() {
        val (me, other, m) = matchedPair()
        val mine = { s.list("reports").map { it.second }.filter { it["reporter"] == me } }
        app.click("⋯").click("Report").waitFor("Report Asha")
        app.click("Report and block") // no reason yet: nothing is sent
        app.click("Cancel")
        gone("Report Asha")
        check(mine().isEmpty())
        app.click("⋯").click("Report").click("Fake profile or impersonation")
        // The detail is typed with surrounding spaces, and the check at 159 expects it stored
        // trimmed.
        app.type("What happened", "  Uses someone else's photos ").click("Report and block")
        app.waitFor("Take some time.")
        // The chosen reason is stored as the short code "fake", together with the other user and
        // the match id.
        assertEquals(listOf(other, "fake", "Uses someone else's photos", m), mine().single().let { listOf(it["about"], it["reason"], it["detail"], it["matchId"]) })
        // One report and block does three things: it writes my block on the other user, ends the
        // match and puts my user state in cooldown.
        check(s.get("users/$me/blocks/$other") != null && s.get("matches/$m")!!["state"] == "ended" && s.get("users/$me")!!["state"] == "cooldown")
    }
}
