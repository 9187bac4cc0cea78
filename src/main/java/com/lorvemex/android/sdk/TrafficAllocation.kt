/*
 * Models a traffic allocation as either unlimited or a fixed Double value.
 */
package com.lorvemex.android.sdk

internal sealed class TrafficAllocation {
    object Unlimited: TrafficAllocation()
    class Fixed(@JvmField val value: Double): TrafficAllocation()
}
