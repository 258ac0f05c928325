/*
 * Covers phone sign-in and the routing that follows it: number entry limits, code checking and
 * resend, consent, and where the app lands for each state of the user's doc. The app signs in
 * through its screens. The tests then write the user, profile, interest and match docs on the
 * server directly and wait for the app to follow, either live or after a relaunch.
 */
package com.privelor.aavam.auth

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.privelor.aavam.AppTest
import com.privelor.aavam.assessment.AssessmentBank
import org.junit.Test
import java.util.Date

class SignInTest : AppTest() {
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    /** Moves the signed-in [uid] past onboarding onto the feed (the state change re-routes the running app). */
    private fun toFeed(uid: String) {
        // All onboarding flags and the state go in one update, so the app has a complete doc to
        // route on.
        server.store.update("users/$uid", mapOf("consentAcceptedAt" to Date(), "status" to "single",
            "assessmentComplete" to true, "profileComplete" to true, "state" to "discovery"))
        app.waitFor("Discover")
    }

    @Test fun launchShowsTheLoginScreen() {
        app.launch().waitFor("+91")
        app.waitFor("Phone number")
        app.waitFor("Continue")
    }

    @Test fun continueNeedsTenDigitsAndAMalformedNumberIsRefused() {
        // Nine digits keep Continue disabled. The twenty digits typed next are cut to their first
        // fifteen, which enables it.
        app.launch().type("Phone number", "987654321")
        button("Continue").assertIsNotEnabled()
        app.type("focused", "98765432101234567890")
        check(app.shows("987654321012345") && !app.shows("9876543210123456"))
        button("Continue").assertIsEnabled()
        // With the country code field changed to 91, the number passes the length check but is
        // refused once Continue is pressed.
        app.type("+91", "91").click("Continue")
        app.waitFor("That number doesn't look right. Check the country code and try again.")
    }

    @Test fun theRightCodeSignsANewUserInToTheConsentScreen() {
        val uid = signIn()
        app.waitFor("I understand — begin")
        check(server.store.get("users/$uid") != null)
    }

    @Test fun aWrongCodeIsRefusedAndClearsTheBoxes() {
        val phone = newPhone()
        app.launch().type("Phone number", phone).click("Continue").waitFor("Verify your number.")
        // Adds one to the real code and wraps within six digits: 123456 becomes 123457 and 999999
        // becomes 000000. padStart keeps leading zeros, as in 000042.
        val wrong = ((server.lastCode("+91$phone")!!.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        app.type("focused", wrong).waitFor("That code isn't right. Check it and try again.")
        // The refused code must no longer be on screen, which shows the boxes were emptied.
        check(!app.shows(wrong))
    }

    @Test fun editGoesBackAndResendSendsANewCodeOnceTheCountdownEnds() {
        val phone = newPhone()
        app.launch().type("Phone number", phone).click("Continue").waitFor("Resend in 0:60")
        // 1.5 s into the first countdown, Edit returns to the login screen, and Continue then
        // starts a fresh countdown from 0:60.
        app.pass(1_500).click("Edit").waitFor("Welcome to a new way to connect.")
        app.click("Continue").waitFor("Resend in 0:60")
        app.pass(1_600).waitFor("Resend in 0:59") // one countdown runs, the first one was stopped
        val first = server.lastCode("+91$phone")
        // Resend is clicked only after the full minute has run. The new code must differ from the
        // first and must be the one that signs in.
        app.pass(60_000).click("Resend code").waitFor("Resend in 0:60")
        val second = server.lastCode("+91$phone")!!
        check(second != first)
        app.type("focused", second).waitFor("I understand — begin")
    }

    @Test fun consentIsRecordedAndLeadsToTheRelationshipStatus() {
        val uid = signIn()
        app.click("I understand — begin").waitFor("Where are you right now?")
        check(server.store.get("users/$uid")!!["consentAcceptedAt"] != null)
    }

    /** destinationFor's funnel, seen on relaunch: consent, status, assessment, profile, couple, then the state. */
    @Test fun relaunchSkipsSignInAndLandsWhereTheUsersDocSays() {
        // Each lands call adds its fields to the same doc, so every step keeps the earlier ones.
        // For example, married with assessment and profile done leads to partner linking.
        // Switching to single with a discovery state then leads to the feed.
        val uid = signIn().also { app.waitFor("I understand — begin") }
        fun lands(text: String, vararg fields: Pair<String, Any?>) {
            server.store.update("users/$uid", mapOf(*fields))
            app.relaunch().waitFor(text)
        }
        lands("I understand — begin")
        lands("Where are you right now?", "consentAcceptedAt" to Date())
        lands("Scenario 1 of", "status" to "married")
        lands("Step 1 of", "assessmentComplete" to true)
        lands("Link up with your partner", "profileComplete" to true)
        lands("Discover", "status" to "single", "state" to "discovery")
        lands("Take some time.", "state" to "cooldown")
    }

    @Test fun theRouteFollowsAMatchFormingAndEnding() {
        val me = signIn().also { app.waitFor("I understand — begin") }
        val other = "other" + newPhone()
        // The other user exists only as docs written to the store, with a discovery state and a
        // profile name to show.
        server.store.set("users/$other", mapOf("state" to "discovery"))
        server.store.set("profiles/$other", mapOf("displayName" to "Mira"))
        toFeed(me)
        // Interests in both directions, keyed from_to, are what the test expects to form a match,
        // after which the app shows the shared question with Mira.
        for ((a, b) in listOf(me to other, other to me))
            server.store.set("interests/${a}_$b", mapOf("from" to a, "to" to b, "createdAt" to Date()))
        app.waitFor("You and Mira get the same question.")
        // The match id is read from my user doc's activeMatchId once the match has formed; ending
        // that match sends the app to the cooldown screen.
        server.store.update("matches/${server.store.get("users/$me")!!["activeMatchId"]}", mapOf("state" to "ended"))
        app.waitFor("Take some time.")
    }

    @Test fun signOutReturnsToLoginAndTheNextUserStartsFromTheirOwnState() {
        val first = signIn().also { app.waitFor("I understand — begin") }
        server.store.update("users/$first", mapOf("consentAcceptedAt" to Date(), "status" to "single"))
        app.relaunch().waitFor("Scenario 1 of")
        val bank = AssessmentBank.load(ApplicationProvider.getApplicationContext())
        // The first user answers one scenario, so the second user landing on Scenario 1 shows that
        // progress is not carried over across sign-out.
        app.click(bank.first { app.shows(it.scenario) }.options[0].text).click("Next scenario").waitFor("Scenario 2 of")
        toFeed(first)
        app.click("⚙").click("Log out").waitFor("Welcome to a new way to connect.")
        signIn()
        app.click("I understand — begin").click("Single — I'm here to meet someone").click("Continue")
        app.waitFor("Scenario 1 of")
    }
}
