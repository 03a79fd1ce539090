/*
 * Keeps callbacks mapped to their CallbackLifecycleObserver and runs a visitor over them, removing
 * each entry the visitor marks disposed; on its own destroy it marks and removes every entry.
 */
package uk.quaritec.accord.logic.utils;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;

public final class LifecycleCallbackListImpl implements DefaultLifecycleObserver {
    public final HashMap list = new HashMap();

    public final void dispatch(Function2 callback) {
        DisposableImpl disposable = new DisposableImpl();
        HashMap map = this.list;
        // Iterating a copied list of pairs lets entries be removed from the map mid-loop without
        // concurrent modification errors.
        for (Pair pair : (List<Pair>) MapsKt.toList(map)) {
            // One flag object is reused across entries, so it is reset before each one.
            disposable.disposed = false;
            callback.invoke(disposable, pair.getFirst());
            if (disposable.disposed) {
                CallbackLifecycleObserver remove = (CallbackLifecycleObserver) map.remove(pair.getFirst());
                if (remove != null) {
                    remove.lifecycle.removeObserver(remove);
                }
            }
        }
    }

    @Override // androidx.lifecycle.DefaultLifecycleObserver
    public final void onDestroy(LifecycleOwner lifecycleOwner) {
        dispatch((disposable, callback) -> {
            ((DisposableImpl) disposable).disposed = true;
            return Unit.INSTANCE;
        });
    }
}
