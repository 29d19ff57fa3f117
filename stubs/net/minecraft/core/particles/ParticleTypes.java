/*
 * Stand-in of Minecraft 1.20.1's ParticleTypes, for running the mod here without the game.
 */
package net.minecraft.core.particles;

/** The particle types the mod emits, by id. Particles are inert here. */
public final class ParticleTypes {
    /** minecraft:flame. */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("minecraft:flame");
    /** minecraft:soul_fire_flame. */
    public static final SimpleParticleType f_123745_ = new SimpleParticleType("minecraft:soul_fire_flame");
    /** minecraft:soul. */
    public static final SimpleParticleType f_123746_ = new SimpleParticleType("minecraft:soul");
    /** minecraft:poof. */
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("minecraft:poof");
    /** minecraft:portal. */
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("minecraft:portal");
    /** minecraft:smoke. */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("minecraft:smoke");
    /** minecraft:splash. */
    public static final SimpleParticleType f_123769_ = new SimpleParticleType("minecraft:splash");
    /** minecraft:bubble. */
    public static final SimpleParticleType f_123772_ = new SimpleParticleType("minecraft:bubble");
    /** minecraft:reverse_portal. */
    public static final SimpleParticleType f_123789_ = new SimpleParticleType("minecraft:reverse_portal");
    /** minecraft:falling_water. */
    public static final SimpleParticleType f_123804_ = new SimpleParticleType("minecraft:falling_water");
    /** minecraft:enchant. */
    public static final SimpleParticleType f_123809_ = new SimpleParticleType("minecraft:enchant");
    /** minecraft:end_rod. */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("minecraft:end_rod");
    /** minecraft:firework. */
    public static final SimpleParticleType f_123815_ = new SimpleParticleType("minecraft:firework");
    /** minecraft:snowflake. */
    public static final SimpleParticleType f_175821_ = new SimpleParticleType("minecraft:snowflake");
    /** minecraft:wax_off. */
    public static final SimpleParticleType f_175829_ = new SimpleParticleType("minecraft:wax_off");
    /** minecraft:electric_spark. */
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("minecraft:electric_spark");
    /** minecraft:sculk_charge_pop. */
    public static final SimpleParticleType f_235898_ = new SimpleParticleType("minecraft:sculk_charge_pop");
    /** minecraft:sculk_soul. */
    public static final SimpleParticleType f_235900_ = new SimpleParticleType("minecraft:sculk_soul");
    /** minecraft:cherry_leaves. */
    public static final SimpleParticleType f_276452_ = new SimpleParticleType("minecraft:cherry_leaves");
    /** minecraft:item, a particle showing an item. */
    public static final ParticleType<ItemParticleOption> f_123752_ = new ParticleType<>("minecraft:item");

    private ParticleTypes() {}
}
