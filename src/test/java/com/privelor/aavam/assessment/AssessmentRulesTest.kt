/*
 * Checks the question bank and the scoring without the UI. The packaged bank must load as one
 * complete variant set. A substituted raw bank shows how variants and repeated bases are picked.
 * computeTraitVector must reject malformed answer sets and scale means as expected. The substitute
 * bank comes from bankOf, which wraps the test application's context so that any raw resource
 * opens as the given JSON.
 */
package com.privelor.aavam.assessment

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class AssessmentRulesTest {
    /**
     * The nine metrics that the served bank must cover and that the scorer needs at least one
     * answer for. Five of them end up in bigFive, three in gottman, and attachment stands on its
     * own.
     */
    private val metrics = setOf("openness", "conscientiousness", "extraversion", "agreeableness", "emotional_stability",
        "bid_response", "non_defensiveness", "self_soothing", "attachment")

    /** A context whose raw bank is [json]. */
    private fun bankOf(json: String): Context {
        val base = ApplicationProvider.getApplicationContext<Context>()
        // Every openRawResource call returns the JSON whatever the id, so load reads it in place
        // of the packaged bank.
        val res = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
            override fun openRawResource(id: Int): InputStream = json.byteInputStream()
        }
        return object : ContextWrapper(base) { override fun getResources() = res }
    }

    @Test fun theBankServesOneVariantSetWithoutDuplicateBasesCoveringEveryMetric() {
        val served = AssessmentBank.load(ApplicationProvider.getApplicationContext())
        check(served.size == 22 && served.map { it.id }.toSet().size == 22)
        check(served.map { it.metric }.toSet() == metrics)
        check(served.all { q -> q.options.size > 1 && q.options.all { it.weight in 1..5 } })
        Scoring.computeTraitVector(served.map { Response(it.id, it.metric, it.options[0].weight) })

        fun q(id: String, base: String, v: Int) =
            """{"question_id":"$id","metric":"openness","scenario":"$id","options":[{"text":"x","weight":1}],"base":"$base","variant":$v}"""
        val ctx = bankOf("""{"questions":[${q("a1", "a", 1)},${q("a2", "a", 2)},${q("b2", "b", 2)},${q("b2x", "b", 2)},${q("c1", "c", 1)}]}""")
        // With variant 2, a2 and b2 are served in file order. b2x is dropped as a second question
        // on base b, and c is left out because it has no variant 2. Asking for 3 yields the
        // variant-1 questions a1 and c1, and b is dropped.
        check(AssessmentBank.load(ctx, 2).map { it.id } == listOf("a2", "b2"))
        check(AssessmentBank.load(ctx, 3).map { it.id } == listOf("a1", "c1"))
    }

    @Test fun scoringRefusesBadAnswersAndNormalisesMeans() {
        val all3 = metrics.map { Response(it, it, 3) }
        fun refused(r: List<Response>) = runCatching { Scoring.computeTraitVector(r) }.exceptionOrNull() is IllegalArgumentException
        check(refused(emptyList()))
        check(refused(all3 + Response("x", "charisma", 3)))
        check(refused(all3 + Response("x", "openness", 0)) && refused(all3 + Response("x", "openness", 6)))
        check(refused(all3.filter { it.metric != "self_soothing" }))

        // Worked numbers: openness answers 3 and 5 average 4, and (4-1)/4 maps that to 0.75.
        // Agreeableness answers 3 and 1 average 2, giving 0.25, and extraversion's lone 3 gives
        // 0.5. Attachment's 3 and 5 stay as the raw mean 4.0.
        val v = Scoring.computeTraitVector(all3 + Response("o", "openness", 5) + Response("a", "agreeableness", 1) +
            Response("t", "attachment", 5))
        check(v.bigFive["openness"] == 0.75 && v.bigFive["agreeableness"] == 0.25 && v.bigFive["extraversion"] == 0.5)
        check(v.bigFive.size == 5 && v.gottman.size == 3 && v.gottman.values.all { it == 0.5 })
        check(v.attachment == 4.0)
    }
}
