/*
 * Holds one immutable snapshot of preference-editing values: loading and saving flags, chosen
 * sets, an age range, an optional distance limit and error text.
 */
package com.privelor.aavam.profile

/**
 * Defaults start in the loading state with an age range of 24 to 35, no distance limit and nothing
 * saved.
 */
data class EditPreferencesUiState(
    val loading: Boolean = true,
    val preferences: Map<String, Set<String>> = emptyMap(),
    val seekingGenders: Set<String> = emptySet(),
    val ageMin: Int = 24,
    val ageMax: Int = 35,
    val maxDistanceKm: Int? = null,
    val locationShared: Boolean = false,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
)
