/*
 * Holds a sign-in result's address, public key, signed message and signature. Equality compares
 * the arrays by content.
 */
package seeker.model

data class SeekerSignInResult(
    val address: String,
    val publicKey: ByteArray,
    val signedMessage: ByteArray,
    val signature: ByteArray,
) {
    /**
     * contentEquals is used because the data-class default would compare these ByteArray fields by
     * reference.
     */
    override fun equals(other: Any?): Boolean =
        other is SeekerSignInResult &&
            address == other.address &&
            publicKey.contentEquals(other.publicKey) &&
            signedMessage.contentEquals(other.signedMessage) &&
            signature.contentEquals(other.signature)

    // Only the address goes into the hash code and the string form
    override fun hashCode(): Int = address.hashCode()

    override fun toString(): String = "SeekerSignInResult(address=$address)"
}
