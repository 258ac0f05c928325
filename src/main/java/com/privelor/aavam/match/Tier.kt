package com.privelor.aavam.match

import androidx.compose.ui.graphics.Color
import com.privelor.aavam.ui.theme.tierRare
import com.privelor.aavam.ui.theme.tierSolid
import com.privelor.aavam.ui.theme.tierStandard

/**
 * Categorical match quality, identified by a string id.
 */
enum class Tier(val id: String) {
    RARE("rare"),
    SOLID("solid"),
    STANDARD("standard"),

    /** Lowest tier; the "hidden" id also maps here. */
    LOW("low"),
    ;

    val color: Color get() = when (this) {
        RARE -> tierRare
        SOLID -> tierSolid
        STANDARD, LOW -> tierStandard
    }

    /**
     * Only RARE has a label; the other tiers give null.
     */
    val label: String? get() = when (this) {
        RARE -> "Rare match"
        SOLID, STANDARD, LOW -> null
    }

    /**
     * Ids match exactly, case included, so "Rare" falls back to STANDARD. Both "low" and "hidden"
     * give LOW.
     */
    companion object {
        /** Unknown ids fall back to [STANDARD]. */
        fun from(id: String?): Tier = when (id) {
            "hidden" -> LOW
            else -> entries.find { it.id == id } ?: STANDARD
        }
    }
}
