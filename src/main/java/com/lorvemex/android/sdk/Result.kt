/*
 * A value that is either a success or a failure, with inline helpers. map and flatMap act only on
 * Success, mapError acts only on Failure, and fold reduces both cases to one value. resultCatching
 * turns whatever its block throws into a Failure.
 */
package com.lorvemex.android.sdk

sealed class Result<out TypeContent, out TypeError> {
    class Success<out TypeContent> (val value: TypeContent) : Result<TypeContent, Nothing>()
    class Failure<out TypeError> (val error: TypeError) : Result<Nothing, TypeError>()

    companion object {
        fun <T> success(value: T): Result<T, Nothing> = Success(value)
    }
}

/**
 * A Failure is returned unchanged; this type-checks because Failure's content type is Nothing,
 * which fits any Result<R, E>.
 */
inline fun <T, E, R> Result<T, E>.map(transform: (T) -> R): Result<R, E> = when (this) {
    is Result.Success -> Result.Success(transform(value))
    is Result.Failure -> this
}

inline fun <T, E, R> Result<T, E>.flatMap(transform: (T) -> Result<R, E>): Result<R, E> = when (this) {
    is Result.Success -> transform(value)
    is Result.Failure -> this
}

inline fun <T, E, F> Result<T, E>.mapError(transform: (E) -> F): Result<T, F> = when (this) {
    is Result.Success -> this
    is Result.Failure -> Result.Failure(transform(error))
}

inline fun <T, E, R> Result<T, E>.fold(onSuccess: (T) -> R, onFailure: (E) -> R): R = when (this) {
    is Result.Success -> onSuccess(value)
    is Result.Failure -> onFailure(error)
}

/** Runs block, turning what it throws into a Failure. */
inline fun <T> resultCatching(block: () -> T): Result<T, Throwable> = try {
    Result.Success(block())
} catch (e: Throwable) {
    Result.Failure(e)
}
