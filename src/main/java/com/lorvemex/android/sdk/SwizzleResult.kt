/*
 * Pairs a report outcome with the RuntimeHandle it applies to.
 */
package com.lorvemex.android.sdk

internal class SwizzleResult(
    val result: Result<Unit, Error>,
    val swizzleInfo: RuntimeHandle,
)
