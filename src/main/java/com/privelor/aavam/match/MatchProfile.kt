package com.privelor.aavam.match

/** Full profile the user drills into before deciding. */
data class MatchProfile(
    val uid: String,
    val displayName: String,
    val age: Int,
    val photos: List<String>,
    val bio: String,
    val display: Int,
    val tier: Tier,
    val pillars: Pillars,
    /** Hobbies both sides picked: the common ground. */
    val sharedHobbies: List<String>,
    /** Hobbies only the viewed member picked: fresh things to ask about. */
    val otherHobbies: List<String>,
    val insight: String?,
    /** Current user has already expressed interest. */
    val interestSent: Boolean = false,
    /** They have expressed interest in you. */
    val theyAreInterested: Boolean = false,
    /** City or area; null when not shown. */
    val location: String? = null,
)
