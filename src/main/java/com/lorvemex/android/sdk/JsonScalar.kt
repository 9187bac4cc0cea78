/*
 * Two kinds of JSON scalar: a number stored as a Double, and one shared null object.
 */
package com.lorvemex.android.sdk

sealed class JsonScalar {
    class JsonNumber(val value: Double) : JsonScalar()

    object JsonNull : JsonScalar()
}
