package com.privelor.aavam.facts

/** The relationship-facts chooser. `count` is how many prompts are asked;
 *  "Not now" asks none. */
enum class FactsChooserOption(val count: Int, val label: String) {
    TWO(2, "Just a couple"),
    FIVE(5, "A few"),
    TEN(10, "Quite a few"),
    /**
     * A count of 0 makes factPromptsFor return no prompts.
     */
    SKIP(0, "Not now"),
}
