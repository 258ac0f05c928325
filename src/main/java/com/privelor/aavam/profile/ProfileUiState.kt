/*
 * Holds the immutable state of a multi-step profile setup screen: photos, personal and birth
 * details, interests, match preferences and submit flags. Getters derive values from these fields:
 * formatted birth date and time, whether the current step may advance, and wizard progress.
 */
package com.privelor.aavam.profile

import android.net.Uri

data class ProfileUiState(
    val step: ProfileStep = ProfileStep.PHOTOS,
    val photos: List<Uri> = emptyList(),
    val uploadingIndex: Int? = null,
    val displayName: String = "",
    val age: Int? = null,
    val gender: String? = null,
    val birthDay: Int? = null,          // 1..31
    val birthMonth: Int? = null,        // 1..12
    val birthYear: Int? = null,         // e.g., 1995
    val birthHour: Int? = null,         // 0..23 (24h)
    val birthMinute: Int? = null,       // 0..59
    val birthPlace: String = "",
    val bio: String = "",
    val hobbies: Set<String> = emptySet(),
    val attributes: Map<String, String> = emptyMap(),
    val seekingGenders: Set<String> = emptySet(),
    val ageMin: Int = 24,
    val ageMax: Int = 35,
    val maxDistanceKm: Int? = null,
    val locationShared: Boolean = false,
    val preferences: Map<String, Set<String>> = emptyMap(),
    val intentAccepted: Boolean = false,
    val submitting: Boolean = false,
    val complete: Boolean = false,
    val errorMessage: String? = null,
) {
    val ageInt: Int? get() = age

    // Composed ISO birth date (yyyy-MM-dd).
    // null until all three date parts are picked.
    val birthDate: String?
        get() = if (birthDay != null && birthMonth != null && birthYear != null)
            "%04d-%02d-%02d".format(birthYear, birthMonth, birthDay)
        else null

    /**
     * Null unless both hour and minute are set; hour 7 and minute 5 give "07:05".
     */
    val birthTime: String?
        get() = if (birthHour != null && birthMinute != null)
            "%02d:%02d".format(birthHour, birthMinute)
        else null

    val canAdvance: Boolean
        get() = when (step) {
            ProfileStep.PHOTOS -> photos.isNotEmpty()
            // Bio length is counted after trimming, so a bio padded with spaces to 20 but holding
            // 19 visible characters still blocks advancing.
            ProfileStep.BASICS -> displayName.isNotBlank() && age != null && gender != null &&
                bio.trim().length >= 20  // bio is required
            // This step never blocks advancing.
            ProfileStep.ABOUT -> true
            ProfileStep.INTERESTS -> hobbies.size >= HobbyVocabulary.MIN_SELECTION
            ProfileStep.PREFERENCES -> seekingGenders.isNotEmpty() && intentAccepted
        }

    /**
     * The when covers five steps, so the first step gives 1/5 = 0.2 and the last gives 1.0.
     */
    val progress: Float get() = (ProfileStep.entries.indexOf(step) + 1).toFloat() / ProfileStep.entries.size
    /**
     * This checks PREFERENCES by name, not by its position in the enum's order.
     */
    val isLast: Boolean get() = step == ProfileStep.PREFERENCES
}
