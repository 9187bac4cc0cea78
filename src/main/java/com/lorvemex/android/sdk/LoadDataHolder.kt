/*
 * Holds the runtime lookup result kept as loadDataWithBaseURL.
 */
package com.lorvemex.android.sdk

internal class LoadDataHolder(
    val loadDataWithBaseURL: Runtime.LookupResult
)
