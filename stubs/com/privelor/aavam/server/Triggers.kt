// The back-end replacement's triggers, standing in for the Cloud Functions that react to document
// writes (matches, icebreaker and pair-round reveals, cooldown, scores), and StandIn: the plain
// stand-in for the server's AI parts, building every text from its input.
package com.privelor.aavam.server

import com.privelor.aavam.assessment.TraitVector
import java.util.Date
import kotlin.math.abs
import kotlin.math.roundToLong

class Triggers(val server: BackendServer) {
    private val s get() = server.store

    init {
        server.store.onWrite { path, before, after -> onWrite(path.split("/"), before, after) }
    }

    private fun onWrite(p: List<String>, before: Map<String, Any?>?, after: Map<String, Any?>?) {
        when {
            p.size == 2 && p[0] == "interests" && before == null && after != null -> {
                val from = after["from"] as? String ?: return
                val to = after["to"] as? String ?: return
                if (s.get("interests/${to}_$from") != null) createMatch(to, from)
            }
            p.size == 4 && p[0] == "matches" && p[2] == "icebreaker" && p[3] != "revealed" && after != null -> revealIcebreaker(p[1])
            p.size == 4 && p[0] == "matches" && p[2] == "pairRound" && p[3] !in listOf("questions", "revealed") && after != null ->
                revealPairRound(p[1])
            p.size == 2 && p[0] == "matches" && before?.get("state") != "ended" && after?.get("state") == "ended" ->
                for (uid in members(after ?: return)) s.batch {
                    if (s.get("users/$uid")?.get("activeMatchId") == p[1])
                        s.update("users/$uid", mapOf("state" to "cooldown", "activeMatchId" to null))
                }
            p.size == 2 && (p[0] == "profiles" ||
                p[0] == "users" && listOf("profileComplete", "visible").any { before?.get(it) != after?.get(it) }) ->
                for ((id, d) in s.list("scores")) if (p[1] in members(d)) regate(id, d)
            p.size == 4 && p[0] == "users" && p[2] == "blocks" -> {
                val id = listOf(p[1], p[3]).sorted().joinToString("_")
                s.get("scores/$id")?.let { regate(id, it) }
            }
        }
    }

    fun nameOf(uid: String): String = s.get("profiles/$uid")?.get("displayName") as? String ?: ""

    private fun createMatch(a: String, b: String) = s.batch {
        if (s.list("matches").any { (_, d) -> d["state"] != "ended" && members(d).containsAll(listOf(a, b)) }) return@batch
        val id = s.newId()
        s.set("matches/$id", mapOf("members" to listOf(a, b), "state" to "icebreaker", "createdAt" to Date(),
            "chatUnlocked" to false, "icebreakerQuestion" to ICEBREAKERS[Math.floorMod(id.hashCode(), ICEBREAKERS.size)],
            "companionActivated" to mapOf(a to false, b to false)))
        for (uid in listOf(a, b)) if (s.get("users/$uid") != null)
            s.update("users/$uid", mapOf("state" to "companion", "activeMatchId" to id))
    }

    private fun revealIcebreaker(m: String) = s.batch {
        val match = s.get("matches/$m") ?: return@batch
        if (s.get("matches/$m/icebreaker/revealed") != null) return@batch
        val answers = members(match).associateWith {
            s.get("matches/$m/icebreaker/$it")?.get("answer") as? String ?: return@batch
        }
        val question = match["icebreakerQuestion"] as? String ?: ""
        s.set("matches/$m/icebreaker/revealed", mapOf("answers" to answers, "question" to question,
            "insight" to StandIn.icebreakerInsight(answers.values.toList()), "revealedAt" to Date()))
        s.update("matches/$m", mapOf("state" to "companion", "chatUnlocked" to true,
            "companionActivated" to answers.keys.associateWith { true }))
        s.set("matches/$m/pairRound/questions", mapOf("list" to PAIR_QUESTIONS.mapIndexed { i, q -> mapOf("id" to "q${i + 1}", "text" to q) }))
    }

    private fun revealPairRound(m: String) = s.batch {
        val match = s.get("matches/$m") ?: return@batch
        if (s.get("matches/$m/pairRound/revealed") != null) return@batch
        val questions = (s.get("matches/$m/pairRound/questions")?.get("list") as? List<*>).orEmpty()
            .map { (it as? Map<*, *>)?.get("text") as? String ?: "" }
        val answers = members(match).associateWith { uid ->
            (s.get("matches/$m/pairRound/$uid")?.get("answers") as? List<*> ?: return@batch).map { it as? String ?: "" }
        }
        // Each member's intro is about the other one, from the other's answers.
        val intros = answers.keys.associateWith { me ->
            val other = answers.keys.first { it != me }
            StandIn.intro(nameOf(other), questions, answers.getValue(other))
        }
        s.set("matches/$m/pairRound/revealed", mapOf("intros" to intros, "revealedAt" to Date()))
    }

    // ── scores ─────────────────────────────────────────────────────────────────────────────────

    private fun traits(uid: String): TraitVector? {
        val d = s.get("assessments/$uid") ?: return null
        fun nums(k: String) = (d[k] as? Map<*, *>).orEmpty().entries.associate { (key, v) -> key as String to (v as Number).toDouble() }
        return TraitVector(nums("bigFive"), (d["attachment"] as? Number)?.toDouble() ?: return null, nums("gottman"))
    }

    /**
     * Shown in the feed only when both profiles are complete, both are visible, neither blocked the other, and each
     * one's gender is among the genders the other seeks and each one's age within the other's range.
     */
    private fun gated(a: String, b: String): Boolean = listOf(a to b, b to a).any { (x, y) ->
        val u = s.get("users/$x")
        // A missing profile seeks no one.
        u?.get("profileComplete") != true || u["visible"] == false || s.get("users/$x/blocks/$y") != null ||
            !seeks(s.get("profiles/$x"), s.get("profiles/$y"))
    }

    /** Whether the profile [p] seeks [other]: the other's gender among the genders sought, its age within the range. */
    private fun seeks(p: Map<String, Any?>?, other: Map<String, Any?>?): Boolean {
        val seeking = p?.get("seeking") as? Map<*, *> ?: return false
        fun n(v: Any?) = (v as? Number)?.toLong()
        val age = n(other?.get("age")) ?: return false
        return other?.get("gender") in (seeking["genders"] as? List<*>).orEmpty() &&
            age >= (n(seeking["ageMin"]) ?: return false) && age <= (n(seeking["ageMax"]) ?: return false)
    }

    private fun regate(id: String, d: Map<String, Any?>) {
        val (a, b) = members(d).takeIf { it.size == 2 } ?: return
        val gated = gated(a, b)
        if (d["gated"] != gated) s.update("scores/$id", mapOf("gated" to gated))
    }

    fun writeScore(a: String, b: String) {
        val ta = traits(a) ?: return
        val tb = traits(b) ?: return
        val bigFive = 100 * (1 - ta.bigFive.keys.map { abs(ta.bigFive.getValue(it) - (tb.bigFive[it] ?: 0.0)) }.average())
        val attachment = 100 * (0.5 * (1 - abs(ta.attachment - tb.attachment) / 4) + 0.5 * ((ta.attachment + tb.attachment) / 2 - 1) / 4)
        val gottman = 100 * ta.gottman.keys.map { (ta.gottman.getValue(it) + (tb.gottman[it] ?: 0.0)) / 2 }.average()
        val display = (0.4 * bigFive + 0.3 * attachment + 0.3 * gottman).roundToLong().coerceIn(0, 100)
        val tier = when { display >= 85 -> "rare"; display >= 70 -> "solid"; display >= 50 -> "standard"; else -> "low" }
        val members = listOf(a, b).sorted()
        s.set("scores/${members.joinToString("_")}", mapOf("members" to members, "gated" to gated(a, b),
            "display" to display, "tier" to tier,
            "pillars" to mapOf("bigFive" to bigFive.roundToLong(), "attachment" to attachment.roundToLong(), "gottman" to gottman.roundToLong()),
            "insight" to StandIn.matchInsight(ta, tb), "updatedAt" to Date()))
    }

    private companion object {
        val ICEBREAKERS = listOf(
            "What's a small thing that reliably makes your day better?",
            "What did you believe at eighteen that you've since let go of?",
            "Describe a perfect unplanned Sunday.",
            "What's something you're quietly proud of?",
        )
        val PAIR_QUESTIONS = listOf(
            "What does a good ordinary day look like for you?",
            "What's something you changed your mind about in the last few years?",
            "Who do you call first when something goes wrong, and why them?",
            "What would you like someone to understand about you early on?",
            "What are you looking forward to this year?",
        )
    }
}

/** The server's AI parts, as plain text built from the input. */
object StandIn {
    private val STOP = setOf("that", "this", "with", "have", "just", "what", "when", "they", "them", "there", "would",
        "about", "really", "because", "like", "from", "your", "been", "were", "will", "into", "more", "some", "then")
    private val SWAP = mapOf("i" to "you", "i'm" to "you're", "im" to "you're", "me" to "you", "my" to "your",
        "mine" to "yours", "myself" to "yourself", "am" to "are", "i've" to "you've", "i'd" to "you'd", "i'll" to "you'll",
        "you" to "I", "your" to "my", "you're" to "I'm", "yours" to "mine")
    private val CRISIS = Regex("\\b(kill myself|suicide|suicidal|end my life|hurt myself|self[- ]harm)\\b", RegexOption.IGNORE_CASE)
    private val PRIVATE = Regex("\\b(secret|privately|in private|just between (us|you and me)|don'?t tell)\\b", RegexOption.IGNORE_CASE)

    private fun words(t: String) = Regex("[\\p{L}']{4,}").findAll(t.lowercase()).map { it.value }.filter { it !in STOP }.toSet()

    private fun clip(t: String, n: Int) = if (t.length <= n) t else t.take(n).substringBeforeLast(' ') + "…"

    /** The text with first and second person swapped, as a listener would say it back. */
    fun reflect(t: String): String = Regex("[\\p{L}']+").replace(clip(t.trim().trimEnd('.', '!', '?'), 160)) {
        SWAP[it.value.lowercase()] ?: it.value
    }

    fun isPrivate(t: String) = PRIVATE.containsMatchIn(t)

    /** (reply, action) for the private companion. */
    fun companionReply(text: String, facts: List<String>, partner: String?): Pair<String, String?> {
        if (CRISIS.containsMatchIn(text)) return "You said ${reflect(text)}. That matters more than anything else here. " +
            "Please reach someone right now: in India, Tele-MANAS is free at 14416, any time. Are you safe at the moment?" to "resources"
        val known = facts.firstOrNull { (words(it) intersect words(text)).isNotEmpty() }
        val about = partner?.takeIf { it.isNotBlank() && text.contains(it, ignoreCase = true) }
        return buildString {
            append("You said ${reflect(text)}.")
            known?.let { append(" You told me before: \"$it\". Does that connect?") }
            append(if (about != null) " How do you think $about sees it?" else if (text.contains('?'))
                " What would a good answer look like for you?" else " What part of that matters most to you?")
        } to null
    }

    fun agentReply(text: String, author: String, partner: String): String {
        val a = author.ifBlank { "Your partner" }
        return "$a is saying: \"${clip(text, 160)}\". ${partner.ifBlank { "Partner" }}, what do you hear in that? " +
            "Say it back in your own words before you answer."
    }

    /** A calmer rewrite: no absolutes, labels, shouting or piled punctuation. */
    fun calmer(text: String): String {
        var t = text.trim()
        t = t.replace(Regex("\\b\\p{Lu}{2,}\\b")) { it.value.lowercase() }
        t = t.replace(Regex("^\\s*(whatever|fine|forget it|never ?mind|don'?t bother)[.!]*\\s*$", RegexOption.IGNORE_CASE),
            "I need a little time, but I do want to talk about this.")
        t = t.replace(Regex("\\byou'?re (being )?(so )?(\\w+)", RegexOption.IGNORE_CASE)) { m ->
            if (m.groupValues[3].lowercase() in LABELS) "I'm finding this hard" else m.value }
        t = t.replace(Regex("\\byou always\\b", RegexOption.IGNORE_CASE), "it feels like you often")
            .replace(Regex("\\byou never\\b", RegexOption.IGNORE_CASE), "it feels like you rarely")
            .replace(Regex("\\byou (constantly|only ever)\\b", RegexOption.IGNORE_CASE), "you often")
            .replace(Regex("[!?]*\\?[!?]*"), "?").replace(Regex("!+"), ".")
        t = t.replaceFirstChar { it.uppercase() }
        return if (t.startsWith("I ") || t.startsWith("I'")) t else "I want to say this calmly: $t"
    }

    private val LABELS = setOf("selfish", "lazy", "pathetic", "useless", "impossible", "ridiculous", "childish",
        "stupid", "insane", "crazy")

    fun icebreakerInsight(answers: List<String>): String {
        val shared = answers.map { words(it) }.reduce { x, y -> x intersect y }
        return if (shared.isNotEmpty()) "You both reached for \"${shared.take(2).joinToString("\" and \"")}\" — start there."
        else "One of you began with \"${clip(answers[0], 40)}\", the other with \"${clip(answers.getOrElse(1) { "" }, 40)}\"" +
            " — ask each other why."
    }

    fun intro(name: String, questions: List<String>, answers: List<String>): String =
        "${name.ifBlank { "Your match" }}, in their own words:\n" + answers.withIndex().filter { it.value.isNotBlank() }
            .joinToString("\n") { (i, a) -> "${questions.getOrElse(i) { "" }} \"${a.trim()}\"".trim() }

    fun matchInsight(a: TraitVector, b: TraitVector): String {
        fun label(k: String) = k.replace('_', ' ')
        val close = a.bigFive.keys.minByOrNull { abs(a.bigFive.getValue(it) - (b.bigFive[it] ?: 0.0)) } ?: return ""
        val strong = a.gottman.keys.maxByOrNull { a.gottman.getValue(it) + (b.gottman[it] ?: 0.0) } ?: return ""
        return "You sit close on ${label(close)} (${(a.bigFive.getValue(close) * 100).roundToLong()} and " +
            "${((b.bigFive[close] ?: 0.0) * 100).roundToLong()}), and you both score highest on ${label(strong)}."
    }
}
