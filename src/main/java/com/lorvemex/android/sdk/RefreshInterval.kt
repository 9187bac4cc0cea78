package com.lorvemex.android.sdk

/**
 * How long a fetched config lives before it is fetched again: a fixed number of seconds, or no
 * refresh at all.
 */
internal sealed class RefreshInterval {
    /**
     * value is in seconds, so 1.5 means one and a half seconds.
     */
    class FixedInterval(val value: Double) : RefreshInterval()
    object NoInterval : RefreshInterval()
}
