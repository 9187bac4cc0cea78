/*
 * Keeps values under weak View keys in a HashMap with a lock beside it. removeClearedEntries drops
 * entries whose key view is gone, but it does not take the lock itself.
 */
package com.lorvemex.android.sdk

import java.util.concurrent.locks.ReentrantLock

class WeakViewMap<TypeKey, TypeValue> constructor() {
    val lock: ReentrantLock = ReentrantLock()
    val map: HashMap<WeakViewKey<TypeKey>, TypeValue> = HashMap<WeakViewKey<TypeKey>, TypeValue>()



    companion object {
        fun isEntryCleared(entry: Map.Entry<WeakViewKey<*>, *>): Boolean {
            return entry.key.viewRef.get() == null

        }
    }

    fun removeClearedEntries() {
        this.map.entries.removeAll(WeakViewMap.Companion::isEntryCleared)


    }
}
