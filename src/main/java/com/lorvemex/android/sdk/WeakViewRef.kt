/*
 * Holds a View weakly, cast to TypeContent, without keeping it alive.
 */
package com.lorvemex.android.sdk

import android.view.View
import java.lang.ref.WeakReference

class WeakViewRef<TypeContent>(`in`: View?) {
    val viewRef: WeakReference<TypeContent> = WeakReference<TypeContent>(`in` as TypeContent)


}
