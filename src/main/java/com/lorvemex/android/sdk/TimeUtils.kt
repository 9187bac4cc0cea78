/*
 * Multiplies by 1000, so 1.5 becomes 1500.0, with no rounding.
 */
package com.lorvemex.android.sdk

fun toMillis(value: Double): Double = value.times(1000)
