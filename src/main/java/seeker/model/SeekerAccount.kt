package seeker.model

data class SeekerAccount(
    val address: String,
    val publicKey: ByteArray,
    val label: String?,
) {
    /**
     * Key bytes are compared by content, because arrays otherwise compare by identity.
     */
    override fun equals(other: Any?): Boolean =
        other is SeekerAccount &&
            address == other.address &&
            publicKey.contentEquals(other.publicKey) &&
            label == other.label

    // The public key is left out of the hash code and the string form
    override fun hashCode(): Int = address.hashCode()

    override fun toString(): String = "SeekerAccount(address=$address, label=$label)"
}
