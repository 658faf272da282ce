/*
 * Builds two Ktor HttpClients on the OkHttp engine with the same connection settings. Redirects
 * are not followed, connection failures are retried, modern and compatible TLS specs are both
 * allowed, connects time out at 30 seconds and reads and writes at 120 seconds. Only the pinned
 * client installs JSON content negotiation and is passed through enforceBackendEnvironment before
 * it is returned.
 */
package core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import okhttp3.ConnectionSpec
import java.util.concurrent.TimeUnit

fun createPinnedHttpClient(): HttpClient {
    // The finished client is passed to enforceBackendEnvironment, and the value that call returns
    // is what the caller receives.
    return HttpClient(OkHttp) {
        // With redirect following turned off, a 3xx response reaches the caller instead of being
        // followed to another host.
        followRedirects = false
        engine {
            config {
                retryOnConnectionFailure(true)
                connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                connectTimeout(30, TimeUnit.SECONDS)
                readTimeout(120, TimeUnit.SECONDS)
                writeTimeout(120, TimeUnit.SECONDS)
                // A call timeout of zero means OkHttp puts no limit on the whole call; the overall
                // 120-second cap comes from the HttpTimeout plugin below.
                callTimeout(0, TimeUnit.SECONDS)
            }
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 30_000
            socketTimeoutMillis = 120_000
        }
        install(ContentNegotiation) {
            json(
                Json {
                    // Unknown JSON fields are ignored, non-strict JSON is accepted, and a missing
                    // nullable field decodes as null.
                    ignoreUnknownKeys = true
                    isLenient = true
                    explicitNulls = false
                },
            )
        }
    }.enforceBackendEnvironment()
}

/**
 * Same engine and timeout settings as the pinned client, but with no JSON content negotiation and
 * no enforceBackendEnvironment step.
 */
fun createExternalHttpClient(): HttpClient {
    return HttpClient(OkHttp) {
        followRedirects = false
        engine {
            config {
                retryOnConnectionFailure(true)
                connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                connectTimeout(30, TimeUnit.SECONDS)
                readTimeout(120, TimeUnit.SECONDS)
                writeTimeout(120, TimeUnit.SECONDS)
                callTimeout(0, TimeUnit.SECONDS)
            }
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 30_000
            socketTimeoutMillis = 120_000
        }
    }
}
