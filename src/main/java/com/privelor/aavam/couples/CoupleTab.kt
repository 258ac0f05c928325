package com.privelor.aavam.couples

/** Two surfaces of the in-couple companion. */
private enum class CoupleTab { PRIVATE, SHARED }
