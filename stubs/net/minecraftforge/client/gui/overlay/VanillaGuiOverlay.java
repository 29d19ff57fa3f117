/*
 * Stand-in of Minecraft Forge's VanillaGuiOverlay, for running the mod here without the game.
 */
package net.minecraftforge.client.gui.overlay;

/** The game's own HUD layers. */
public enum VanillaGuiOverlay {
    /** The chat panel. */
    CHAT_PANEL("minecraft:chat_panel");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.type = new NamedGuiOverlay(id);
    }

    /** The layer, as overlay events name it. */
    public NamedGuiOverlay type() {
        return type;
    }
}
