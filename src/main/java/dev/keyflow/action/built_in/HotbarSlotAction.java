/*
 * Validates a hotbar slot index once at construction, then on execute writes it into
 * m_150109_().f_35977_ and, when a connection field exists, sends a
 * ServerboundSetCarriedItemPacket with the same index.
 */
package dev.keyflow.action.built_in;

import dev.keyflow.api.action.ActionContext;
import dev.keyflow.api.action.IAction;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;

/**
 * Selects a specific hotbar slot (0–8).
 * Also sends the slot change packet to the server.
 */
public final class HotbarSlotAction implements IAction {

    private final String id;
    private final int slot;

    public HotbarSlotAction(String uniqueId, int slot) {
        // Zero-based, so nine valid slots; a bad index fails here, not during execute.
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot must be 0-8, got: " + slot);
        this.id   = uniqueId;
        this.slot = slot;
    }

    @Override
    public void execute(ActionContext ctx) {
        if (!ctx.isInGame()) return;
        Minecraft mc = ctx.getMinecraft();
        if (mc == null || mc.f_91074_ == null) return;

        mc.f_91074_.m_150109_().f_35977_ = slot;

        // With a null f_108617_ only the local field changes.
        if (mc.f_91074_.f_108617_ != null) {
            mc.f_91074_.f_108617_.m_104955_(new ServerboundSetCarriedItemPacket(slot));
        }
    }

    @Override public String getId() { return id; }
    /**
     * Slot 0 displays as "Hotbar Slot 1".
     */
    @Override public String getDisplayName() { return "Hotbar Slot " + (slot + 1); }

    public int getSlot() { return slot; }
}
