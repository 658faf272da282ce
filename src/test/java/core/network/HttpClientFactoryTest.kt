/*
 * Exercises the pinned shared client and the external client against one local HTTPS
 * MockWebServer. Before the lazy shared client is first made, the setup writes the server's
 * certificate into a temporary trust store, points the JVM's trust store properties at it, and
 * sets app.backend.url to the server's origin. Each test queues the responses it needs, and after
 * every test the recorded requests are drained so that later takeRequest calls see only their own
 * requests.
 */
package core.network

import activation.TokenBalanceResponse
import activation.TokenUseRequest
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Timeout

// The local server holds a request that finds no queued response, so a broken job would hang.
@Timeout(10)
class HttpClientFactoryTest {
    companion object {
        /**
         * One server for the whole class. Responses are served in the order the tests enqueue
         * them.
         */
        private val server = MockWebServer()

        // The backend is a local HTTPS server whose certificate the JVM trust store holds; it is
        // set up before any client is made.
        @JvmStatic
        @BeforeAll
        fun startBackend() {
            // Both names are in the certificate, so TLS accepts the server whether it is reached
            // as localhost or as 127.0.0.1.
            val certificate = HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
            val trustStore = File.createTempFile("backend-trust", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                // Loading with nulls initialises an empty store to add the certificate to.
                load(null, null)
                setCertificateEntry("backend", certificate.certificate)
                trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
            // Port 0 takes any free port, which server.port then reports.
            server.start(InetAddress.getByName("localhost"), 0)
            System.setProperty("app.backend.url", "https://localhost:${server.port}")
        }

        @JvmStatic
        @AfterAll
        fun stopBackend() {
            server.close()
            // Clearing the property lets later reads fall back to the default backend URL.
            System.clearProperty("app.backend.url")
        }

        private fun json(body: String) = MockResponse.Builder().setHeader("Content-Type", "application/json").body(body).build()

        private val redirect = MockResponse.Builder().code(302).setHeader("Location", "/elsewhere").build()
    }

    @AfterTest
    fun takeRecordedRequests() {
        // A zero wait returns null as soon as no request is left, so draining never blocks.
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) continue
    }

    @Test
    fun `pinned client decodes the token balance from the backend`() = runBlocking {
        server.enqueue(json("""{"token_balance": 7, "plan": "pro"}"""))
        // An empty object is expected to decode to balance 0, while the unknown plan key in the
        // first reply is ignored.
        server.enqueue(json("{}"))
        val balances = List(2) {
            NetworkHandler.safeFetch { SharedHttpClient.client.get("https://localhost:${server.port}/balance").body<TokenBalanceResponse>() }
        }
        assertEquals(listOf(NetworkResult.Success(TokenBalanceResponse(7)), NetworkResult.Success(TokenBalanceResponse(0))), balances)
    }

    @Test
    fun `pinned client sends a token use request with its property names`() = runBlocking {
        server.enqueue(json("{}"))
        SharedHttpClient.client.post("https://localhost:${server.port}/use") {
            contentType(ContentType.Application.Json)
            setBody(TokenUseRequest(token_amount = 3, description = "export"))
        }
        // The JSON body keeps the snake_case property names exactly.
        assertEquals("""{"token_amount":3,"description":"export"}""", server.takeRequest().body?.utf8())
    }

    @Test
    fun `pinned client follows no redirect and refuses another host before sending`() = runBlocking {
        server.enqueue(redirect)
        val before = server.requestCount
        // The 302 comes back as the response itself, so the redirect is not followed.
        assertEquals(302, SharedHttpClient.client.get("https://localhost:${server.port}/old").status.value)
        val refused = NetworkHandler.safeFetch { SharedHttpClient.client.get("https://127.0.0.1:${server.port}/old") }
        assertTrue((refused as NetworkResult.Error).error.userMessage.contains("refused"))
        // The count rises by one for the 302 alone, so the refused request never reached the
        // server.
        assertEquals(before + 1, server.requestCount)
    }

    @Test
    fun `external client reaches another host and follows no redirect`() = runBlocking {
        server.enqueue(redirect)
        createExternalHttpClient().use { client ->
            assertEquals(302, client.get("https://127.0.0.1:${server.port}/old").status.value)
        }
        // The recorded authority shows the external client really sent the request to 127.0.0.1.
        assertEquals("127.0.0.1:${server.port}", server.takeRequest().headers[":authority"])
    }
}
