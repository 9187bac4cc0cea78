package com.lorvemex.android.sdk

/**
 * Both type parameters are out, so a Result with narrower content or error types can be used where
 * a wider one is expected.
 */
sealed class Result<out TypeContent, out TypeError> {
    class Success<out TypeContent, out TypeError> (val value: TypeContent) : Result<TypeContent, TypeError>()
    class Failure<out TypeContent, out TypeError> (val error: TypeError) : Result<TypeContent, TypeError>()

    companion object
}
