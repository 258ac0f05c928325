package com.privelor.aavam.safety

/** Exactly what deletion removes, and the one thing it keeps. */
object DeletionScope {

    /**
     * Display text only; nothing here deletes or keeps anything itself.
     */
    val removed = listOf(
        "Your psychometric profile and every answer you gave",
        "Your photos, bio and interests",
        "Your matches and every message in them",
        "Your private notes with the companion",
        "Your phone number and account",
    )

    val retained = listOf(
        "Reports made about you, kept so a banned user can't return by deleting and signing up again",
    )
}
