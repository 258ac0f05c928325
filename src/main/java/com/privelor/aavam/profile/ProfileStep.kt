package com.privelor.aavam.profile

/** The steps of the profile wizard, in order. */
enum class ProfileStep {
    /**
     * Declaration order is wizard order. A restored draft always starts here.
     */
    PHOTOS,
    BASICS,
    ABOUT,
    INTERESTS,
    PREFERENCES
}
