/*
 * Carries a switch outcome to the client in a fixed order: the name, the changed slots packed into
 * one byte as a bitmask, a counted list of skips, then an optional refusal behind a presence flag.
 * decode reads the fields back in exactly the order encode writes them.
 */
package dev.keyflow.server;

import dev.keyflow.armor.ArmorSlot;
import dev.keyflow.armor.SwapPlanner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server -> client: the outcome of an {@link ArmorRequestMessage}: the slots that changed, the slots
 * that were skipped and why, or the reason the whole request was refused ({@code null} if it was
 * not). {@code wanted} in a skip is the label of the piece it referred to, empty when there is none.
 */
public record ArmorResultMessage(
    String name, Set<ArmorSlot> changed, List<Skipped> skipped, String refused) {
  public record Skipped(ArmorSlot slot, SwapPlanner.Reason reason, String wanted) {}

  public void encode(FriendlyByteBuf buf) {
    buf.m_130072_(name, ArmorRequestMessage.MAX_NAME);
    int mask = 0;
    // Each changed slot sets the bit at its ordinal, so ordinals 0 and 2 give mask 5; writeByte
    // sends only the low eight bits.
    for (var s : changed) mask |= (1 << s.ordinal());
    buf.writeByte(mask);
    buf.m_130130_(skipped.size());
    for (var s : skipped) {
      buf.m_130068_(s.slot());
      buf.m_130068_(s.reason());
      buf.m_130072_(s.wanted(), 256);
    }
    // A null refusal is sent as a false flag with no string after it, and decode turns that back
    // into null.
    buf.writeBoolean(refused != null);
    if (refused != null) buf.m_130072_(refused, 256);
  }

  public static ArmorResultMessage decode(FriendlyByteBuf buf) {
    String name = buf.m_130136_(ArmorRequestMessage.MAX_NAME);
    int mask = buf.readByte();
    Set<ArmorSlot> changed = EnumSet.noneOf(ArmorSlot.class);
    for (var s : ArmorSlot.values()) if ((mask & (1 << s.ordinal())) != 0) changed.add(s);
    int n = buf.m_130242_();
    // At most one skip per slot is accepted, so a negative or oversized count is rejected before
    // any entry is read.
    if (n < 0 || n > ArmorSlot.values().length) throw new IllegalArgumentException("skipped: " + n);
    List<Skipped> skipped = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      skipped.add(
          new Skipped(buf.m_130066_(ArmorSlot.class), buf.m_130066_(SwapPlanner.Reason.class), buf.m_130136_(256)));
    }
    String refused = buf.readBoolean() ? buf.m_130136_(256) : null;
    return new ArmorResultMessage(name, changed, skipped, refused);
  }
}
