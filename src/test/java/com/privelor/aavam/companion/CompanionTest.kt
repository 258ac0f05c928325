/*
 * Tests the match screen from its forming to its end. matched seeds two users in discovery and
 * writes interests both ways, so the server creates a match and sets activeMatchId. The tests then
 * drive the icebreaker gate, the reveal, the five-question pair round, the private companion,
 * ending, reporting and the return to Discover. Meera's actions are written straight into the
 * store, and the app's own writes are read back to check them. Wrapping a step in offline makes
 * its send fail, which is how retry paths are checked. The last test checks MatchState.from with
 * no UI.
 */
package com.privelor.aavam.companion

import androidx.compose.ui.test.onAllNodesWithText
import com.privelor.aavam.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class CompanionTest : AppTest() {
    private val s get() = server.store
    private lateinit var me: String
    private lateinit var other: String
    private lateinit var id: String

    /**
     * Writes a user past onboarding, with the facts chooser already answered. merge = true keeps
     * the fields the app wrote, while the profile is written whole.
     */
    private fun user(uid: String, name: String, state: String) {
        s.set("profiles/$uid", mapOf("displayName" to name, "photos" to listOf<String>()))
        s.set("users/$uid", mapOf("status" to "single", "visible" to true, "assessmentComplete" to true,
            "profileComplete" to true, "factsChooserAnswered" to true, "state" to state), merge = true)
    }

    /** The signed-in user and Meera both send interests; the trigger matches them and the app opens the match. */
    private fun matched() {
        me = signIn()
        app.waitFor("I understand — begin")
        other = "u" + s.newId()
        user(other, "Meera", "discovery")
        user(me, "Arjun", "discovery")
        // Interest ids are "from_to". Writing both directions is what lets the server form the
        // match.
        s.set("interests/${other}_$me", mapOf("from" to other, "to" to me, "createdAt" to Date()))
        s.set("interests/${me}_$other", mapOf("from" to me, "to" to other, "createdAt" to Date()))
        // The match id is taken from activeMatchId once the server sets it on my user doc. Every
        // later path uses it.
        id = app.waitUntil("the match") { s.get("users/$me")?.get("activeMatchId") as? String }
        // Consent is tapped only after the match exists, and the match screen shows the "Talk to
        // me" entry.
        app.click("I understand — begin").waitFor("Talk to me")
    }

    /**
     * Writes an icebreaker answer as the app stores it.
     */
    private fun answer(uid: String, text: String) =
        s.set("matches/$id/icebreaker/$uid", mapOf("answer" to text, "answeredAt" to Date()))

    /** Both answered (as the app writes it) and the chat continued to. */
    private fun revealedToChat() {
        answer(me, "Morning chai on the balcony")
        answer(other, "A long walk with no plan")
        // With both answers stored the server reveals them, and "Continue to chat" opens the
        // thread.
        app.click("Continue to chat").waitFor("Message Meera")
    }

    @Test fun theMatchShowsTheHeaderAndTheQuestion() {
        matched()
        for (t in listOf("Meera", "Report", "End", "⚙", s.get("matches/$id")!!["icebreakerQuestion"] as String)) app.waitFor(t)
    }

    @Test fun theIcebreakerSendsFromTenCharacters() {
        matched()
        // "too short" is 9 characters after trimming, one under the floor, so nothing is stored
        // and there is no confirmation.
        app.type("Your answer", "  too short  ").click("Send answer")
        check(!app.shows("Answer sent.") && s.get("matches/$id/icebreaker/$me") == null)
        // "Sunday rain" is 11 characters after trimming. It is sent and stored without the outer
        // spaces.
        app.type("too short", "  Sunday rain  ").click("Send answer").waitFor("Answer sent.")
        assertEquals("Sunday rain", s.get("matches/$id/icebreaker/$me")!!["answer"])
        // The stored answer keeps the gate waiting after a relaunch.
        app.relaunch().waitFor("Answer sent.")
        check(!app.shows("Send answer"))
    }

    @Test fun bothAnswersRevealAndTheChatStaysAfterThePairRoundAndSettings() {
        matched()
        app.type("Your answer", "Morning chai on the balcony").click("Send answer").waitFor("Answer sent.")
        answer(other, "A long walk with no plan")
        // Meera's answer completes the pair. The reveal then shows the server's insight and both
        // answers, checked next.
        app.waitFor("Why you two")
        for (t in listOf(s.get("matches/$id/icebreaker/revealed")!!["insight"] as String,
            "Morning chai on the balcony", "A long walk with no plan")) app.waitFor(t)
        app.click("Continue to chat").waitFor("Message Meera")
        app.click("Five quick questions").waitFor("Question 1 of 5")
        app.click("‹").waitFor("Message Meera")
        app.click("✕").click("⋯").click("Settings").waitFor("Delete account")
        app.click("Close").waitFor("Message Meera")
        // After the pair round, the ✕ and the Settings sheet, neither the reveal nor the
        // pair-round entry comes back.
        check(!app.shows("Why you two") && !app.shows("Five quick questions")) { app.tree() }
    }

    @Test fun thePairRoundTradesIntros() {
        matched()
        revealedToChat()
        app.click("Five quick questions").waitFor("Question 1 of 5")
        // A four-letter answer does not move past question 1.
        app.type("Your answer", "four").click("Next")
        check(app.shows("Question 1 of 5"))
        val mine = (1..5).map { "My answer $it" }
        app.type("four", mine[0]).click("Next").waitFor("Question 2 of 5")
        // Back shows the answer already given, and Next keeps it.
        app.click("Back").waitFor(mine[0])
        app.click("Next").waitFor("Question 2 of 5")
        // She answered first: the reveal comes after this phone's own answers are stored.
        s.set("matches/$id/pairRound/$other", mapOf("answers" to (1..5).map { "Her answer $it" }, "answeredAt" to Date()))
        for (i in 1..3) app.type("Your answer", mine[i]).click("Next")
        // A failed submit stays on the last question and says so; Submit sends again.
        offline { app.type("Your answer", mine[4]).click("Submit").waitFor("Couldn't send your answers. Try again.") }
        // The failed submit leaves the screen on question 5 and stores nothing for me.
        check(app.shows("Question 5 of 5") && s.get("matches/$id/pairRound/$me") == null)
        // The second Submit stores my answers. Since Meera's are already stored, the reveal shows
        // at once.
        app.click("Submit").waitFor("Who they are")
        assertEquals(mine, s.get("matches/$id/pairRound/$me")!!["answers"])
        app.waitFor("Her answer 3")
        app.click("Back to chat").waitFor("Message Meera")
        // Once the round is revealed, its entry leaves the chat.
        check(!app.shows("Five quick questions"))
    }

    @Test fun answersSentFirstWaitAfterARelaunch() {
        matched()
        revealedToChat()
        app.click("Five quick questions").waitFor("Question 1 of 5")
        for (i in 0..4) app.type("Your answer", "My answer $i").click(if (i == 4) "Submit" else "Next")
        app.waitFor("Answers sent.")
        // After a relaunch the screen reads my stored answers and waits. Meera's write then brings
        // the reveal with no further taps.
        app.relaunch().click("Continue to chat").click("Five quick questions").waitFor("Answers sent.")
        s.set("matches/$id/pairRound/$other", mapOf("answers" to (1..5).map { "Her answer $it" }, "answeredAt" to Date()))
        app.waitFor("Who they are")
    }

    @Test fun theHotlineRepliesAndAFailedSendKeepsTheDraft() {
        matched()
        app.click("Talk to me").waitFor("Anything on your mind?")
        // The composer is the screen's only text field (an empty text matches any field).
        app.type("", "I keep thinking about Meera").click("Send")
        app.waitFor("How do you think Meera sees it?")
        app.waitFor("I keep thinking about Meera")
        // The reply can land before the call returns; the composer takes a new line once "…" is gone.
        app.waitUntil("the send to finish") { rule.onAllNodesWithText("…").fetchSemanticsNodes().isEmpty().takeIf { it } }
        // A finished exchange leaves one user line and one companion line under
        // users/{me}/companion.
        val companion = s.list("users/$me/companion").map { it.second["sender"] as String }
        check(companion.sorted() == listOf("companion", "user")) { companion }
        offline { app.type("", "Are you there").click("Send").waitFor("That didn't send. Try again in a moment.") }
        app.waitFor("Are you there")
        // The unsent line is restored as the draft, so the composer placeholder does not show.
        check(!app.shows("Say what's happening"))
        app.click("‹").waitFor("Talk to me")
    }

    @Test fun endingTheMatchLeadsToTheCooldown() {
        matched()
        app.click("End").waitFor("End things with Meera?")
        app.click("End").waitFor("Take some time.")
        // Ending sets the match to ended and my user state to cooldown, and the screen moves to
        // the cooldown message.
        check(s.get("matches/$id")!!["state"] == "ended" && s.get("users/$me")!!["state"] == "cooldown")
    }

    @Test fun reportingEndsTheMatchAndBlocks() {
        matched()
        app.click("Report").waitFor("Report Meera")
        app.click("Harassment or abuse").click("Report and block").waitFor("Take some time.")
        // single throws unless exactly one report by me exists.
        val r = s.list("reports").single { it.second["reporter"] == me }.second
        check(r["about"] == other && r["reason"] == "harassment" && r["matchId"] == id) { r }
        // Reporting does three things: it files the report, writes a block doc under my user, and
        // ends the match.
        check(s.get("users/$me/blocks/$other") != null && s.get("matches/$id")!!["state"] == "ended")
    }

    /**
     * The score id is both uids sorted and joined by "_", so it is the same whichever uid is
     * passed. gated false lets the pair show on Discover.
     */
    private fun scored(uid: String) = s.set("scores/" + listOf(me, uid).sorted().joinToString("_"),
        mapOf("members" to listOf(me, uid), "gated" to false, "display" to 80L))

    /** The match forms while Meera's profile is open on Discover; after the cooldown the feed is as the back end has it now, no profile open. */
    @Test fun readyAfterTheCooldownReturnsToTheFeed() {
        me = signIn()
        app.waitFor("I understand — begin")
        other = "u" + s.newId()
        user(other, "Meera", "discovery")
        user(me, "Arjun", "discovery")
        scored(other)
        app.click("I understand — begin").click("Meera, 0").click("Connect").waitFor("Interest sent")
        s.set("interests/${other}_$me", mapOf("from" to other, "to" to me, "createdAt" to Date()))
        app.waitFor("Talk to me")
        app.click("End").waitFor("End things with Meera?")
        app.click("End").waitFor("Take some time.")
        val nila = "u" + s.newId()
        user(nila, "Nila", "discovery")
        scored(nila)
        // Nila appears in the feed and my state returns to discovery. Meera's profile and its
        // "Interest sent" state are gone.
        app.click("I'm ready to meet someone new").waitFor("Nila, 0")
        assertEquals("discovery", s.get("users/$me")!!["state"])
        check(!app.shows("Interest sent") && !app.shows("Connect"))
    }

    /** The gate: up in ICEBREAKER whatever else; in COMPANION only while a reveal waits for "Continue". */
    @Test fun theGateFollowsTheStateTheRevealAndContinue() {
        matched()
        // In companion with the chat unlocked and no reveal, the thread shows without the gate.
        s.update("matches/$id", mapOf("state" to "companion", "chatUnlocked" to true))
        app.waitFor("Message Meera")
        check(!app.shows("Talk to me"))
        // A reveal written in companion state raises the gate until "Continue to chat" is tapped.
        s.set("matches/$id/icebreaker/revealed", mapOf("answers" to mapOf(me to "Mine here", other to "Hers here"),
            "question" to "Q?", "insight" to "You both like tea."))
        app.waitFor("You both like tea.")
        app.click("Continue to chat").waitFor("Message Meera")
        // Back in icebreaker state the gate returns even though the reveal was continued, and the
        // reveal still shows.
        s.update("matches/$id", mapOf("state" to "icebreaker"))
        app.waitFor("Talk to me")
        app.waitFor("You both like tea.")
    }

    @Test fun matchStateReadsUnknownAsIcebreaker() {
        // Only the exact lowercase names map to their states. null and "ENDED" both fall back to
        // ICEBREAKER.
        assertEquals(listOf(MatchState.ICEBREAKER, MatchState.COMPANION, MatchState.ENDED, MatchState.ICEBREAKER, MatchState.ICEBREAKER),
            listOf("icebreaker", "companion", "ended", null, "ENDED").map { MatchState.from(it) })
    }
}
