/*
 * Handler holding its target weakly; reference returns null once that target has been
 * garbage-collected.
 */
package com.zenrimex.ui

import android.os.Handler
import java.lang.ref.WeakReference

open class HandlerEx<E>(e: E) : Handler() {
    private val eWeakReference: WeakReference<E?>

    init {
        eWeakReference = WeakReference(e)
    }

    protected val reference: E?
        get() = eWeakReference.get()
}
