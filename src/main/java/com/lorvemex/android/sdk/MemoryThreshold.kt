package com.lorvemex.android.sdk

/**
 * A memory usage limit above which scanning is switched off: none, or a maximum usage fraction.
 */
internal sealed class MemoryThreshold {
    object None : MemoryThreshold()
    /**
     * value is a fraction, so 0.8 stands for 80% in use.
     */
    class Max(val value: Double) : MemoryThreshold()
}
