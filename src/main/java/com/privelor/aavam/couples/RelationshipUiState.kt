package com.privelor.aavam.couples

/** Screen state for [RelationshipViewModel]. */
data class RelationshipUiState(
    val loading: Boolean = true,
    val stage: CoupleStage = CoupleStage.Unset,
    val myCode: RelationshipRepository.PairingCode? = null,
    val enteredCode: String = "",
    val busy: Boolean = false,
    val error: String? = null,
)
