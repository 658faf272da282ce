/*
 * Failures that NetworkHandler.fromThrowable maps by type: an expired session, and a request that
 * the backend check of the pinned client refused.
 */
package core.network

class SessionExpiredException : Exception()

class BackendVerificationException(message: String) : Exception(message)
