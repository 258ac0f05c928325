/*
 * Drives onboarding through the running app against the in-process server: picking a relationship
 * status, answering every assessment scenario, and the failures when saving or when the question
 * bank can't be read. Tests skip earlier steps by writing consent and status straight into the
 * user's doc and relaunching. Answers are found by matching the shown scenario text against the
 * bank loaded from the same resources, and that bank also gives the expected scenario count.
 */
package com.privelor.aavam.assessment

import android.app.Application
import android.content.res.Resources
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.privelor.aavam.AppTest
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.InputStream
import java.util.Date

/** An app whose raw question bank can't be opened. */
class UnreadableBankApp : Application() {
    private fun base() = super.getResources()
    /**
     * Built on first use, because at construction the application has no base context yet to take
     * assets and configuration from.
     */
    private val broken by lazy {
        object : Resources(base().assets, base().displayMetrics, base().configuration) {
            /**
             * Every raw resource open fails, so the app's bank load fails as it would with an
             * unusable file.
             */
            override fun openRawResource(id: Int): InputStream = throw NotFoundException("unreadable")
        }
    }
    override fun getResources(): Resources = broken
}

class OnboardingTest : AppTest() {
    private val bank by lazy { AssessmentBank.load(ApplicationProvider.getApplicationContext()) }

    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    /** A new single user who has consented, relaunched onto the first scenario; returns the uid. */
    private fun toAssessment(): String = signIn().also {
        app.waitFor("I understand — begin")
        server.store.update("users/$it", mapOf("consentAcceptedAt" to Date(), "status" to "single"))
        app.relaunch().waitFor("Scenario 1 of ${bank.size}")
    }

    /** Picks the shown scenario's lowest- (or highest-) weighted option. */
    private fun answer(low: Boolean = true) {
        // Throws if no bank scenario is on screen, so any mismatch with the app's text fails the
        // test at once.
        val q = bank.first { app.shows(it.scenario) }
        app.click((if (low) q.options.minBy { it.weight } else q.options.maxBy { it.weight }).text)
    }

    @Test fun choosingAStatusSavesItAndMovesOnToTheAssessment() {
        val uid = signIn()
        app.click("I understand — begin").waitFor("In a relationship, not married")
        app.waitFor("Married")
        button("Continue").assertIsNotEnabled()
        app.click("Single — I'm here to meet someone")
        // The first save runs offline and must show the error; the same selection is then saved on
        // retry.
        offline { app.click("Continue").waitFor("Couldn't save that. Try again.") }
        app.click("Continue").waitFor("Scenario 1 of")
        val user = server.store.get("users/$uid")!!
        check(user["status"] == "single" && user["visible"] == true)
    }

    @Test fun theAssessmentRunsThroughToTheProfileWizard() {
        val uid = toAssessment()
        button("Next scenario").assertIsNotEnabled()
        // Scenarios 1 to size-1 end with Next scenario; the last one is submitted with Complete
        // profile instead.
        for (i in 1 until bank.size) {
            app.waitFor("Scenario $i of ${bank.size}")
            answer()
            app.click("Next scenario")
        }
        answer()
        // "Registration complete" shows only for the one round trip before the app moves on, too short to wait for.
        app.click("Complete profile").waitFor("Step 1 of")
        check(server.store.get("users/$uid")!!["assessmentComplete"] == true)
    }

    @Config(application = UnreadableBankApp::class)
    @Test fun anUnreadableBankSaysSo() {
        val uid = signIn().also { app.waitFor("I understand — begin") }
        server.store.update("users/$uid", mapOf("consentAcceptedAt" to Date(), "status" to "single"))
        app.relaunch().waitFor("Couldn't load the questions")
    }

    @Test fun aFailedSubmitCanBeRetriedAndSendsOneAnswerPerQuestion() {
        val uid = toAssessment()
        repeat(bank.size - 1) { answer(); app.click("Next scenario") }
        // The last answer starts as the highest weight and is changed to the lowest after the
        // offline failure. The saved vector then matches an all-lowest run only if the retry sends
        // the newer pick, once per question, and nothing from the failed attempt was kept.
        answer(low = false)
        offline { app.click("Complete profile").waitFor("Couldn't save your answers") }
        answer()
        app.click("Complete profile").waitFor("Step 1 of")
        val lowest = Scoring.computeTraitVector(bank.map { q -> Response(q.id, q.metric, q.options.minOf { it.weight }) })
        val saved = server.store.get("assessments/$uid")!!
        check(saved["bigFive"] == lowest.bigFive && saved["gottman"] == lowest.gottman && saved["attachment"] == lowest.attachment)
    }
}
