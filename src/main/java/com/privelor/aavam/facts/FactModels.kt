package com.privelor.aavam.facts

import java.util.Calendar
import java.util.Date

/** Prompt library. {partner} is replaced with the partner name (or "your partner")
 *  when a prompt is handed out. */
private val FACT_PROMPTS = listOf(
    "A place {partner} would love that you haven't taken them yet?",
    "Something small {partner} has mentioned liking, that's easy to forget?",
    "Something {partner} really dislikes, that's easy to accidentally do?",
    "How does {partner} prefer to be comforted when they're upset — talked to, left alone, something else?",
    "A gift {partner} would actually want, not just politely accept?",
    "What kind of evening does {partner} find relaxing, versus draining?",
    "Something {partner} is self-conscious about, that's worth being careful with?",
    "A food or drink {partner} always orders, or always avoids?",
    "What does {partner} usually need after a hard day?",
    "Something {partner} has said they wish happened more often?",
)

fun factPromptsFor(option: FactsChooserOption, partnerName: String): List<String> {
    val name = partnerName.ifBlank { "your partner" }
    // If count exceeds the library size, every prompt is returned. SKIP yields an empty list.
    return FACT_PROMPTS.take(option.count).map { it.replace("{partner}", name) }
}

/**
 * Picks one prompt per day, chosen by the day of the year of [now].
 */
fun dailyFactPrompt(partnerName: String, now: Date = Date()): String {
    // Uses the default time zone, so "today" follows the device clock.
    val cal = Calendar.getInstance().apply { time = now }
    val day = cal.get(Calendar.DAY_OF_YEAR)
    val name = partnerName.ifBlank { "your partner" }
    // DAY_OF_YEAR starts at 1, so day 45 gives index 5 and day 10 gives index 0.
    return FACT_PROMPTS[day.mod(FACT_PROMPTS.size)].replace("{partner}", name)
}
