/*
 * Wraps a View as a map key without keeping it alive. The hash is fixed at construction from the
 * view's identity hash and its own hashCode, so it stays stable after collection. Equality
 * compares the weak referents by identity.
 */
package com.lorvemex.android.sdk

import android.view.View
import java.lang.ref.WeakReference

class WeakViewKey<TypeContent> constructor(`in`: View?) {
    val viewRef: WeakReference<TypeContent> = WeakReference<TypeContent>(`in` as TypeContent)
    /**
     * A null view gives 0x11 xor 0 xor 0 = 0x11.
     */
    val hash: Int = 0x11 xor System.identityHashCode(`in`) xor (`in`?.hashCode() ?: 0)



    override fun equals(other: Any?): Boolean {
        var i = if (this === other) 1 else 0


        if (i == 0) {
            if (other is WeakViewKey<*>) {
                val other = other as WeakViewKey<*>


                // After both referents are collected, null === null makes two different keys
                // equal.
                if (this.viewRef.get() === other.viewRef.get()) {
                    i = 1

                } else {

                    i = 0

                }

            } else {

                i = 0

            }

        }


        return i != 0

    }

    override fun hashCode(): Int {
        var i = this.hash


        return i

    }
}
