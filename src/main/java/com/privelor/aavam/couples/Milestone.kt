/*
 * Holds one couple milestone as plain strings: id, label, date and creator.
 */
package com.privelor.aavam.couples

data class Milestone(
    val id: String,
    val label: String,
    val date: String,
    val createdBy: String
)
