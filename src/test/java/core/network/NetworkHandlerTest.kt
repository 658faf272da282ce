/*
 * Checks how NetworkHandler turns outcomes into NetworkResult and AppError. safeFetch is run end
 * to end with a log handler attached to ActionLogRepository's logger. fromStatusCode is checked
 * against a status table and an override. fromThrowable is checked for type-based cases first and
 * then for the order in which it tests message keywords.
 */
package core.network

import core.error.AppError
import core.error.AppErrorCode
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking

class NetworkHandlerTest {
    @Test
    fun `safeFetch returns the value, maps and logs a failure once, and rethrows cancellation`() = runBlocking {
        assertEquals(NetworkResult.Success(7), NetworkHandler.safeFetch { 7 })

        // Attaches to the logger under the same name ActionLogRepository uses, so its warnings
        // land in records.
        val records = mutableListOf<LogRecord>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { records += record }
            override fun flush() {}
            override fun close() {}
        }
        val logger = Logger.getLogger(ActionLogRepository::class.java.name).apply { addHandler(handler) }
        // With expectSuccess set, Ktor throws on the 404 reply, so the failure reaches safeFetch
        // as an exception.
        val client = HttpClient(MockEngine { respond("gone", HttpStatusCode.NotFound) }) { expectSuccess = true }
        val result = try {
            NetworkHandler.safeFetch { client.get("https://backend.test/item") }
        } finally {
            // Removed in finally so the handler never stays on the process-wide logger.
            logger.removeHandler(handler)
        }
        val error = (result as NetworkResult.Error).error
        assertEquals(AppErrorCode.NOT_FOUND to 404, error.code to error.statusCode)
        // Exactly one record proves the failure is logged once.
        assertEquals(1, records.size)
        assertTrue(records.single().message.startsWith("code=NOT_FOUND status=404 user_message=Resource not found."))

        // Cancellation is rethrown rather than wrapped in an Error result.
        assertFailsWith<CancellationException> { NetworkHandler.safeFetch { throw CancellationException("left") } }
        // assertFailsWith returns the exception, so Unit keeps the test's return type Unit.
        Unit
    }

    @Test
    fun `fromStatusCode maps known codes, keeps the raw status and lets the override win`() {
        // All of 500, 502, 503 and 504 map to SERVER_ERROR. An unlisted 418 falls to UNKNOWN but
        // keeps its status.
        val expected = mapOf(
            401 to AppErrorCode.UNAUTHORIZED, 403 to AppErrorCode.FORBIDDEN, 404 to AppErrorCode.NOT_FOUND,
            429 to AppErrorCode.RATE_LIMITED, 500 to AppErrorCode.SERVER_ERROR, 502 to AppErrorCode.SERVER_ERROR,
            503 to AppErrorCode.SERVER_ERROR, 504 to AppErrorCode.SERVER_ERROR, 418 to AppErrorCode.UNKNOWN,
        )
        expected.forEach { (status, code) ->
            assertEquals(code to status, NetworkHandler.fromStatusCode(status).let { it.code to it.statusCode })
        }
        assertEquals("Something went wrong.", NetworkHandler.fromStatusCode(418).userMessage)
        // The override replaces only the user message, and the code, detail and status stay.
        assertEquals(
            AppError(AppErrorCode.FORBIDDEN, "x", "detail", 403),
            NetworkHandler.fromStatusCode(403, technicalMessage = "detail", overrideMessage = "x"),
        )
    }

    @Test
    fun `fromThrowable maps session expiry, backend verification and request timeout by type`() {
        val expired = NetworkHandler.fromThrowable(SessionExpiredException())
        // The exception has no status of its own, yet the result carries 401.
        assertEquals(AppErrorCode.UNAUTHORIZED to 401, expired.code to expired.statusCode)
        assertEquals("Your session has expired. Please sign in again to continue.", expired.userMessage)
        // The exception's message becomes the user message, with no technical message or status.
        assertEquals(
            AppError(AppErrorCode.NETWORK_ERROR, "not the backend"),
            NetworkHandler.fromThrowable(BackendVerificationException("not the backend")),
        )
        assertEquals(
            AppErrorCode.NETWORK_TIMEOUT,
            NetworkHandler.fromThrowable(HttpRequestTimeoutException("https://backend.test", 100)).code,
        )
    }

    @Test
    fun `fromThrowable checks IOException keywords in order`() {
        fun codeOf(message: String?) = NetworkHandler.fromThrowable(IOException(message)).code
        // Containing both words, this still maps to STORAGE_ERROR, so the storage keyword is
        // checked before the timeout keyword.
        assertEquals(AppErrorCode.STORAGE_ERROR, codeOf("Permission denied after timeout"))
        // Here timeout wins over unresolved, so the timeout check runs before the no-internet
        // check.
        assertEquals(AppErrorCode.NETWORK_TIMEOUT, codeOf("Read timeout, unresolved"))
        assertEquals(AppErrorCode.NO_INTERNET, codeOf("Unresolved address"))
        assertEquals(AppErrorCode.NETWORK_ERROR, codeOf("Connection reset"))
        // A null message yields "Connection lost." with an empty technical message rather than
        // null.
        assertEquals(AppError(AppErrorCode.NETWORK_ERROR, "Connection lost.", ""), NetworkHandler.fromThrowable(IOException()))
    }

    @Test
    fun `fromThrowable maps other throwables by a timeout keyword`() {
        // An exception that is neither an IOException nor a mapped type still maps to a timeout
        // when its message holds the keyword.
        assertEquals(AppErrorCode.NETWORK_TIMEOUT, NetworkHandler.fromThrowable(IllegalStateException("Timeout waiting")).code)
        // Otherwise the generic message is used, and the throwable's own message becomes the
        // technical message.
        assertEquals(
            AppError(AppErrorCode.UNKNOWN, "Something went wrong.", "broken"),
            NetworkHandler.fromThrowable(IllegalStateException("broken")),
        )
    }
}
