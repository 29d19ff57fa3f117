/*
 * Stand-in of Minecraft Forge's Mod, for running the mod here without the game.
 */
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

/** Marks a mod's main class; the loader builds it once with its mod bus active. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /**
     * Marks a class whose static {@code @SubscribeEvent} methods the loader registers on a bus,
     * on the listed sides.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        /** The sides on which the class is registered. */
        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

        /** The mod the class belongs to. */
        String modid() default "";

        /** The bus the class is registered on. */
        Bus bus() default Bus.FORGE;

        /** Which bus. */
        enum Bus {
            /** The game bus, {@code MinecraftForge.EVENT_BUS}. */
            FORGE,
            /** The mod's own bus. */
            MOD
        }
    }
}
