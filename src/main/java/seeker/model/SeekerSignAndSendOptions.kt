package seeker.model

/** Options for signing and sending transactions; every field may be null. */
data class SeekerSignAndSendOptions(
    val minContextSlot: Int?,
    val commitment: String?,
    val skipPreflight: Boolean?,
    val maxRetries: Int?,
    val waitForCommitmentToSendNextTransaction: Boolean?,
)
