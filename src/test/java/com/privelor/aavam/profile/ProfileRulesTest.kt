/*
 * Robolectric unit tests for ProfileUiState's per-step canAdvance rules and for ProfileDraft,
 * which keeps one draft per user in shared preferences. The draft test saves two users, checks
 * that loading restores the first at the PHOTOS step, that clearing one leaves the other, and that
 * a malformed stored draft loads as null.
 */
package com.privelor.aavam.profile

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @Test fun canAdvanceFollowsEachStepsRule() {
        val s = ProfileUiState()
        // The default step needs at least one photo to advance.
        check(!s.canAdvance && s.copy(photos = listOf(Uri.parse("file:/a.jpg"))).canAdvance)
        val b = s.copy(step = ProfileStep.BASICS, displayName = "Asha", age = 29, gender = "woman", bio = "x".repeat(20))
        check(b.canAdvance)
        // A blank name, a missing age or a missing gender each block the basics step.
        check(!b.copy(displayName = " ").canAdvance && !b.copy(age = null).canAdvance && !b.copy(gender = null).canAdvance)
        // The bio length is measured after trimming: 19 characters padded with spaces fails, while
        // 20 passes.
        check(!b.copy(bio = "   " + "x".repeat(19) + "   ").canAdvance)
        check(s.copy(step = ProfileStep.ABOUT).canAdvance)
        val i = s.copy(step = ProfileStep.INTERESTS, hobbies = setOf("a", "b"))
        // The interests step needs at least three hobbies.
        check(!i.canAdvance && i.copy(hobbies = setOf("a", "b", "c")).canAdvance)
        val p = s.copy(step = ProfileStep.PREFERENCES, seekingGenders = setOf("man"), intentAccepted = true)
        // The preferences step needs at least one sought gender and the accepted intent.
        check(p.canAdvance && !p.copy(seekingGenders = emptySet()).canAdvance && !p.copy(intentAccepted = false).canAdvance)
    }

    @Test fun theDraftRoundTripsPerUserAndResumesAtTheFirstStep() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val full = ProfileUiState(step = ProfileStep.INTERESTS, displayName = "Asha", age = 29, gender = "woman",
            birthDay = 9, birthMonth = 5, birthYear = 1995, birthHour = 7, birthMinute = 5, birthPlace = "Kochi",
            bio = "I love long walks.", hobbies = setOf("hiking", "chess"), attributes = mapOf("diet" to "vegan"),
            seekingGenders = setOf("man"), ageMin = 26, ageMax = 33, maxDistanceKm = 50, locationShared = true,
            preferences = mapOf("smoking" to setOf("never")), intentAccepted = true)
        ProfileDraft.save(ctx, "u1", full)
        ProfileDraft.save(ctx, "u2", ProfileUiState(displayName = "Ravi"))
        // Loading returns every field as saved except the step, which is reset to PHOTOS.
        check(ProfileDraft.load(ctx, "u1") == full.copy(step = ProfileStep.PHOTOS)) { ProfileDraft.load(ctx, "u1")!! }
        check(ProfileDraft.load(ctx, "u2") == ProfileUiState(displayName = "Ravi"))
        ProfileDraft.clear(ctx, "u1")
        check(ProfileDraft.load(ctx, "u1") == null && ProfileDraft.load(ctx, "u2") != null)
        // Writes a draft for u3 under the key draft_u3 whose age is not a number; loading it gives
        // null rather than throwing.
        ctx.getSharedPreferences("aavam_profile_draft", Context.MODE_PRIVATE).edit().putString("draft_u3", "{\"age\":\"x\"}").commit()
        check(ProfileDraft.load(ctx, "u3") == null)
    }
}
