package com.privelor.aavam.ui.components

/** Which header menu is open, if any. */
enum class HeaderMenu { NONE, PROFILE, SETTINGS }
