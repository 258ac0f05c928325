package com.privelor.aavam.couples

/**
 * Whether this relationship status counts as being in a real couple.
 */
fun RelationshipStatus.isCoupled(): Boolean =
    this == RelationshipStatus.COMMITTED || this == RelationshipStatus.MARRIED
