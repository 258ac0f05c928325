package com.privelor.aavam.match

import com.privelor.aavam.profile.HobbyVocabulary

/** Display label for a hobby id, from the shared hobby vocabulary. */
fun hobbyLabel(id: String): String = HobbyVocabulary.label(id)

private const val SAMPLE_WHEN_EMPTY = false
