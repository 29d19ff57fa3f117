/*
 * Stand-in of Minecraft 1.20.1's ServerboundSetCarriedItemPacket, for running the mod here without
 * the game.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;

/** Client to server: the player selected this hotbar slot (0-8). */
public class ServerboundSetCarriedItemPacket {
    private final int slot;

    /** The packet for hotbar slot {@code slot}. */
    public ServerboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    /** Reads the packet that {@link #m_5779_} wrote. */
    public ServerboundSetCarriedItemPacket(FriendlyByteBuf buf) {
        this.slot = buf.readShort();
    }

    /** write: the slot as a short, as the game sends it. */
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeShort(slot);
    }

    /** getSlot: the selected hotbar slot. */
    public int m_134551_() {
        return slot;
    }
}
