/*
 * Maps keys to WeakViewRef values and purges entries whose viewRef returns null; removeCleared
 * never takes the exposed lock itself.
 */
package com.lorvemex.android.sdk

import java.util.concurrent.locks.ReentrantLock

internal class WeakValueMap<TypeKey, TypeValue> {
    val map = HashMap<TypeKey, WeakViewRef<TypeValue>>()
    val lock = ReentrantLock()

    fun removeCleared() {
        map.entries.removeAll(::isCleared)
    }

    private fun isCleared(entry: Map.Entry<TypeKey, WeakViewRef<TypeValue>>): Boolean =
        entry.value.viewRef.get() == null
}
