/*
 * Carries a loadout request to the server as a capped name followed by the set's own encoding,
 * read back in that same order.
 */
package dev.keyflow.server;

import dev.keyflow.armor.ArmorSet;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Client -> server: switch to the named armour loadout {@code set}. The server applies it subject
 * to its own config and a per-player cooldown.
 */
public record ArmorRequestMessage(String name, ArmorSet set) {
  static final int MAX_NAME = 64;

  public void encode(FriendlyByteBuf buf) {
    // A longer name is cut to MAX_NAME characters rather than sent whole, so the write stays
    // within the cap that decode reads with.
    buf.m_130072_(name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name, MAX_NAME);
    set.write(buf);
  }

  public static ArmorRequestMessage decode(FriendlyByteBuf buf) {
    return new ArmorRequestMessage(buf.m_130136_(MAX_NAME), ArmorSet.read(buf));
  }
}
