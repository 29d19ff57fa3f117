/*
 * Stand-in of the optional backpack mod's CapabilityBackpackWrapper, for running OmniKey here
 * without that mod.
 */
package net.p3pp3rf1y.sophisticatedbackpacks.api;

import net.minecraftforge.common.capabilities.Capability;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

/** The capability through which a backpack stack exposes its storage wrapper. */
public final class CapabilityBackpackWrapper {
    private static final Capability<IStorageWrapper> INSTANCE = new Capability<>("sophisticatedbackpacks:backpack_wrapper");

    private CapabilityBackpackWrapper() {}

    /** The backpack wrapper capability. */
    public static Capability<IStorageWrapper> getCapabilityInstance() {
        return INSTANCE;
    }
}
