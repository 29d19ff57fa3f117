/*
 * Holds an immutable armor setup, with at most one ArmorPiece per slot plus an ArmorEffect. with()
 * and withEffect() return modified copies, and write() and read() serialize the set slot by slot
 * in ArmorSlot order.
 */
package dev.keyflow.armor;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A whole armor setup: at most one piece per slot, plus an effect.
 * Immutable.
 */
public final class ArmorSet {
    /**
     * EnumMap iterates in ArmorSlot order, which keeps equals, hashCode and toString independent
     * of insertion order.
     */
    private final EnumMap<ArmorSlot, ArmorPiece> pieces = new EnumMap<>(ArmorSlot.class);
    private final ArmorEffect effect;

    public ArmorSet(Map<ArmorSlot, ArmorPiece> pieces, ArmorEffect effect) {
        if (pieces != null) {
            pieces.forEach((s, p) -> {
                // Null slots and null pieces are silently skipped. A null effect falls back to
                // NONE below, so effect is never null.
                if (s != null && p != null) this.pieces.put(s, p);
            });
        }
        this.effect = effect == null ? ArmorEffect.NONE : effect;
    }

    public static ArmorSet empty() {
        return new ArmorSet(Map.of(), ArmorEffect.NONE);
    }

    public ArmorPiece get(ArmorSlot slot) {
        return pieces.get(slot);
    }

    public ArmorEffect effect() {
        return effect;
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    /** No pieces and no effect: a profile with such a set has no armor set at all. */
    public boolean isUnset() {
        return pieces.isEmpty() && effect == ArmorEffect.NONE;
    }

    /** Same set with one slot replaced (or cleared when piece is null). */
    public ArmorSet with(ArmorSlot slot, ArmorPiece piece) {
        // The map is copied, so this set stays unchanged and the new set gets its own map.
        EnumMap<ArmorSlot, ArmorPiece> next = new EnumMap<>(pieces);
        if (piece == null) next.remove(slot);
        else next.put(slot, piece);
        return new ArmorSet(next, effect);
    }

    public ArmorSet withEffect(ArmorEffect next) {
        return new ArmorSet(pieces, next);
    }

    /* ---- wire ---- */

    public void write(FriendlyByteBuf buf) {
        // One presence flag per slot is written in ArmorSlot.values() order, then the effect name
        // limited to 32 characters. read() consumes the same order, so reordering ArmorSlot
        // changes the wire format.
        for (ArmorSlot slot : ArmorSlot.values()) {
            ArmorPiece p = pieces.get(slot);
            buf.writeBoolean(p != null);
            if (p != null) p.write(buf);
        }
        buf.m_130072_(effect.name(), 32);
    }

    public static ArmorSet read(FriendlyByteBuf buf) {
        EnumMap<ArmorSlot, ArmorPiece> map = new EnumMap<>(ArmorSlot.class);
        for (ArmorSlot slot : ArmorSlot.values()) {
            if (buf.readBoolean()) map.put(slot, ArmorPiece.read(buf));
        }
        return new ArmorSet(map, ArmorEffect.byName(buf.m_130136_(32)));
    }

    @Override
    public boolean equals(Object o) {
        // Pieces are compared with record equality, names included, which is stricter than
        // ArmorPiece.matches.
        return o instanceof ArmorSet s && s.pieces.equals(pieces) && s.effect == effect;
    }

    @Override
    public int hashCode() {
        return pieces.hashCode() * 31 + effect.hashCode();
    }

    @Override
    public String toString() {
        return "ArmorSet" + pieces + " " + effect;
    }
}
