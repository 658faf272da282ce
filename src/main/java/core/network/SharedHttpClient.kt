/*
 * The one pinned client of the application, made on first use and shared; ConnectionService
 * probes through it by default. enforceBackendEnvironment pins a client to the backend of the
 * current environment: a request to another scheme, host or port is refused before it is sent.
 */
package core.network

import data.remote.AppEnvironment
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.Url

object SharedHttpClient {
    val client: HttpClient by lazy { createPinnedHttpClient() }
}

fun HttpClient.enforceBackendEnvironment(): HttpClient {
    plugin(HttpSend).intercept { request ->
        val backend = Url(AppEnvironment.backendUrl())
        val target = request.url.build()
        if (target.protocol != backend.protocol || target.host != backend.host || target.port != backend.port) {
            throw BackendVerificationException("Request to $target refused: it is not the backend $backend.")
        }
        execute(request)
    }
    return this
}
