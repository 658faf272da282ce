/*
 * Example: checks the backend's connectivity, then fetches the token balance through the shared
 * pinned client. Arguments: the ping URL and the URL of a token balance reply.
 */
package example

import activation.TokenBalanceResponse
import core.network.ConnectionService
import core.network.NetworkHandler
import core.network.SharedHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val (pingUrl, balanceUrl) = args
    val service = ConnectionService(pingUrl = pingUrl, diagnosticLog = ::println)
    println("state: ${service.awaitFirstCheck()}")
    println("failures: ${service.failureCount.value}, last failure: ${service.failure.value}")

    val result = NetworkHandler.safeFetch {
        SharedHttpClient.client.get(balanceUrl).body<TokenBalanceResponse>()
    }
    println("balance: $result")
    service.stop()
    SharedHttpClient.client.close()
}
