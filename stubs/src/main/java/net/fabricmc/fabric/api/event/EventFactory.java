// Stand-in for Fabric's EventFactory: makes events whose invoker calls an array of the listeners.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** invokerFactory turns the ordered listeners into one callback that calls them as the event needs. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
