package com.privelor.aavam.couples

/** Which mode of the pairing screen is active. */
enum class PairingTab { SHARE, ENTER }
