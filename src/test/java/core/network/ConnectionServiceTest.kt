/*
 * Exercises ConnectionService against MockEngine clients whose handlers hold, answer or fail each
 * probe on the test's cue, so state can be read between probes. The service helper registers every
 * instance for the AfterTest stop, and its default log callback collects lines into a shared list.
 * Tests pace the probe loop through channels, counters and the isProbing flow rather than fixed
 * sleeps alone, then check connection state, failure count, retry countdown and, in development
 * mode, the failure kind and the start and completion log lines.
 */
package core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondOk
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.IOException
import java.net.ConnectException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Timeout

// A probe that never publishes would leave awaitFirstCheck waiting in development mode.
@Timeout(10)
class ConnectionServiceTest {
    /**
     * Every service the helper builds, so no probe loop outlives its test.
     */
    private val services = mutableListOf<ConnectionService>()
    /**
     * A thread-safe list, since the default log callback appends from the probe while the test
     * reads.
     */
    private val lines = CopyOnWriteArrayList<String>()

    @AfterTest
    fun stopServices() = services.forEach { it.stop() }

    /**
     * Each call gets a fresh client over a MockEngine that runs the given handler for every probe
     * to the ping URL.
     */
    private fun service(
        intervalMillis: Long = 1_000,
        developmentMode: Boolean = false,
        log: (String) -> Unit = { lines += it },
        handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData,
    ) = ConnectionService(
        HttpClient(MockEngine(handler)), "https://backend.test/ping", intervalMillis, 500, developmentMode, log,
    ).also { services += it }

    @Test
    fun `production probes keep going and move the state by the failure threshold`() = runBlocking {
        // Unlimited, so the handler's signal never holds up the probe it announces.
        val started = Channel<Unit>(Channel.UNLIMITED)
        // A rendezvous channel: each probe blocks in the handler until the test sends its answer.
        val answers = Channel<Boolean>()
        val service = service(intervalMillis = 0) {
            started.send(Unit)
            if (answers.receive()) respondOk() else throw IOException("down")
        }
        // Answers the probe in flight and waits for the next one to begin, so the answer is published.
        suspend fun probe(online: Boolean): Pair<ConnectionState, Int> {
            answers.send(online)
            started.receive()
            return service.connectionState.value to service.failureCount.value
        }
        withTimeout(5_000) {
            // Waits until the first probe is in flight before any answer is sent.
            started.receive()
            // Trace: the first failure yields Offline with 1, a success resets to Online with 0,
            // one failure after that leaves Online with 1, and a second consecutive failure flips
            // to Offline with 2.
            assertEquals(ConnectionState.Offline to 1, probe(online = false))
            assertEquals(ConnectionState.Online to 0, probe(online = true))
            assertEquals(ConnectionState.Online to 1, probe(online = false))
            assertEquals(ConnectionState.Offline to 2, probe(online = false))
        }
    }

    @Test
    fun `awaitFirstCheck returns the first result and forces Offline on timeout outside development`() = runBlocking {
        // The first call returns the result of a probe that answers after 100 ms. The second, in
        // production, gets Offline once its 100 ms wait ends without a result.
        assertEquals(ConnectionState.Online, service { delay(100); respondOk() }.awaitFirstCheck())
        assertEquals(ConnectionState.Offline, service { awaitCancellation() }.awaitFirstCheck(100))
        // In development mode, a 50 ms wait still returns the Online of a 300 ms probe, so the
        // timeout does not force Offline there.
        assertEquals(ConnectionState.Online, service(developmentMode = true) { delay(300); respondOk() }.awaitFirstCheck(50))
    }

    @Test
    fun `retryNow cuts the countdown short and resets it`() = runBlocking {
        val probes = AtomicInteger()
        // With a 5-second interval, the countdown is expected to start at 5 after each probe.
        val service = service(intervalMillis = 5_000) {
            // The probe after the retry never answers, so the countdown shows the reset value.
            if (probes.incrementAndGet() > 1) awaitCancellation()
            respondOk()
        }
        withTimeout(3_000) {
            // Seeing 4 shows the countdown has ticked once after the first probe.
            service.retryCountdownSeconds.first { it == 4 }
            delay(100)
            service.retryNow()
            // The second probe starting proves the retry ran it without waiting out the countdown.
            while (probes.get() < 2) delay(10)
        }
        assertEquals(5, service.retryCountdownSeconds.value)
        // A retry while a probe is in flight cancels it and still starts the next probe at once.
        delay(100)
        service.retryNow()
        // A third probe within a second shows the hung second probe did not block the retry.
        withTimeout(1_000) { while (probes.get() < 3) delay(10) }
    }

    @Test
    fun `stop ends the loop and start begins it again`() = runBlocking {
        val probes = Channel<Unit>(Channel.UNLIMITED)
        // Every probe signals and then hangs, so each probe counts as one message.
        val service = service(intervalMillis = 0) { probes.send(Unit); awaitCancellation() }
        withTimeout(2_000) { probes.receive() }
        service.stop()
        // No probe within 300 ms of stop shows the loop is not running.
        assertNull(withTimeoutOrNull(300) { probes.receive() })
        service.start()
        withTimeout(2_000) { probes.receive() }
    }

    @Test
    fun `development probe sends a request id and logs start and completion`() = runBlocking {
        val requests = CopyOnWriteArrayList<HttpRequestData>()
        val service = service(developmentMode = true) {
            requests += it
            respond("ok", headers = headersOf("X-Railway-Request-Id", "abc-123"))
        }
        assertEquals(ConnectionState.Online, service.awaitFirstCheck())
        // single also checks that exactly one request was made. The X-Request-ID header value must
        // reappear in the start line.
        val requestId = requests.single().headers["X-Request-ID"]!!
        assertTrue(lines[0].startsWith("connectivity event=start channel=DEVELOPMENT method=GET path=/ping request_id=$requestId "))
        // The completion line carries the request id from the response header and the status, and
        // its reason is response.
        assertTrue("event=complete" in lines[1] && "railway_request_id=abc-123 status=200" in lines[1] && lines[1].endsWith("reason=response"))
    }

    @Test
    fun `development probe sorts failures into kinds`() = runBlocking {
        // Each case clears the log, uses its own service and stops it, so the last line is that
        // probe's completion entry.
        suspend fun probe(handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData): Pair<ConnectionFailure?, String> {
            lines.clear()
            val service = service(developmentMode = true, handler = handler)
            assertEquals(ConnectionState.Offline, service.awaitFirstCheck())
            return (service.failure.value to lines.last()).also { service.stop() }
        }
        // The header value "bad id" is expected to be logged as none, and a 502 counts as the
        // backend being unavailable.
        val (unavailable, serverLine) = probe { respond("", HttpStatusCode.BadGateway, headersOf("X-Railway-Request-Id", "bad id")) }
        assertEquals(ConnectionFailure.BACKEND_UNAVAILABLE, unavailable)
        assertTrue("railway_request_id=none status=502" in serverLine && serverLine.endsWith("reason=http_server_error"))
        // A reply delayed by 2 seconds is expected to count as a timeout, with reason
        // probe_deadline.
        val (timeout, timeoutLine) = probe { delay(2_000); respondOk() }
        assertEquals(ConnectionFailure.BACKEND_TIMEOUT, timeout)
        assertTrue(timeoutLine.endsWith("reason=probe_deadline"))
        val (refused, refusedLine) = probe { throw ConnectException("Connection refused") }
        assertEquals(ConnectionFailure.CONNECTION_FAILED, refused)
        assertTrue(refusedLine.endsWith("reason=transport_failure"))
    }

    @Test
    fun `a throwing log callback does not stop the development probe`() = runBlocking {
        // Every log call throws, yet the first check must still report Online.
        val service = service(developmentMode = true, log = { throw IllegalStateException("log down") }) { respondOk() }
        assertEquals(ConnectionState.Online, service.awaitFirstCheck())
    }

    @Test
    fun `development retryNow lets the probe finish and stop logs the cancelled one`() = runBlocking {
        val service = service(intervalMillis = 0, developmentMode = true) { delay(300); respondOk() }
        withTimeout(5_000) {
            // The probe job is stored just after its coroutine starts; the short wait lets that
            // happen before retryNow and stop look at it.
            service.isProbing.first { it }
            delay(100)
            // Unlike the production retry, a development retry lets the in-flight probe finish, so
            // the second log line ends in reason=response.
            service.retryNow()
            assertEquals(ConnectionState.Online, service.awaitFirstCheck())
            assertTrue(lines[1].endsWith("reason=response"))
            service.isProbing.first { it }
            delay(100)
            // Stopping while a probe is in flight cancels it, and the test expects the last log
            // line to give lifecycle_cancelled as the reason.
            service.stop()
            service.isProbing.first { !it }
        }
        assertTrue(lines.last().endsWith("reason=lifecycle_cancelled"))
    }
}
