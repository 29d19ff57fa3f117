/*
 * Stand-in of Minecraft Forge's RenderGuiEvent, for running the mod here without the game.
 */
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

/** Posted around the drawing of the whole HUD. */
public class RenderGuiEvent extends Event {
    private final GuiGraphics guiGraphics;
    private final float partialTick;

    /** An event for drawing the HUD with those graphics. */
    public RenderGuiEvent(GuiGraphics guiGraphics, float partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    /** The graphics the HUD is drawn with. */
    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    /** The fraction of a tick since the last tick. */
    public float getPartialTick() {
        return partialTick;
    }

    /** After the whole HUD was drawn. */
    public static class Post extends RenderGuiEvent {
        /** A Post event with those graphics. */
        public Post(GuiGraphics guiGraphics, float partialTick) {
            super(guiGraphics, partialTick);
        }
    }
}
