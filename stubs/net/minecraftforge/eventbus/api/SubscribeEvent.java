/*
 * Stand-in of Minecraft Forge's SubscribeEvent, for running the mod here without the game.
 */
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a one-argument method as a listener for the event type of its parameter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    /** Where the listener runs among the others of the same event. */
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the listener still runs once the event has been canceled. */
    boolean receiveCanceled() default false;
}
