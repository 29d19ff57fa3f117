/*
 * Stand-in of Minecraft Forge's Capability, for running the mod here without the game.
 */
package net.minecraftforge.common.capabilities;

/** A named kind of extra data an object (such as an item stack) can expose. */
public class Capability<T> {
    private final String name;

    /** A capability with that name. */
    public Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
