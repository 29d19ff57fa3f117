/*
 * Stand-in of Minecraft Forge's IEventBus, for running the mod here without the game.
 */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** An event bus: listeners are registered, events are posted to them. */
public interface IEventBus {
    /**
     * Registers the {@link SubscribeEvent} methods of an object (instance methods) or of a
     * class (static methods, when given a {@code Class}).
     */
    void register(Object target);

    /** Registers a listener whose event type is read from the lambda or method reference. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Posts an event to its listeners in priority order; returns whether it ended canceled. */
    boolean post(Event event);
}
