package com.privelor.aavam.interests

/** The two sets: interests I sent + interests I got. */
data class InterestsUiState(
    val sent: List<InterestEntry> = emptyList(),
    val received: List<InterestEntry> = emptyList(),
    val sentUids: List<String> = emptyList(),     // everyone I was interested in
    val receivedUids: List<String> = emptyList(), // everyone interested in me
    val sentLoading: Boolean = true,
    val receivedLoading: Boolean = true,
    val busyWith: String? = null,
    val acceptedUid: String? = null,
    val error: String? = null,
) {
    // Received interests, leaving out anyone already in sentUids.
    // The received count is based on this.
    val pendingReceivedUids: List<String>
        get() = receivedUids.filterNot { it in sentUids }
    /**
     * Same filter over loaded entries, so its size can lag receivedCount.
     */
    val pendingReceived: List<InterestEntry>
        get() = received.filterNot { it.uid in sentUids.toSet() }

    /**
     * Counts uids, not loaded entries: receivedUids [a,b,c] with sentUids [b] gives 2.
     */
    val receivedCount: Int get() = pendingReceivedUids.size
    /**
     * Mutual uids count here but not in receivedCount.
     */
    val sentCount: Int get() = sentUids.size
}
