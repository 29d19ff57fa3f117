/*
 * Stand-in of the optional backpack mod's IStorageWrapper (from its core library), for running
 * OmniKey here without that mod.
 */
package net.p3pp3rf1y.sophisticatedcore.api;

import net.minecraftforge.items.ItemStackHandler;

/** The storage behind one backpack stack. */
public interface IStorageWrapper {
    /** The backpack's whole inventory as one handler. */
    ItemStackHandler getInventoryHandler();
}
