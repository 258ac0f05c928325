package com.privelor.aavam.couples

/** Where the signed-in user is in the couple journey. */
sealed class CoupleStage {
    /**
     * Stage before resolve settles; the entry screen shows a loader for it.
     */
    data object Unset : CoupleStage()
    data object AwaitingPartner : CoupleStage()
    data class Linked(val coupleId: String, val partnerUid: String, val partnerName: String) : CoupleStage()
}
