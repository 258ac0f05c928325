/*
 * One person's row data; InterestsUiState matches its uid against sentUids to hide received
 * entries already reciprocated.
 */
package com.privelor.aavam.interests

data class InterestEntry(
    val uid: String,
    val displayName: String,
    val age: Int,
    val photoUrl: String?,
    val display: Int,
)
