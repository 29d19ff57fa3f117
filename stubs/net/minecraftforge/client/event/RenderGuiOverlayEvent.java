/*
 * Stand-in of Minecraft Forge's RenderGuiOverlayEvent, for running the mod here without the game.
 */
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted around the drawing of one HUD layer. */
public class RenderGuiOverlayEvent extends Event {
    private final GuiGraphics guiGraphics;
    private final float partialTick;
    private final NamedGuiOverlay overlay;

    /** An event for drawing that layer with those graphics. */
    public RenderGuiOverlayEvent(GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
        this.overlay = overlay;
    }

    /** The graphics the HUD is drawn with. */
    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    /** The fraction of a tick since the last tick. */
    public float getPartialTick() {
        return partialTick;
    }

    /** The layer being drawn. */
    public NamedGuiOverlay getOverlay() {
        return overlay;
    }

    /** Before the layer is drawn; canceling skips the layer. */
    @Cancelable
    public static class Pre extends RenderGuiOverlayEvent {
        /** A Pre event for that layer. */
        public Pre(GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) {
            super(guiGraphics, partialTick, overlay);
        }
    }

    /** After the layer was drawn. */
    public static class Post extends RenderGuiOverlayEvent {
        /** A Post event for that layer. */
        public Post(GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) {
            super(guiGraphics, partialTick, overlay);
        }
    }
}
