/*
 * Stand-in of Minecraft Forge's FMLJavaModLoadingContext, for running the mod here without the game.
 */
package net.minecraftforge.fml.javafmlmod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** Gives the mod being set up its own mod bus (one bus per mod id). */
public class FMLJavaModLoadingContext {
    private static final Map<String, IEventBus> BUSES = new ConcurrentHashMap<>();

    private final IEventBus modEventBus;

    private FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    /** The context of the active mod ({@link ModLoadingContext#getActiveNamespace()}). */
    public static FMLJavaModLoadingContext get() {
        return new FMLJavaModLoadingContext(modBus(ModLoadingContext.get().getActiveNamespace()));
    }

    /** The active mod's own bus (lifecycle, key mappings, config events). */
    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** For the loader: the mod bus of that mod, created on first use. */
    public static IEventBus modBus(String modId) {
        return BUSES.computeIfAbsent(modId, id -> new EventBus("mod:" + id));
    }
}
