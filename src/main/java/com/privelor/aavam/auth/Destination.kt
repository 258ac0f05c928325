/*
 * Lists the places an AuthUiState can hold as its destination.
 */
package com.privelor.aavam.auth

enum class Destination {
    LOGIN,
    CONSENT,
    RELATIONSHIP_STATUS,
    ONBOARDING,
    PROFILE,
    DISCOVERY,
    COMPANION,
    COOLDOWN,
    COUPLE,
}
