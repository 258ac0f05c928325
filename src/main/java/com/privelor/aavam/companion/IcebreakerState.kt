package com.privelor.aavam.companion

/**
 * Live snapshot of the icebreaker gate.
 *
 * Read from these documents:
 *   • `matches/{matchId}`                       — icebreakerQuestion: shared question
 *   • `matches/{matchId}/icebreaker/{uid}`      — a user's submitted answer
 *   • `matches/{matchId}/icebreaker/revealed`   — the answers keyed by uid,
 *                                                 the question and the insight.
 */
data class IcebreakerState(
    val question: String = "",
    val answered: Boolean = false,
    val revealed: Boolean = false,   // the revealed document has arrived
    val mine: String = "",
    val theirs: String = "",
    val insight: String = "",
)
