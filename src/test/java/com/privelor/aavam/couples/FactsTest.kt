/*
 * Tests the partner-facts feature against the in-memory server store: a one-time intake chooser
 * whose answers become stored facts, a daily card that saves one answer or hides, a list that
 * orders, edits and removes facts, and the intake view model's stage machine driven directly. Each
 * UI test checks both what the screen shows and what reached the user's facts collection, read
 * back as field maps with text and prompt. A separate plain unit test checks prompt wording and
 * the date-based daily prompt without launching the app.
 */
package com.privelor.aavam.couples

import com.privelor.aavam.AppTest
import com.privelor.aavam.facts.FactsChooserOption
import com.privelor.aavam.facts.FactsIntakeStage
import com.privelor.aavam.facts.FactsIntakeViewModel
import com.privelor.aavam.facts.dailyFactPrompt
import com.privelor.aavam.facts.factPromptsFor
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.Date

class FactsTest : AppTest() {
    /**
     * Lists the user's fact documents and keeps only their field maps, so callers index facts in
     * the order the store lists them.
     */
    private fun facts(uid: String) = server.store.list("users/$uid/facts").map { it.second }

    @Test fun theIntakeAsksOnceAndKeepsTheAnswersAsFacts() {
        val me = coupleUser(partner(), chooserAnswered = false)
        app.waitFor("Want to tell me a bit about Asha?")
        app.click("Just a couple (2 questions)").waitFor("Question 1 of 2")
        app.type("Type an answer, or leave this blank", "The hills near Ooty").click("Next").waitFor("Question 2 of 2")
        app.click("Done")
        // The second question was left blank and produces no fact, so singleOrNull succeeds only
        // once exactly one fact holding the first answer exists.
        app.waitUntil("the fact") { facts(me).singleOrNull()?.takeIf { it["text"] == "The hills near Ooty" } }
        assertEquals(factPromptsFor(FactsChooserOption.TWO, "Asha")[0], facts(me)[0]["prompt"])
        // The safe cast yields null while the flag is absent, which keeps waitUntil polling.
        app.waitUntil("the chooser to be marked answered") { server.store.get("users/$me")!!["factsChooserAnswered"] as? Boolean }
        // Returning null while the second question is still visible keeps the wait going until the
        // intake closes.
        app.waitUntil("the intake to close") { if (app.shows("Question 2 of 2")) null else true }
        app.relaunch().waitFor("About Asha")
        // A negative check cannot wait for something to appear, so the pause gives a wrongly
        // reshown chooser time to show up before asserting it is gone.
        Thread.sleep(500)
        check(!app.shows("Want to tell me a bit about Asha?"))
    }

    @Test fun theDailyFactCardSavesTheAnswerOrHides() {
        val me = coupleUser(partner())
        app.type("Type an answer, or skip for now", "Loves filter coffee").click("Save")
        app.waitUntil("the fact") { facts(me).singleOrNull()?.takeIf { it["text"] == "Loves filter coffee" } }
        assertEquals(dailyFactPrompt("Asha"), facts(me)[0]["prompt"])
        app.waitUntil("the card to hide") { if (app.shows("About Asha")) null else true }
        // Dismissing with ✕ after a relaunch must hide the card without writing another fact, as
        // the count of one below confirms.
        app.relaunch().click("✕")
        check(!app.shows("About Asha"))
        assertEquals(1, facts(me).size)
    }

    @Test fun whatIKnowListsInOrderEditsAndRemoves() {
        val me = coupleUser(partner())
        // Creation times fall as the index rises: f0 gets 3000 ms, f1 2000 ms and f2 1000 ms, so
        // ascending order by createdAt lists f2 first and f0 last, which is what the tree check
        // expects.
        listOf("Hates loud places", "Loves filter coffee", "Wants to see Ladakh").forEachIndexed { i, t ->
            server.store.set("users/$me/facts/f$i", mapOf("text" to t, "createdAt" to Date(3000L - i * 1000)))
        }
        // The daily card is closed with ✕ first so that it is out of the way before the list is
        // opened.
        app.click("✕").click("What I know").waitFor("Hates loud places")
        val tree = app.tree()
        check(tree.indexOf("Wants to see Ladakh") < tree.indexOf("Loves filter coffee") && tree.indexOf("Loves filter coffee") < tree.indexOf("Hates loud places"))
        app.click("Wants to see Ladakh").type("Wants to see Ladakh", "Wants to see Spiti").click("Save")
        // The editor closes when the save returns, which can come after the store has the text.
        app.waitUntil("the edit") { server.store.get("users/$me/facts/f2")?.takeIf { it["text"] == "Wants to see Spiti" && !app.shows("Cancel") } }
        // Opening a row and cancelling must leave its stored text unchanged, which the next line
        // checks.
        app.click("Loves filter coffee").click("Cancel").waitFor("Remove")
        assertEquals("Loves filter coffee", server.store.get("users/$me/facts/f1")!!["text"])
        app.click("Remove") // the last row's
        app.waitUntil("the removal") { if (server.store.get("users/$me/facts/f0") == null && !app.shows("Hates loud places")) true else null }
        // The list lies over the companion, whose own "‹" is under it.
        app.click("‹")
        app.waitUntil("the list to close") { if (app.shows("Spiti")) null else true }
        app.waitFor("Your partner can't see any of this")
    }

    @Test fun theIntakeStagesStepThroughTheChosenPrompts() {
        val me = signIn()
        // Pairs the user with a freshly made partner through the pairing-code functions, so the
        // intake has someone to ask about.
        call(me, "redeemPairingCode", mapOf("code" to (call(partner(), "createPairingCode") as Map<*, *>)["code"]))
        // Each call builds and starts a new view model, so every start reads the stored chooser
        // flag again; the stage helpers poll the state flow until the stage matches their
        // predicate.
        fun started() = FactsIntakeViewModel().apply { start() }
        fun FactsIntakeViewModel.stage(ok: (FactsIntakeStage) -> Boolean) = app.waitUntil("a stage") { state.value.stage.takeIf(ok) }
        fun FactsIntakeViewModel.settled() = stage { it != FactsIntakeStage.Loading }
        fun FactsIntakeViewModel.done() = stage { it == FactsIntakeStage.Done }
        var vm = started()
        assertEquals(FactsIntakeStage.Choosing("Asha"), vm.settled())
        vm.choose(FactsChooserOption.TWO)
        vm.onAnswerChange(" near the sea ")
        vm.next()
        vm.choose(FactsChooserOption.TEN) // ignored while answering
        val prompts = factPromptsFor(FactsChooserOption.TWO, "Asha")
        // While answering, answers keep their raw spacing, the blank second slot is an empty
        // string, and the index 1 marks the second question.
        assertEquals(FactsIntakeStage.Answering("Asha", prompts, listOf(" near the sea ", ""), 1), vm.state.value.stage)
        vm.next()
        vm.done()
        // Finishing stores only the non-blank first answer, trimmed, alongside its prompt.
        assertEquals(listOf("near the sea" to prompts[0]), facts(me).map { it["text"] to it["prompt"] })
        assertEquals(FactsIntakeStage.Nothing, started().settled()) // answered once, never again
        // Clearing the flag lets the next started view model show the chooser again.
        server.store.update("users/$me", mapOf("factsChooserAnswered" to false))
        // Choosing SKIP goes straight to Done and still marks the chooser answered, without adding
        // facts.
        vm = started(); vm.settled(); vm.choose(FactsChooserOption.SKIP); vm.done()
        app.waitUntil("the chooser to be marked answered") { server.store.get("users/$me")!!["factsChooserAnswered"] as? Boolean }
        server.store.update("users/$me", mapOf("factsChooserAnswered" to false))
        vm = started(); vm.settled(); vm.choose(FactsChooserOption.FIVE)
        assertEquals(5, (vm.state.value.stage as FactsIntakeStage.Answering).prompts.size)
        // Stopping early after one answer saves just that answer, which brings the total to two
        // facts.
        vm.onAnswerChange("tea"); vm.stopEarly(); vm.done()
        assertEquals(2, facts(me).size)
        server.store.update("users/$me", mapOf("factsChooserAnswered" to false))
        // The flag was cleared first, so the absence of a partner is the only reason left for the
        // Nothing stage.
        call(me, "unlinkPartner")
        assertEquals(FactsIntakeStage.Nothing, started().settled()) // no partner, nothing to ask
    }
}

class FactPromptsTest {
    /**
     * Builds noon on the given day; the month is one of Calendar's zero-based month constants.
     */
    private fun day(month: Int, d: Int): Date = Calendar.getInstance().apply { set(2024, month, d, 12, 0) }.time

    @Test fun thePromptsNameThePartner() {
        val two = factPromptsFor(FactsChooserOption.TWO, "Asha")
        assertEquals(listOf("A place Asha would love that you haven't taken them yet?",
            "Something small Asha has mentioned liking, that's easy to forget?"), two)
        // A blank name falls back to the words "your partner", and no {partner} placeholder may
        // remain in any of the ten prompts.
        val ten = factPromptsFor(FactsChooserOption.TEN, " ")
        check(ten.size == 10 && ten.all { "your partner" in it && "{partner}" !in it })
        assertEquals(emptyList<String>(), factPromptsFor(FactsChooserOption.SKIP, "Asha"))
        // The daily prompt is picked by date, and on this January day it is the first of the TWO
        // prompts.
        assertEquals(two[0], dailyFactPrompt("Asha", day(Calendar.JANUARY, 10)))
        assertEquals("What kind of evening does your partner find relaxing, versus draining?", dailyFactPrompt("", day(Calendar.FEBRUARY, 14)))
    }
}
