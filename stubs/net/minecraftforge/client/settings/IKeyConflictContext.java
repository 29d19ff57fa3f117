/*
 * Stand-in of Minecraft Forge's IKeyConflictContext, for running the mod here without the game.
 * A context says when a key mapping is active and which other contexts it shares keys with.
 */
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {

    /** Whether mappings in this context are active right now. */
    boolean isActive();

    /** Whether a mapping in this context and one in the other can be set off by the same key. */
    boolean conflicts(IKeyConflictContext other);
}
