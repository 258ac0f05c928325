/*
 * Holds a fixed set of three sample candidates in two forms: a short feed of cards and a map of
 * full profiles. Both are keyed by the same uid strings, so a feed card's uid can be used to look
 * up its full profile. Each profile repeats its card's name, age, score, tier and pillar scores,
 * so if you edit one form you must edit the other to keep them in step.
 */
package com.privelor.aavam.match

/**
 * Hardcoded sample match feed and profiles. These are NOT real matches.
 */
internal object SampleData {

    /**
     * The feed is ordered by score, highest first: 97, 89, 78. Each tier follows the score: 97
     * RARE, 89 SOLID, 78 STANDARD. No entry uses LOW. Every photoUrl is null, so the feed
     * shows no images.
     */
    val feed = listOf(
        MatchCandidate(
            uid = "sample_1",
            displayName = "Meera",
            age = 28,
            photoUrl = null,
            display = 97,
            tier = Tier.RARE,
            pillars = Pillars(bigFive = 94, attachment = 96, gottman = 92),
        ),
        MatchCandidate(
            uid = "sample_2",
            displayName = "Ananya",
            age = 26,
            photoUrl = null,
            display = 89,
            tier = Tier.SOLID,
            pillars = Pillars(bigFive = 91, attachment = 84, gottman = 88),
        ),
        MatchCandidate(
            uid = "sample_3",
            displayName = "Divya",
            age = 31,
            photoUrl = null,
            display = 78,
            tier = Tier.STANDARD,
            pillars = Pillars(bigFive = 80, attachment = 74, gottman = 79),
        ),
    )

    /**
     * Each map key equals the uid inside its profile, and every feed uid has an entry here.
     * Looking up any other uid with get returns null. The Pillars arguments are positional in the
     * order bigFive, attachment, gottman. For example, Pillars(91, 84, 88) for sample_2 gives
     * bigFive 91, attachment 84 and gottman 88, matching the named values in the feed. Every
     * photos list is empty, so profiles show no images.
     */
    val profiles = mapOf(
        "sample_1" to MatchProfile(
            uid = "sample_1",
            displayName = "Meera",
            age = 28,
            photos = emptyList(),
            bio = "Architect. I plan holidays down to the hour and then abandon the plan on day two. Currently learning to make a decent dosa and failing in interesting ways.",
            display = 97,
            tier = Tier.RARE,
            pillars = Pillars(94, 96, 92),
            sharedHobbies = listOf("hiking", "reading", "cooking"),
            otherHobbies = listOf("photography", "vedic_astrology", "travel"),
            insight = "You both handle disagreement by talking it through rather than letting it sit, and you need a similar amount of space afterwards.",
        ),
        "sample_2" to MatchProfile(
            uid = "sample_2",
            displayName = "Ananya",
            age = 26,
            photos = emptyList(),
            bio = "Doctor, chronically short of sleep. I will talk about films for far longer than is reasonable.",
            display = 89,
            tier = Tier.SOLID,
            pillars = Pillars(91, 84, 88),
            sharedHobbies = listOf("films", "coffee"),
            otherHobbies = listOf("running", "podcasts", "baking", "travel"),
            insight = "You're both slow to take offence and quick to repair, which is the pattern that predicts longevity more than anything else.",
        ),
        "sample_3" to MatchProfile(
            uid = "sample_3",
            displayName = "Divya",
            age = 31,
            photos = emptyList(),
            bio = "Runs a small studio. Weekends are for the sea and for arguing about books.",
            display = 78,
            tier = Tier.STANDARD,
            pillars = Pillars(80, 74, 79),
            sharedHobbies = listOf("reading"),
            otherHobbies = listOf("swimming", "design", "gardening"),
            insight = "You want different amounts of togetherness day to day — workable, but worth talking about early.",
        ),
    )
}
