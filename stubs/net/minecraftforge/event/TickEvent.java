/*
 * Stand-in of Minecraft Forge's TickEvent, for running the mod here without the game.
 */
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** Posted at the START and at the END of each tick or frame. */
public class TickEvent extends Event {
    /** Whether this is the start or the end of the tick. */
    public final Phase phase;

    /** A tick event of the given phase. */
    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    /** Start or end of a tick. */
    public enum Phase {
        /** Before the tick's work. */
        START,
        /** After the tick's work. */
        END
    }

    /** A client game tick. */
    public static class ClientTickEvent extends TickEvent {
        /** A client tick event of the given phase. */
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }

    /** A rendered frame on the client. */
    public static class RenderTickEvent extends TickEvent {
        /** A render tick event of the given phase. */
        public RenderTickEvent(Phase phase) {
            super(phase);
        }
    }

    /** A server tick. */
    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        /** A server tick event of the given phase for that server. */
        public ServerTickEvent(Phase phase, MinecraftServer server) {
            super(phase);
            this.server = server;
        }

        /** The server that ticks. */
        public MinecraftServer getServer() {
            return server;
        }
    }
}
