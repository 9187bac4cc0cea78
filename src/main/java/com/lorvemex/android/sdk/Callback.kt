package com.lorvemex.android.sdk

/** Receives the values that the SDK delivers, e.g. detection events. */
interface Callback<in T> {
    /**
     * in T lets a Callback of a supertype stand in wherever a subtype's callback is expected.
     */
    fun call(value: T)
}
