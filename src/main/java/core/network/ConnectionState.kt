/*
 * What ConnectionService publishes: the connection state, and in development mode the kind of the
 * last probe failure.
 */
package core.network

enum class ConnectionState {
    Checking,
    Online,
    Offline,
}

enum class ConnectionFailure {
    BACKEND_UNAVAILABLE,
    BACKEND_TIMEOUT,
    CONNECTION_FAILED,
}
