/*
 * Encodes a notification's tap destination into intent extras and decodes it back when the
 * activity receives the intent. writeTo always sets a kind string plus the ids that kind needs,
 * and readFrom maps the string back to a route, rejecting unknown kinds or missing ids. A decoded
 * route can be parked in pending. Each screen calls consume with its own route type, so only the
 * matching screen clears it.
 */
package com.privelor.aavam.notify

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

/** Where a tap on a notification should land. */
sealed interface NotificationRoute {
    data object Interest : NotificationRoute
    data class Match(val matchId: String) : NotificationRoute
    data class Couple(val coupleId: String) : NotificationRoute
    data class Call(val matchId: String, val callId: String, val accepted: Boolean) : NotificationRoute

    fun writeTo(intent: Intent) {
        when (this) {
            // Interest carries no data, so only the kind is written. readFrom must use these same
            // kind strings, or it returns null.
            Interest -> intent.putExtra(EXTRA_KIND, "interest")
            is Match -> {
                intent.putExtra(EXTRA_KIND, "match")
                intent.putExtra(EXTRA_MATCH_ID, matchId)
            }
            is Couple -> {
                intent.putExtra(EXTRA_KIND, "couple")
                intent.putExtra(EXTRA_COUPLE_ID, coupleId)
            }
            is Call -> {
                intent.putExtra(EXTRA_KIND, "call")
                intent.putExtra(EXTRA_MATCH_ID, matchId)
                intent.putExtra(EXTRA_CALL_ID, callId)
                // accepted is stored as a boolean, and readFrom falls back to false when it is
                // absent.
                intent.putExtra(EXTRA_ACCEPTED, accepted)
            }
        }
    }

    companion object {
        const val EXTRA_KIND = "aavam.route.kind"
        const val EXTRA_MATCH_ID = "aavam.route.matchId"
        const val EXTRA_COUPLE_ID = "aavam.route.coupleId"
        const val EXTRA_CALL_ID = "aavam.route.callId"
        const val EXTRA_ACCEPTED = "aavam.route.accepted"

        fun readFrom(intent: Intent?): NotificationRoute? {
            // A null intent, or one with no kind extra such as an ordinary launch, yields null.
            val kind = intent?.getStringExtra(EXTRA_KIND) ?: return null
            // Each `?: return null` exits readFrom itself, so a "match" intent missing its match
            // id gives null rather than a half-built route. Any other kind string also gives null.
            return when (kind) {
                "interest" -> Interest
                "match" -> Match(intent.getStringExtra(EXTRA_MATCH_ID) ?: return null)
                "couple" -> Couple(intent.getStringExtra(EXTRA_COUPLE_ID) ?: return null)
                "call" -> Call(
                    matchId = intent.getStringExtra(EXTRA_MATCH_ID) ?: return null,
                    callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return null,
                    accepted = intent.getBooleanExtra(EXTRA_ACCEPTED, false),
                )
                else -> null
            }
        }

        /** Holds a route until something consumes it. */
        val pending = MutableStateFlow<NotificationRoute?>(null)

        /** Takes the pending route only if it is the kind this screen acts on, leaving anything else for the screen that does. */
        inline fun <reified T : NotificationRoute> consume(): T? {
            val current = pending.value
            // The reified T lets the type test run at the call site. With pending holding
            // Match("a"), consume<Call>() returns null and leaves it in place, while
            // consume<Match>() returns it and clears pending.
            return if (current is T) {
                pending.value = null
                current
            } else {
                null
            }
        }
    }
}
