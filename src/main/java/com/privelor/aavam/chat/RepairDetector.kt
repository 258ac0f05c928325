package com.privelor.aavam.chat

/**
 * Repair-coach heuristics that flag drafts with patterns that tend to escalate a
 * disagreement.
 */
object RepairDetector {

    private val ABSOLUTES = Regex("\\byou (always|never|constantly|only ever)\\b", RegexOption.IGNORE_CASE)
    private val CONTEMPT = Regex("\\byou'?re (being )?(so )?(selfish|lazy|pathetic|useless|impossible|ridiculous|childish|stupid|insane|crazy)\\b", RegexOption.IGNORE_CASE)
    /**
     * Anchored to the whole draft, so "fine" inside a longer sentence does not match.
     */
    private val SHUTDOWN = Regex("^\\s*(whatever|fine|forget it|nevermind|never mind|don'?t bother)[.!]*\\s*$", RegexOption.IGNORE_CASE)

    /** At least 12 letters, and at least 80% of them are capitals. */
    private fun shouting(text: String): Boolean {
        val letters = text.filter { it.isLetter() }
        if (letters.length < 12) return false
        val upper = letters.count { it.isUpperCase() }
        // Non-letters are ignored. With exactly 12 letters, 12 × 0.8 = 9.6, so 10 must be
        // capitals.
        return upper >= letters.length * 0.8
    }

    private fun piledPunctuation(text: String): Boolean = Regex("[?!]{3,}").containsMatchIn(text)

    /** Returns why this draft looks escalatory, or null if it reads fine. */
    fun inspect(draft: String): Finding? {
        val t = draft.trim()
        // Drafts shorter than 15 characters after trimming are flagged only when the whole draft
        // is a shutdown phrase.
        if (t.length < 15 && !SHUTDOWN.matches(t)) return null
        // The first matching check wins, so contempt is reported over absolutes, shutdown, caps or
        // punctuation.
        return when {
            CONTEMPT.containsMatchIn(t) -> Finding("This names them rather than the thing that happened.")
            ABSOLUTES.containsMatchIn(t) -> Finding("\"Always\" and \"never\" tend to start an argument about the word.")
            SHUTDOWN.containsMatchIn(t) -> Finding("This reads as ending the conversation rather than having it.")
            shouting(t) -> Finding("All caps reads as shouting, even when it isn't meant that way.")
            piledPunctuation(t) -> Finding("The punctuation is doing a lot of the work here.")
            else -> null
        }
    }

    data class Finding(val reason: String)
}
