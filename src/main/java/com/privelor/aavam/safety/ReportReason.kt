/*
 * Lists the reasons a user can give for a report, each pairing an id string with a human-readable
 * label; SafetyRepository.report stores the id.
 */
package com.privelor.aavam.safety

/** Why someone is being reported. */

enum class ReportReason(val id: String, val label: String) {
    HARASSMENT("harassment", "Harassment or abuse"),
    INAPPROPRIATE("inappropriate", "Inappropriate photos or messages"),
    FAKE("fake", "Fake profile or impersonation"),
    SCAM("scam", "Asking for money"),
    UNDERAGE("underage", "They appear to be under 18"),
    OTHER("other", "Something else");

    companion object {
        /**
         * A list of the constants in declaration order, from HARASSMENT first to OTHER last.
         */
        val all = entries.toList()
    }
}
