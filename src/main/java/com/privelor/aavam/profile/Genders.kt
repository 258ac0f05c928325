package com.privelor.aavam.profile

/**
 * Gender vocabulary. Stored identifiers are lowercase; the UI
 * maps them to display labels.
 */
object Genders {
    const val WOMAN = "woman"
    const val MAN = "man"
    const val NON_BINARY = "non_binary"

    val all: List<Pair<String, String>> = listOf(
        WOMAN to "Woman",
        MAN to "Man",
        NON_BINARY to "Non-binary",
    )

    /**
     * An unknown id falls back to itself, e.g. label("other") returns "other".
     */
    fun label(id: String): String = all.firstOrNull { it.first == id }?.second ?: id
}
