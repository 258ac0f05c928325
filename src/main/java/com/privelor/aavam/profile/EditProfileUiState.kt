package com.privelor.aavam.profile

/** State for editing the profile's bio and hobbies. */
data class EditProfileUiState(
    val loading: Boolean = true,
    val bio: String = "",
    val hobbies: Set<String> = emptySet(),
    val saving: Boolean = false,
    val error: String? = null
) {
    /**
     * Saving needs both a non-blank bio and at least one hobby.
     */
    val canSave: Boolean get() = bio.isNotBlank() && hobbies.isNotEmpty()
}
