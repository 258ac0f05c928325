package com.privelor.aavam.match

/** A person shown in the match feed. */
data class MatchCandidate(
    val uid: String,
    val displayName: String,
    val age: Int,
    val photoUrl: String?,
    val display: Int,
    val tier: Tier,
    val pillars: Pillars,
    /** One line on why they rank for you; null when nothing stands out yet. */
    val insight: String? = null,
)
