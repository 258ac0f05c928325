/*
 * Tests couple mode. seedCoupleUser writes a user past onboarding with a couple status, partner
 * makes the other side, and coupleUser signs in "Ravi". coupleUser can link the two through the
 * server's createPairingCode and redeemPairingCode functions, called as each user, before it taps
 * through consent. coupleOf finds the active couple containing a uid, so tests can read the
 * milestones and status the app wrote. The tests cover pairing by showing or entering a code, the
 * Just us and Together companions, milestones, unlinking from either side, and the code field's
 * filter.
 */
package com.privelor.aavam.couples

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.privelor.aavam.AppTest
import com.privelor.aavam.facts.dailyFactPrompt
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.util.Date

/** A user past onboarding whose status puts them in couple mode. */
private fun AppTest.seedCoupleUser(uid: String, name: String, status: String = "committed", chooserAnswered: Boolean = true) {
    // merge = true keeps the fields the app wrote at sign-in. chooserAnswered false leaves the
    // facts chooser pending.
    server.store.set("users/$uid", mapOf("consentAcceptedAt" to Date(), "assessmentComplete" to true, "profileComplete" to true,
        "status" to status, "factsChooserAnswered" to chooserAnswered), merge = true)
    server.store.set("profiles/$uid", mapOf("displayName" to name), merge = true)
}

/** The other partner, played through the server. */
internal fun AppTest.partner(name: String = "Asha") = server.store.newId().also { seedCoupleUser(it, name) }

/** Signs "Ravi" in and through consent into couple mode, linked with [partner] when given; returns the uid. */
internal fun AppTest.coupleUser(partner: String? = null, status: String = "committed", chooserAnswered: Boolean = true): String {
    val me = signIn()
    app.waitFor("I understand — begin")
    seedCoupleUser(me, "Ravi", status, chooserAnswered)
    if (partner != null) call(me, "redeemPairingCode", mapOf("code" to (call(partner, "createPairingCode") as Map<*, *>)["code"]))
    app.click("I understand — begin")
    return me
}

internal fun AppTest.coupleOf(uid: String) =
    server.store.list("couples").single { (_, d) -> d["status"] == "active" && uid in d["members"] as List<*> }.first

class CouplesTest : AppTest() {
    /**
     * Replaces the text of the first editable field and lets the UI settle, for screens where the
     * field is not found by label.
     */
    private fun draft(text: String) { rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(text); app.settle() }

    @Test fun couplesModeOpensOnPairingThenOnTheLinkedCompanion() {
        val me = coupleUser(status = "married")
        app.waitFor("Link up with your partner")
        // This link is made after the pairing screen is up, and the relaunch is where the test
        // looks for the linked view.
        call(me, "redeemPairingCode", mapOf("code" to (call(partner(), "createPairingCode") as Map<*, *>)["code"]))
        app.relaunch().waitFor("Together")
        app.waitFor("Just us"); app.waitFor("Asha")
    }

    @Test fun aGivenCodeMovesOnByItselfOnceThePartnerRedeemsIt() {
        val me = coupleUser()
        app.click("Generate a code").waitFor("It expires in 24 hours and works once")
        // The pairing code's document id is the code itself.
        val code = server.store.list("pairingCodes").single { it.second["owner"] == me }.first
        // The code is shown split into two halves of four around a dash.
        app.waitFor(code.take(4) + "-" + code.drop(4))
        // The screen moves to the linked view with no relaunch once the partner redeems the code.
        call(partner(), "redeemPairingCode", mapOf("code" to code))
        app.waitFor("Together"); app.waitFor("Asha")
    }

    @Test fun enteringACodeLinksThePairAndAWrongOneShowsTheServersMessage() {
        coupleUser()
        val display = (call(partner(), "createPairingCode") as Map<*, *>)["display"] as String
        app.click("Enter a code").type("ABCD-EFGH", "zzzz-zzzz").click("Link up")
        app.waitFor("That code doesn't exist")
        app.type("ZZZZZZZZ", display.lowercase()).click("Link up")
        app.waitFor("Together"); app.waitFor("Asha")
    }

    @Test fun justUsShowsTheDailyFactAboveThePrivateCompanionAndWhatIKnow() {
        coupleUser(partner())
        app.waitFor("About Asha"); app.waitFor(dailyFactPrompt("Asha"))
        app.waitFor("Your partner can't see any of this")
        app.click("What I know").waitFor("Things you've told me about your partner")
    }

    @Test fun togetherSharesBothLinesAndTheAgentsDivertsPrivateOnesAndRestoresAFailedDraft() {
        val p = partner()
        coupleUser(p)
        app.click("Together").waitFor("You're both here.")
        call(p, "sharedCompanionMessage", mapOf("text" to "We never plan weekends"))
        app.waitFor("We never plan weekends"); app.waitFor("Asha is saying")
        // Asha's name also labels her line, so the count is 2 rather than 1.
        assertEquals(2, rule.onAllNodes(hasText("Asha"), true).fetchSemanticsNodes().size) // the header and the line's name
        // While the test holds the store's lock the server can't answer, so the reply is still pending.
        server.store.batch {
            draft("Let's plan Saturday"); app.click("Send")
            app.waitFor("Aavam is reading the room…")
        }
        // After batch ends the server answers, and Ravi's line appears as shared.
        app.waitFor("Ravi is saying")
        app.waitUntil("the reading line to go") { if (app.shows("Aavam is reading the room…")) null else true }
        draft("Don't tell anyone: I booked the trip"); app.click("Send")
        // A line meant to stay private goes to Just us instead of Together.
        app.waitFor("Your partner can't see any of this"); app.waitFor("Don't tell anyone: I booked the trip")
        app.click("Together")
        offline { draft("Are you there?"); app.click("Send"); app.waitFor("can't be reached") }
        // The failed send's text is back in the composer.
        app.waitFor("Are you there?")
    }

    @Test fun milestonesAddWithTheDatePickerRemoveAndGoBack() {
        val p = partner()
        val me = coupleUser(p)
        val couple = coupleOf(me)
        server.store.set("couples/$couple/milestones/m1", mapOf("label" to "Wedding", "date" to "2023-01-05", "createdBy" to p))
        // Dates are stored as yyyy-MM-dd and shown as day, short month, year.
        app.click("Milestones").waitFor("5 Jan 2023")
        app.click("+ Add a date").type("What's the day?", "First met").click("Pick a date")
        app.pickDate(LocalDate.of(2024, 3, 10)).waitFor("10 Mar 2024")
        app.click("Save").waitFor("+ Add a date")
        app.waitFor("First met")
        // The earlier date comes first in the list.
        check(app.tree().indexOf("Wedding") < app.tree().indexOf("First met"))
        // The new milestone is stored with the picked date in ISO form and me as its creator.
        check(server.store.list("couples/$couple/milestones").any { (_, d) -> d["label"] == "First met" && d["date"] == "2024-03-10" && d["createdBy"] == me })
        app.click("Remove") // the last row's
        app.waitUntil("the row to go") { if (app.shows("First met")) null else true }
        // Only the seeded milestone remains in the store.
        assertEquals(listOf("m1"), server.store.list("couples/$couple/milestones").map { it.first })
        app.click("‹").waitFor("Together")
    }

    @Test fun unlinkConfirmsThenShowsPairingAgain() {
        val me = coupleUser(partner())
        val couple = coupleOf(me)
        app.click("Unlink").waitFor("Unlink from Asha?")
        // Keep closes the dialog and changes nothing.
        app.click("Keep")
        app.waitUntil("the dialog to close") { if (app.shows("Unlink from Asha?")) null else true }
        app.click("Unlink").waitFor("Unlink from Asha?")
        app.click("Unlink").waitFor("Link up with your partner")
        // Confirming leaves the couple doc in place with status ended.
        assertEquals("ended", server.store.get("couples/$couple")!!["status"])
    }

    @Test fun thePartnersUnlinkShowsPairingAgain() {
        val p = partner()
        coupleUser(p)
        app.waitFor("Just us")
        call(p, "unlinkPartner")
        // The partner's unlink, made through the server, reaches this phone without any tap.
        app.waitFor("Link up with your partner")
    }

    @Test fun theCodeFieldKeepsOnlyTheCodesCharacters() {
        val vm = RelationshipViewModel()
        fun entered(v: String) = vm.run { onCodeEntered(v); state.value.enteredCode }
        // Input is uppercased, and characters outside the code's set, such as the dash and 1, are
        // dropped.
        assertEquals("ABC", entered("ab-1c"))
        assertEquals("ABCDEFGH", entered("abcd-efgh-jk"))
        // I, l, O, 0 and 1 are all dropped, so this input leaves nothing.
        assertEquals("", entered("IlO0 1!"))
        // Input stops at eight kept characters, so "ABCD" is cut off.
        assertEquals("23456789", entered("2345 6789 ABCD"))
    }
}
