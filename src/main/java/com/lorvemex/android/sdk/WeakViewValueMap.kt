/*
 * Maps weak View keys to values that are themselves weak View references. removeClearedEntries
 * does not take the lock. It drops an entry only when both the key's view and the value's view
 * have been collected.
 */
package com.lorvemex.android.sdk

import java.util.concurrent.locks.ReentrantLock

class WeakViewValueMap<TypeKey, TypeValue> constructor() {
    val lock: ReentrantLock = ReentrantLock()
    val map: HashMap<WeakViewKey<TypeKey>, WeakViewRef<TypeValue>> = HashMap<WeakViewKey<TypeKey>, WeakViewRef<TypeValue>>()



    companion object {
        fun isEntryCleared(entry: Map.Entry<WeakViewKey<*>, WeakViewRef<*>>): Boolean {
            var cleared = entry.key.viewRef.get() == null


            // A live key keeps its entry even if the value's view is already gone.
            if (cleared) {


                cleared = entry.value.viewRef.get() == null


            } else {

                cleared = false


            }


            return cleared


        }
    }

    fun removeClearedEntries() {
        this.map.entries.removeAll(WeakViewValueMap.Companion::isEntryCleared)


    }
}
