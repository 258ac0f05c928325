package com.privelor.aavam.companion

/** One match, as seen by the current user. */
data class MatchSummary(
    val matchId: String,
    val otherUid: String,
    val otherName: String,
    val otherPhoto: String?,
    val state: MatchState,
    val chatUnlocked: Boolean,
    val iActivated: Boolean,
    val theyActivated: Boolean,
) {
    /**
     * True only when both users have activated; one alone leaves this false.
     */
    val bothActivated: Boolean get() = iActivated && theyActivated
}
