package com.lorvemex.android.sdk

/** Receives the result of an asynchronous SDK call. */
interface Completion<in T> {
    /**
     * in T lets a Completion of a supertype accept the result of any subtype.
     */
    fun done(result: T)
}
