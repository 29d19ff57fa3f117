/*
 * Carries the wanted on/off state of the armour switch as one boolean; the server decides whether
 * to apply it.
 */
package dev.keyflow.server;

import net.minecraft.network.FriendlyByteBuf;

/** Client -> server: turn the armour switch on or off. The server checks the player's permission first. */
public record ArmorToggleMessage(boolean enabled) {
  public void encode(FriendlyByteBuf buf) {
    buf.writeBoolean(enabled);
  }

  public static ArmorToggleMessage decode(FriendlyByteBuf buf) {
    return new ArmorToggleMessage(buf.readBoolean());
  }
}
