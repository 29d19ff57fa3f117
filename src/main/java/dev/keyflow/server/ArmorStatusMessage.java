/*
 * Sends the armour-switch settings to one client as booleans and a double in a fixed order.
 */
package dev.keyflow.server;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server -> client: the armour-switch settings, whether the backpack mod is loaded, and whether
 * this player may turn the switch on or off.
 */
public record ArmorStatusMessage(
    boolean enabled, double cooldownSeconds, boolean useBackpack, boolean backpackMod, boolean canToggle) {
  public void encode(FriendlyByteBuf buf) {
    buf.writeBoolean(enabled);
    buf.writeDouble(cooldownSeconds);
    buf.writeBoolean(useBackpack);
    buf.writeBoolean(backpackMod);
    buf.writeBoolean(canToggle);
  }

  public static ArmorStatusMessage decode(FriendlyByteBuf buf) {
    // Constructor arguments are evaluated left to right, so these reads consume the fields in the
    // order encode wrote them.
    return new ArmorStatusMessage(
        buf.readBoolean(),
        buf.readDouble(),
        buf.readBoolean(),
        buf.readBoolean(),
        buf.readBoolean());
  }
}
