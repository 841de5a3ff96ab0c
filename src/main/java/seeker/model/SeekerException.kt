/*
 * An exception that carries an ErrorCode alongside its message and optional cause, so callers can
 * branch on the code.
 */
package seeker.model

class SeekerException(
    val code: ErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    enum class ErrorCode {
        NO_WALLET_FOUND,
        ASSOCIATION_FAILED,
        AUTHORIZATION_DECLINED,
        REQUEST_DECLINED,
        SESSION_CLOSED,
        CANCELLED,
        WALLET_ERROR,
    }
}
