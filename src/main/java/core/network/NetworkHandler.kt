/*
 * Turns a suspend network call into a NetworkResult, converting any failure except cancellation
 * into an AppError. safeFetch runs the block and hands failures to fromThrowable. fromThrowable
 * picks a case from the exception type, and for IOException and other throwables from keywords in
 * the message. HTTP status failures go through fromStatusCode, which maps known codes to fixed
 * user messages and then attaches the raw code and details. Every error result is logged through
 * ActionLogRepository before it is returned.
 */
package core.network

import core.error.AppError
import core.error.AppErrorCode
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.concurrent.CancellationException

object NetworkHandler {
    
    /**
     * Runs the block once with no retry, so the caller always gets either Success with its value
     * or Error with a mapped AppError.
     */
    suspend fun <T> safeFetch(block: suspend () -> T): NetworkResult<T> {
        return try {
            NetworkResult.Success(block())
        } catch (e: CancellationException) {
            throw e // Cancellation is propagated, never turned into an error result
        } catch (throwable: Throwable) {
            val error = fromThrowable(throwable)
            // Logging happens here, before the result is returned, so every failure that passes
            // through safeFetch is recorded exactly once.
            ActionLogRepository.log(error)
            NetworkResult.Error(error)
        }
    }

    fun fromStatusCode(
        statusCode: Int,
        technicalMessage: String? = null,
        overrideMessage: String? = null,
    ): AppError {
        // The raw Int is turned into an HttpStatusCode so that the when below can compare it with
        // the named constants; for example, 503 matches ServiceUnavailable and becomes
        // SERVER_ERROR.
        val status = HttpStatusCode.fromValue(statusCode)
        val error = when (status) {
            HttpStatusCode.Unauthorized -> AppError(AppErrorCode.UNAUTHORIZED, "Session expired. Please log in again.")
            HttpStatusCode.Forbidden -> AppError(AppErrorCode.FORBIDDEN, "You don't have permission.")
            HttpStatusCode.NotFound -> AppError(AppErrorCode.NOT_FOUND, "Resource not found.")
            HttpStatusCode.TooManyRequests -> AppError(AppErrorCode.RATE_LIMITED, "Too many requests. Wait 30 seconds.")
            HttpStatusCode.InternalServerError,
            HttpStatusCode.BadGateway,
            HttpStatusCode.ServiceUnavailable,
            HttpStatusCode.GatewayTimeout,
            -> AppError(AppErrorCode.SERVER_ERROR, "Server error. Try again soon.")

            else -> AppError(AppErrorCode.UNKNOWN, overrideMessage ?: "Something went wrong.")
        }
        // The override replaces the mapped user message for every code, not only in the else
        // branch, and the original Int is stored as given. For example, fromStatusCode(404,
        // overrideMessage = "x") gives NOT_FOUND with userMessage "x" and statusCode 404.
        return error.copy(
            userMessage = overrideMessage ?: error.userMessage,
            technicalMessage = technicalMessage,
            statusCode = statusCode,
        )
    }

    fun fromThrowable(throwable: Throwable): AppError = when (throwable) {
        is CancellationException -> throw throwable // Cancellation is rethrown rather than mapped
        is SessionExpiredException -> {
            // A session expiry is mapped exactly as a 401 response would be, so it gets the
            // UNAUTHORIZED code, but with a longer message.
            fromStatusCode(
                statusCode = HttpStatusCode.Unauthorized.value,
                overrideMessage = "Your session has expired. Please sign in again to continue.",
            )
        }
        is BackendVerificationException -> {
            AppError(
                code = AppErrorCode.NETWORK_ERROR,
                userMessage = throwable.message ?: "Unable to connect to ZTune. Please try again.",
            )
        }
        is HttpRequestTimeoutException -> {
            AppError(
                code = AppErrorCode.NETWORK_TIMEOUT,
                userMessage = "Connection timed out. Retrying...",
                technicalMessage = throwable.message,
            )
        }
        is ResponseException -> fromStatusCode(
            statusCode = throwable.response.status.value,
            technicalMessage = throwable.message,
        )
        is ClientRequestException -> fromStatusCode(
            statusCode = throwable.response.status.value,
            technicalMessage = throwable.message,
        )
        is RedirectResponseException -> fromStatusCode(
            statusCode = throwable.response.status.value,
            technicalMessage = throwable.message,
        )
        is ServerResponseException -> fromStatusCode(
            statusCode = throwable.response.status.value,
            technicalMessage = throwable.message,
        )
        is IOException -> {
            // A null message becomes an empty string, so none of the keyword checks below match,
            // and the error falls through to NETWORK_ERROR "Connection lost."
            val msg = throwable.message.orEmpty()
            val lowered = msg.lowercase()
            when {
                // The keyword checks run in order and the first match wins. A message that
                // contains both "permission denied" and "timeout" is therefore reported as
                // STORAGE_ERROR, not as a timeout.
                lowered.contains("access is denied") ||
                lowered.contains("access denied") ||
                lowered.contains("permission denied") ||
                lowered.contains("unable to save") ||
                lowered.contains("unable to create downloads directory") ||
                lowered.contains("security manager denied file access") -> {
                    AppError(
                        code = AppErrorCode.STORAGE_ERROR,
                        userMessage = "Unable to save the file. Check folder permissions.",
                        technicalMessage = msg,
                    )
                }
                lowered.contains("timeout") -> {
                    AppError(
                        code = AppErrorCode.NETWORK_TIMEOUT,
                        userMessage = "Connection timed out. Retrying...",
                        technicalMessage = msg,
                    )
                }
                // A message such as "Unresolved address" or "No address associated with hostname"
                // is reported as NO_INTERNET.
                lowered.contains("unresolved") ||
                lowered.contains("dns") ||
                lowered.contains("no address") -> {
                    AppError(
                        code = AppErrorCode.NO_INTERNET,
                        userMessage = "No internet connection.",
                        technicalMessage = msg,
                    )
                }
                else -> {
                    AppError(
                        code = AppErrorCode.NETWORK_ERROR,
                        userMessage = "Connection lost.",
                        technicalMessage = msg,
                    )
                }
            }
        }
        else -> AppError(
            code = if (throwable.message.orEmpty().lowercase().contains("timeout")) AppErrorCode.NETWORK_TIMEOUT else AppErrorCode.UNKNOWN,
            userMessage = if (throwable.message.orEmpty().lowercase().contains("timeout")) "Connection timed out. Retrying..." else "Something went wrong.",
            technicalMessage = throwable.message,
        )
    }
}
