/*
 * Observer that ties one callback's entry in a LifecycleCallbackListImpl map to a lifecycle: it
 * registers itself when constructed, and when that lifecycle is destroyed it drops the entry and
 * unregisters.
 */
package uk.quaritec.accord.logic.utils;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import kotlin.jvm.functions.Function3;

public final class CallbackLifecycleObserver implements DefaultLifecycleObserver {

    public final Function3 callback;

    public final LifecycleRegistry lifecycle;
    public final LifecycleCallbackListImpl outer;

    public CallbackLifecycleObserver(LifecycleCallbackListImpl outer, LifecycleRegistry lifecycle, Function3 callback) {
        this.outer = outer;
        this.lifecycle = lifecycle;
        this.callback = callback;
        lifecycle.addObserver(this);
    }

    @Override // androidx.lifecycle.DefaultLifecycleObserver
    public final void onDestroy(LifecycleOwner owner) {
        // Removing by callback key returns the stored observer, if any; a missing entry means
        // there is nothing to unregister.
        CallbackLifecycleObserver remove = (CallbackLifecycleObserver) this.outer.list.remove(this.callback);
        if (remove != null) {
            remove.lifecycle.removeObserver(remove);
        }
    }
}
