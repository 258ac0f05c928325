package com.privelor.aavam.companion

// Unknown or missing ids fall back to DISCOVERY.
enum class AppMode(val id: String) {
    DISCOVERY("discovery"),
    COMPANION("companion"),
    COOLDOWN("cooldown");

    /**
     * A null id matches no entry's id, so it also yields DISCOVERY.
     */
    companion object {
        fun from(id: String?): AppMode = entries.firstOrNull { it.id == id } ?: DISCOVERY
    }
}
