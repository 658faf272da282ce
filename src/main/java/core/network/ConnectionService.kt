/*
 * Runs a background loop that probes a URL over HTTP, waits out a per-second countdown, and probes
 * again. Results pass through publishProbeResult into the connection state, failure count and last
 * failure flows. A manual retry cuts the countdown short. An online state survives a single failed
 * probe. In development mode a separate probe path adds a request id header, sorts failures into
 * kinds and reports each probe's start and completion to the log callback.
 */
package core.network

import data.remote.AppEnvironment
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.Url
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Connectivity service.
 *
 * Periodically probes [pingUrl] and publishes the connection state, the last failure
 * and the retry countdown. In development mode every probe is reported through
 * [diagnosticLog].
 */
class ConnectionService(
    private val httpClient: HttpClient = SharedHttpClient.client,
    internal val pingUrl: String = "https://app-backend.example",
    private val intervalMillis: Long = 10_000L,
    private val requestTimeoutMillis: Long = 5_000L,
    private val developmentMode: Boolean = AppEnvironment.isDevelopment(),
    private val diagnosticLog: (String) -> Unit = {},
) {
    // SupervisorJob keeps a failed probe child from cancelling the loop job that shares this
    // scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // A conflated channel keeps one retry signal until waitForNextCycle receives it, so a retry
    // sent while a probe runs still ends the next countdown; trySend never suspends.
    private val retryRequests = Channel<Unit>(
        Channel.CONFLATED,
    )
    // Completed by the first published probe result; awaitFirstCheck waits on it.
    private val firstResolution = CompletableDeferred<Unit>()

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Checking)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // Starts at the whole seconds of the interval, e.g. 10_000 ms gives 10.
    private val _retryCountdownSeconds =
        MutableStateFlow((intervalMillis / 1_000L).toInt())
    val retryCountdownSeconds: StateFlow<Int> = _retryCountdownSeconds.asStateFlow()

    private val _failureCount = MutableStateFlow(0)
    val failureCount: StateFlow<Int> = _failureCount.asStateFlow()
    private val _failure = MutableStateFlow<ConnectionFailure?>(null)
    val failure: StateFlow<ConnectionFailure?> = _failure.asStateFlow()
    private val _isProbing = MutableStateFlow(false)
    val isProbing: StateFlow<Boolean> = _isProbing.asStateFlow()

    // loopJob runs the endless check-and-wait cycle; pingJob is the single in-flight probe,
    // replaced on every check.
    private var loopJob: Job? = null
    private var pingJob: Job? = null

    // Kotlin runs initializers in order, so this block must stay below the flows and jobs that
    // start() and the first probe use.
    init {
        start()
    }

    // Example with the threshold of 2: Online then one failure gives count 1 and stays Online; a
    // second failure makes it Offline; from Checking or Offline, one failure is enough.
    private fun publishProbeResult(
        online: Boolean,
        failure: ConnectionFailure?,
    ) {
        _failure.value = failure
        if (online) {
            _failureCount.value = 0
            _connectionState.value = ConnectionState.Online
        } else {
            val nextFailures = _failureCount.value + 1
            _failureCount.value = nextFailures
            // An online state only drops to offline after repeated failures.
            val wasOnline = _connectionState.value == ConnectionState.Online
            if (!wasOnline || nextFailures >= OFFLINE_FAILURE_THRESHOLD) {
                _connectionState.value = ConnectionState.Offline
            }
        }
        // Completing only once keeps the first-check signal tied to the earliest result.
        if (!firstResolution.isCompleted) {
            firstResolution.complete(Unit)
        }
    }

    // Calls are ignored while a loop job is held; after stop() clears it, a new loop can begin.
    fun start() {
        if (loopJob != null) return
        loopJob = scope.launch {
            while (true) {
                runConnectivityCheck()
                waitForNextCycle()
            }
        }
    }

    // In development mode this waits without limit for a probe result; otherwise a timeout with
    // the state still Checking forces Offline so callers get a definite answer.
    suspend fun awaitFirstCheck(timeoutMillis: Long = 8_000L): ConnectionState {
        if (developmentMode) {
            firstResolution.await()
        } else {
            withTimeoutOrNull(timeoutMillis) { firstResolution.await() }
            if (!firstResolution.isCompleted &&
                _connectionState.value == ConnectionState.Checking
            ) {
                _connectionState.value = ConnectionState.Offline
            }
        }
        return _connectionState.value
    }

    // In development mode a running probe is left to finish; otherwise it is cancelled, so its
    // join returns without publishing, and the signal ends the countdown in progress or the next.
    fun retryNow() {
        if (developmentMode && pingJob?.isActive == true) return
        pingJob?.cancel()
        retryRequests.trySend(Unit)
    }

    fun stop() {
        loopJob?.cancel()
        pingJob?.cancel()
        loopJob = null
        pingJob = null
    }

    // Each pass waits up to one second for a retry signal before ticking down. An interval under
    // one second gives zero passes, so the next check starts at once.
    private suspend fun waitForNextCycle() {
        var remaining = (intervalMillis / 1_000L).toInt()
        while (remaining > 0) {
            _retryCountdownSeconds.value = remaining
            val manualRetry = withTimeoutOrNull(1_000L) {
                retryRequests.receive()
            }
            if (manualRetry != null) {
                // A manual retry resets the countdown to the full interval before the next check
                // begins.
                _retryCountdownSeconds.value = (intervalMillis / 1_000L).toInt()
                return
            }
            remaining--
        }
    }

    private suspend fun runConnectivityCheck() {
        // Waiting for the old probe to finish cancelling keeps two probes from running at once.
        pingJob?.cancelAndJoin()
        pingJob = scope.launch {
            if (developmentMode) {
                runDevelopmentCheck()
                return@launch
            }
            val state = try {
                val response = httpClient.get(pingUrl)
                val statusCode = response.status.value
                if (statusCode in 100..599) {
                    ConnectionState.Online
                } else {
                    ConnectionState.Offline
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: HttpRequestTimeoutException) {
                ConnectionState.Offline
            } catch (_: ResponseException) {
                ConnectionState.Offline
            } catch (_: IOException) {
                ConnectionState.Offline
            } catch (cause: Throwable) {
                val message = cause.message?.lowercase().orEmpty()
                if (
                    "timeout" in message ||
                    "unresolved" in message ||
                    "network is unreachable" in message
                ) {
                    ConnectionState.Offline
                } else {
                    ConnectionState.Offline
                }
            }
            // This path never records a failure kind, so the last failure is cleared on every
            // result.
            publishProbeResult(state == ConnectionState.Online, null)
        }
        // Joining makes the loop wait for this probe before it starts the countdown.
        pingJob?.join()
    }

    private suspend fun runDevelopmentCheck() {
        val started = TimeSource.Monotonic.markNow()
        // A random 64-bit value in hex, sent as the X-Request-ID header so one probe can be traced
        // in the log.
        val requestId = "ztune-dev-${Random.nextLong().toULong().toString(radix = 16)}"
        // Only the path is logged; an empty path is shown as "/".
        val pingPath = Url(pingUrl).run {
            encodedPath.ifEmpty { "/" }
        }
        var correlationId: String? = null
        var statusCode: Int? = null
        var outcome = "response"
        var failure: ConnectionFailure? = null

        _isProbing.value = true
        logDevelopmentCheck(
            event = "start",
            path = pingPath,
            requestId = requestId,
            correlationId = correlationId,
            statusCode = statusCode,
            startedAt = started,
            reason = outcome,
        )

        try {
            try {
                // Overall deadline for the probe request.
                withTimeout(requestTimeoutMillis) {
                    val response =
                        httpClient.get(pingUrl) {
                            header("X-Request-ID", requestId)
                        }
                    statusCode = response.status.value
                    correlationId =
                        response.headers["X-Railway-Request-Id"]
                }
                // statusCode is always set inside the timeout block when this line is reached. Any
                // status below 500 leaves failure null and counts as online.
                if (statusCode!! >= 500) {
                    failure = ConnectionFailure.BACKEND_UNAVAILABLE
                    outcome = "http_server_error"
                }
            } catch (_: TimeoutCancellationException) {
                failure = ConnectionFailure.BACKEND_TIMEOUT
                outcome = "probe_deadline"
            } catch (cause: CancellationException) {
                outcome = "lifecycle_cancelled"
                throw cause
            } catch (_: HttpRequestTimeoutException) {
                failure = ConnectionFailure.BACKEND_TIMEOUT
                outcome = "http_request_timeout"
            } catch (_: ConnectTimeoutException) {
                failure = ConnectionFailure.BACKEND_TIMEOUT
                outcome = "connect_timeout"
            } catch (_: SocketTimeoutException) {
                failure = ConnectionFailure.BACKEND_TIMEOUT
                outcome = "socket_timeout"
            } catch (cause: ResponseException) {
                // The status carried by the exception is logged. Only 5xx records a failure, so
                // for example a 404 still counts as online.
                statusCode = cause.response.status.value
                if (statusCode!! >= 500) {
                    failure = ConnectionFailure.BACKEND_UNAVAILABLE
                }
                outcome = "http_response"
            } catch (_: Throwable) {
                failure = ConnectionFailure.CONNECTION_FAILED
                outcome = "transport_failure"
            }
            logDevelopmentCheck(
                event = "complete",
                path = pingPath,
                requestId = requestId,
                correlationId = correlationId,
                statusCode = statusCode,
                startedAt = started,
                reason = outcome,
            )
            // Clearing the flag here tells the finally block that the completion was already
            // logged.
            _isProbing.value = false
            publishProbeResult(online = failure == null, failure = failure)
        } finally {
            // True only when the probe was cancelled before the normal completion log. The run
            // then still gets a closing entry with reason lifecycle_cancelled, and nothing is
            // published.
            if (_isProbing.value) {
                logDevelopmentCheck(
                    event = "complete",
                    path = pingPath,
                    requestId = requestId,
                    correlationId = correlationId,
                    statusCode = statusCode,
                    startedAt = started,
                    reason = outcome,
                )
                _isProbing.value = false
            }
        }
    }

    private fun logDevelopmentCheck(
        event: String,
        path: String,
        requestId: String,
        correlationId: String?,
        statusCode: Int?,
        startedAt: TimeSource.Monotonic.ValueTimeMark,
        reason: String,
    ) {
        // An id that is not 1 to 128 letters, digits, underscores or hyphens is dropped and logged
        // as "none".
        val safeCorrelationId =
            correlationId
                ?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{1,128}$")) }
        // A throwing log callback is swallowed so the probe and its state updates carry on.
        runCatching {
            diagnosticLog(
                "connectivity event=$event channel=DEVELOPMENT " +
                    "method=GET path=$path request_id=$requestId " +
                    "railway_request_id=${safeCorrelationId ?: "none"} " +
                    "status=${statusCode ?: "none"} " +
                    "duration_ms=${startedAt.elapsedNow().inWholeMilliseconds} reason=$reason",
            )
        }
    }

    private companion object {
        /**
         * Number of consecutive failures needed to move an Online state to Offline.
         */
        const val OFFLINE_FAILURE_THRESHOLD = 2
    }
}
