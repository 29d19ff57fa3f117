/*
 * Stand-in of Minecraft 1.20.1's Level, for running the mod here without the game.
 */
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A world of one dimension; here it only knows which dimension it is. */
public abstract class Level {
    /** OVERWORLD. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** NETHER. */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    /** END. */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    private final ResourceKey<Level> dimension;

    /** A level of the given dimension. */
    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** dimension: the key of this level's dimension, e.g. minecraft:overworld. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }
}
