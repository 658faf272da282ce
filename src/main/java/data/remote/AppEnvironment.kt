/*
 * The environment the application runs in, read from system properties on each call:
 * app.environment ("development" turns development mode on; anything else is production) and
 * app.backend.url, the base URL of the backend.
 */
package data.remote

object AppEnvironment {
    fun isDevelopment(): Boolean = System.getProperty("app.environment") == "development"

    fun backendUrl(): String = System.getProperty("app.backend.url") ?: "https://app-backend.example"
}
