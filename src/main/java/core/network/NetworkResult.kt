/*
 * Outcome of NetworkHandler.safeFetch: the block's value, or the AppError its failure maps to.
 */
package core.network

import core.error.AppError

sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>()

    data class Error(val error: AppError) : NetworkResult<Nothing>()
}
