package com.cylara.news.network

/** The state of a backend request as the screens observe it. */
sealed class NetworkResult<out T> {
    object Loading : NetworkResult<Nothing>()

    data class Success<out T>(val data: T) : NetworkResult<T>()

    data class Failure(val error: Throwable) : NetworkResult<Nothing>()
}
