package com.privelor.aavam.couples

/** Two surfaces of the in-couple companion. */
enum class CoupleTab { PRIVATE, SHARED }
