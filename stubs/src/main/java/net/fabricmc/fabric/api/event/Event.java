// Stand-in for Fabric's Event: listeners in ordered phases, called together through the invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<Identifier> phaseOrder = new ArrayList<>(List.of(DEFAULT_PHASE));
    private final Map<Identifier, List<T>> listeners = new HashMap<>();

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        if (!phaseOrder.contains(phase)) {
            phaseOrder.add(phase);
        }
        listeners.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
    }

    /** Makes the first phase run before the second. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        // Fabric sorts phases by all orderings at once; each call here just moves first before
        // second.
        phaseOrder.remove(first);
        if (!phaseOrder.contains(second)) {
            phaseOrder.add(second);
        }
        phaseOrder.add(phaseOrder.indexOf(second), first);
    }

    @SuppressWarnings("unchecked")
    public synchronized T invoker() {
        // Fabric caches its invoker; this builds one from current listeners each call.
        List<T> ordered = new ArrayList<>();
        for (Identifier phase : phaseOrder) {
            ordered.addAll(listeners.getOrDefault(phase, List.of()));
        }
        return invokerFactory.apply(ordered.toArray((T[]) Array.newInstance(type, 0)));
    }
}
