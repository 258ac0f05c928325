/*
 * Keeps one in-progress ProfileUiState per user as a JSON string in a private SharedPreferences
 * file and rebuilds it on load. save encodes the state's fields and writes nullable ones only when
 * they are set. load decodes with a default for anything absent, and clear drops the entry. The
 * private extensions at the bottom turn JSONArray and JSONObject values, which may be null, back
 * into Kotlin sets and maps.
 */
package com.privelor.aavam.profile

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists an in-progress ProfileUiState on-device, per user, so signing off
 * for a moment doesn't lose the work. It is local, so it does not carry over
 * to another phone.
 */
object ProfileDraft {

    /**
     * One file holds the drafts of every user on the device, with one entry each.
     */
    private const val FILE = "aavam_profile_draft"

    /**
     * For example, uid "u1" gives the key "draft_u1", so users sharing the file never overwrite
     * each other's draft.
     */
    private fun key(uid: String) = "draft_$uid"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun save(context: Context, uid: String, state: ProfileUiState) {
        val json = JSONObject().apply {
            put("step", state.step.name)
            put("displayName", state.displayName)
            // Leaving a key out when it is null is what load's optIntOrNull reads back as null, so
            // an unset value survives the round trip instead of turning into 0.
            state.age?.let { put("age", it) }
            state.gender?.let { put("gender", it) }
            state.birthDay?.let { put("birthDay", it) }
            state.birthMonth?.let { put("birthMonth", it) }
            state.birthYear?.let { put("birthYear", it) }
            state.birthHour?.let { put("birthHour", it) }
            state.birthMinute?.let { put("birthMinute", it) }
            put("birthPlace", state.birthPlace)
            put("bio", state.bio)
            put("hobbies", JSONArray(state.hobbies.toList()))
            // Each attribute maps one string to one string; toStringMap decodes it.
            put("attributes", JSONObject(state.attributes.toMap()))
            put("seekingGenders", JSONArray(state.seekingGenders.toList()))
            // Both bounds are always written, so the 24 and 35 defaults in load only apply to JSON
            // that lacks these keys.
            put("ageMin", state.ageMin)
            put("ageMax", state.ageMax)
            state.maxDistanceKm?.let { put("maxDistanceKm", it) }
            put("locationShared", state.locationShared)
            put("intentAccepted", state.intentAccepted)
            // Each preference set becomes a nested array under its key; toSetMap decodes it.
            put("preferences", JSONObject().apply {
                state.preferences.forEach { (k, v) -> put(k, JSONArray(v.toList())) }
            })
        }
        // apply updates memory at once and writes to disk in the background without reporting
        // failure, so a later load in the same process sees the new draft.
        prefs(context).edit().putString(key(uid), json.toString()).apply()
    }

    fun load(context: Context, uid: String): ProfileUiState? {
        // If this uid has no entry, load returns null without parsing anything.
        val raw = prefs(context).getString(key(uid), null) ?: return null
        // Any exception while decoding returns null as if no draft existed, and the stored string
        // stays in place. This covers text that is not JSON, or "age":"abc", where getInt throws.
        return try {
            val j = JSONObject(raw)
            ProfileUiState(
                // A restored draft always resumes at the first step, whatever step was saved.
                step = ProfileStep.PHOTOS,
                displayName = j.optString("displayName", ""),
                age = j.optIntOrNull("age"),
                gender = j.optStringOrNull("gender"),
                birthDay = j.optIntOrNull("birthDay"),
                birthMonth = j.optIntOrNull("birthMonth"),
                birthYear = j.optIntOrNull("birthYear"),
                birthHour = j.optIntOrNull("birthHour"),
                birthMinute = j.optIntOrNull("birthMinute"),
                birthPlace = j.optString("birthPlace", ""),
                bio = j.optString("bio", ""),
                hobbies = j.optJSONArray("hobbies").toStringSet(),
                attributes = j.optJSONObject("attributes").toStringMap(),
                seekingGenders = j.optJSONArray("seekingGenders").toStringSet(),
                ageMin = j.optInt("ageMin", 24),
                ageMax = j.optInt("ageMax", 35),
                maxDistanceKm = j.optIntOrNull("maxDistanceKm"),
                locationShared = j.optBoolean("locationShared", false),
                preferences = j.optJSONObject("preferences").toSetMap(),
                intentAccepted = j.optBoolean("intentAccepted", false),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Removes only this uid's entry and leaves other users' drafts untouched.
     */
    fun clear(context: Context, uid: String) {
        prefs(context).edit().remove(key(uid)).apply()
    }

    // --- codec helpers --------------------------------------------------

    private fun JSONObject.optIntOrNull(name: String): Int? =
        if (has(name) && !isNull(name)) getInt(name) else null

    /**
     * Checking both has and isNull makes a missing key and an explicit JSON null both come back as
     * null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    private fun JSONArray?.toStringSet(): Set<String> {
        if (this == null) return emptySet()
        // The null fallback marks a missing element, and mapNotNull drops it; toSet then collapses
        // any repeats.
        return (0 until length()).mapNotNull { optString(it, null) }.toSet()
    }

    private fun JSONObject?.toStringMap(): Map<String, String> {
        if (this == null) return emptyMap()
        // A key whose value cannot be read as a string maps to "".
        return keys().asSequence().associateWith { optString(it, "") }
    }

    private fun JSONObject?.toSetMap(): Map<String, Set<String>> {
        if (this == null) return emptyMap()
        // A value that is not an array comes back from optJSONArray as null, which toStringSet
        // turns into an empty set.
        return keys().asSequence().associateWith { optJSONArray(it).toStringSet() }
    }
}
