package com.privelor.aavam.companion

/** One question of the pair round, as listed in `pairRound/questions`. */
data class PairQuestion(val id: String, val text: String)
