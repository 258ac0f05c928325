/*
 * Holds scored trait results and flattens them, with a bank version, into a map for a Firestore
 * document.
 */
package com.privelor.aavam.assessment

data class TraitVector(
    val bigFive: Map<String, Double>,
    val attachment: Double,
    val gottman: Map<String, Double>,
) {
    fun toFirestoreMap(bankVersion: Int): Map<String, Any> = mapOf(
        "bigFive" to bigFive,
        "attachment" to attachment,
        "gottman" to gottman,
        "bankVersion" to bankVersion,
    )
}
