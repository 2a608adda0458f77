package com.dranotix.presencesdk.util

/**
 * The result of a call that gives either an error or data, never both.
 */
sealed class Either<out E, out D> {
    data class Error<out E>(val error: E) : Either<E, Nothing>()
    data class Data<out D>(val data: D) : Either<Nothing, D>()

    /**
     * Hands the error to onError or the data to onData, and returns what that one gives.
     */
    fun <R> wrap(onError: (E) -> R, onData: (D) -> R): R = when (this) {
        is Error -> onError(error)
        is Data -> onData(data)
    }
}
