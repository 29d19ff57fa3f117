/*
 * Stand-in of Minecraft Forge's FMLClientSetupEvent, for running the mod here without the game.
 */
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** Posted on each mod bus during client start-up. */
public class FMLClientSetupEvent extends Event {

    /** Runs the work on the calling (main) thread right away; returns its completion. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
