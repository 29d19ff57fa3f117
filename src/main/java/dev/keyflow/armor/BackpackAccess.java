/*
 * Lets the armor switch reach the inventories of worn Sophisticated Backpacks without a
 * compile-time dependency. resolve() looks up all reflective handles once and caches them in
 * static fields. worn() then drives the mod's runOnBackpacks with a dynamic proxy visitor, which
 * collects a handler per visited backpack. Any failure, during lookup or later, goes through
 * fail(), which sets broken for the session and logs once, so worn() returns an empty list from
 * then on.
 */
package dev.keyflow.armor;

import dev.keyflow.KeyFlowMod;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads the backpacks the player wears, through Sophisticated
 * Backpacks' API, by reflection.
 *
 * Sophisticated Backpacks is optional: without it isLoaded() is
 * false and worn() finds nothing. With it, every reflective edge
 * is resolved once and on failure the feature logs once and stays
 * off; armor then comes from the inventory only.
 */
public final class BackpackAccess {
    public static final String MOD_ID = "sophisticatedbackpacks";

    private static final String UTIL = "net.p3pp3rf1y." + MOD_ID + ".util.";

    /**
     * resolve() sets resolved before trying anything, so a failed lookup is never retried. broken
     * is only ever set to true.
     */
    private static boolean resolved;
    /** Something in the interface is not where we looked. */
    private static boolean broken;

    /**
     * The cached reflective handles are filled in by resolve() and read only after it has returned
     * true.
     */
    private static Object provider;                       // PlayerInventoryProvider
    private static Method runOnBackpacks;                 // (Player, BackpackInventorySlotConsumer)
    private static Class<?> consumerType;                 // BackpackInventorySlotConsumer
    private static Capability<?> wrapperCapability;       // CapabilityBackpackWrapper
    private static Method getInventoryHandler;            // IStorageWrapper.getInventoryHandler()

    private BackpackAccess() {}

    /** Is Sophisticated Backpacks installed at all. */
    public static boolean isLoaded() {
        ModList list = ModList.get();
        return list != null && list.isLoaded(MOD_ID);
    }

    /** Is this stack a Sophisticated Backpacks backpack, judged by its
     *  item id. */
    public static boolean isBackpack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A stack counts as a backpack when its namespace is the mod's id and its path contains
        // "backpack".
        return id != null && MOD_ID.equals(id.m_135827_()) && id.m_135815_().contains("backpack");
    }

    /** Handlers over the whole inventory of every worn backpack. */
    public static List<IItemHandler> worn(Player player) {
        List<IItemHandler> out = new ArrayList<>();
        // isLoaded() is checked first, so resolve() and its class lookups only run when the mod is
        // present.
        if (!isLoaded() || !resolve()) return out;

        try {
            // The proxy implements the mod's consumer interface. Object methods are answered
            // locally, so hashing, comparing or printing the proxy never reaches the visitor
            // logic.
            Object consumer = Proxy.newProxyInstance(consumerType.getClassLoader(), new Class[]{consumerType},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "hashCode": return System.identityHashCode(proxy);
                                case "equals": return proxy == args[0];
                                default: return "OmniKeyBackpackVisitor";
                            }
                        }
                        // Each visit supplies the backpack stack and the name of the inventory it
                        // was found in. The visitor answers false every time.
                        ItemStack stack = (ItemStack) args[0];
                        String inventoryName = (String) args[1];
                        // Main inventory and offhand are already scanned as inventory slots
                        if (!"main".equals(inventoryName) && !"offhand".equals(inventoryName)) {
                            IItemHandler handler = handlerOf(stack);
                            if (handler != null) out.add(handler);
                        }
                        return false;
                    });
            // Exceptions thrown inside the visitor come back wrapped by reflection and land in the
            // catch below, as do failures of the call itself.
            runOnBackpacks.invoke(provider, player, consumer);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail("reading the worn backpack", e);
            out.clear(); // a half-visited list must not pass for complete
        }
        return out;
    }

    /** The backpack's inventory as one handler: capability, then
     *  getInventoryHandler(). */
    private static IItemHandler handlerOf(ItemStack stack) throws ReflectiveOperationException {
        // The backpack's wrapper is read through the capability. A stack without it contributes
        // nothing.
        Object wrapper = stack.getCapability(wrapperCapability).resolve().orElse(null);
        if (wrapper == null) return null;
        Object handler = getInventoryHandler.invoke(wrapper);
        // A result that is not an IItemHandler is ignored, and that backpack is skipped.
        return handler instanceof IItemHandler h ? h : null;
    }

    /** Resolve the whole interface once, together. Any part missing
     *  switches the feature off for this session. */
    private static synchronized boolean resolve() {
        // The method is synchronized, so concurrent first callers resolve only once and see the
        // same outcome.
        if (resolved) return !broken;
        resolved = true;
        try {
            Class<?> providerClass = Class.forName(UTIL + "PlayerInventoryProvider");
            consumerType = Class.forName(UTIL + "PlayerInventoryProvider$BackpackInventorySlotConsumer");
            provider = providerClass.getMethod("get").invoke(null);
            runOnBackpacks = providerClass.getMethod("runOnBackpacks", Player.class, consumerType);

            Class<?> capClass = Class.forName("net.p3pp3rf1y." + MOD_ID + ".api.CapabilityBackpackWrapper");
            wrapperCapability = (Capability<?>) capClass.getMethod("getCapabilityInstance").invoke(null);
            getInventoryHandler = Class.forName("net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper")
                    .getMethod("getInventoryHandler");

            // Either static getter returning null counts as a failure. Because resolved is already
            // true, the feature stays off for the rest of the session.
            if (provider == null || wrapperCapability == null) {
                throw new IllegalStateException("not set up yet");
            }
            KeyFlowMod.LOGGER.info("[OmniKey] Armor switch can use worn Sophisticated Backpacks");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail("finding Sophisticated Backpacks' inventory API", e);
        }
        return !broken;
    }

    private static synchronized void fail(String what, Throwable e) {
        // Only the first failure is logged; later ones return early.
        if (broken) return;
        broken = true;
        KeyFlowMod.LOGGER.warn("[OmniKey] The armor switch could not use Sophisticated Backpacks ({}); it takes armor from the inventory only", what, e);
    }
}
