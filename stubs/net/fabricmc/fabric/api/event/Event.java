// Stand-in for Fabric's Event: listeners registered in order; invoker() calls them all.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public final class Event<T> {
    private final Class<T> type;
    private final Function<T[], T> combiner;
    private final List<T> listeners = new ArrayList<>();
    private T invoker;

    Event(Class<T> type, Function<T[], T> combiner) {
        this.type = type;
        this.combiner = combiner;
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        invoker = combiner.apply(listeners.toArray((T[]) Array.newInstance(type, 0)));
    }

    public void register(T listener) {
        listeners.add(Objects.requireNonNull(listener));
        rebuild();
    }

    public T invoker() {
        return invoker;
    }
}
