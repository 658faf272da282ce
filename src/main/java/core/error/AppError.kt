/*
 * The error model that NetworkHandler maps failures into: a code, the message shown to the user,
 * and optionally the technical detail and the HTTP status it came from.
 */
package core.error

enum class AppErrorCode {
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    RATE_LIMITED,
    SERVER_ERROR,
    UNKNOWN,
    NETWORK_ERROR,
    NETWORK_TIMEOUT,
    STORAGE_ERROR,
    NO_INTERNET,
}

data class AppError(
    val code: AppErrorCode,
    val userMessage: String,
    val technicalMessage: String? = null,
    val statusCode: Int? = null,
)
