/*
 * Stand-in of Minecraft Forge's NamedGuiOverlay, for running the mod here without the game.
 */
package net.minecraftforge.client.gui.overlay;

/** One named HUD layer; overlay events name the layer being drawn. */
public final class NamedGuiOverlay {
    private final String id;

    /** A layer with that id (for example "minecraft:chat_panel"). */
    public NamedGuiOverlay(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
