package com.privelor.aavam.assessment

import android.content.Context
import com.privelor.aavam.R
import org.json.JSONObject

/**
 * Loads the on-device question bank ([R.raw.assessment_bank]), parsed with the platform's
 * [org.json].
 *
 * Several variant sets exist (each question has a `base` and a `variant`). Exactly one set is
 * served per load.
 */
object AssessmentBank {

    /** The active variant set (1..N). */
    const val ACTIVE_VARIANT_SET = 2

    /** One parsed bank entry: a [question] plus the [base] prompt id and its [variant] number. */
    private data class ParsedQuestion(val base: String, val variant: Int, val question: Question)

    /**
     * The [variantSet]'s questions, one per base prompt, in bank order. Falls back to
     * variant 1 if the requested variant is absent. Reads synchronously.
     */
    fun load(context: Context, variantSet: Int = ACTIVE_VARIANT_SET): List<Question> {
        val json = context.resources.openRawResource(R.raw.assessment_bank)
            .bufferedReader()
            .use { it.readText() }

        val array = JSONObject(json).getJSONArray("questions")
        val all = (0 until array.length()).map { i ->
            val q = array.getJSONObject(i)
            val opts = q.getJSONArray("options")
            ParsedQuestion(
                base = q.optString("base", q.getString("question_id")),
                variant = q.optInt("variant", 1),
                question = Question(
                    id = q.getString("question_id"),
                    metric = q.getString("metric"),
                    scenario = q.getString("scenario"),
                    options = (0 until opts.length()).map { j ->
                        opts.getJSONObject(j).let { AnswerOption(it.getString("text"), it.getInt("weight")) }
                    },
                ),
            )
        }

        val fromSet = all.filter { it.variant == variantSet }
        /**
         * The fallback applies only when the set has no entries at all. A partly filled set is
         * served as it is, and an empty list is returned if variant 1 is absent too.
         */
        val source = if (fromSet.isEmpty()) all.filter { it.variant == 1 } else fromSet
        // Drop duplicate bases within a set, keeping the first and preserving the source order.
        val seenBases = mutableSetOf<String>()
        /**
         * add returns false for a base already seen, so later duplicates are dropped.
         */
        return source.filter { seenBases.add(it.base) }.map { it.question }
    }
}
