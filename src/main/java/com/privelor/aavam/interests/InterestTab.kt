/*
 * Two constants, SENT and RECEIVED, naming the two interest directions that InterestsUiState keeps
 * in separate lists.
 */
package com.privelor.aavam.interests

enum class InterestTab { SENT, RECEIVED }
