/*
 * Stand-in of Minecraft 1.20.1's SoundEvents, for running the mod here without the game.
 */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** The sounds the mod plays, by id. */
public final class SoundEvents {
    /** block.chain.place. */
    public static final SoundEvent f_11739_ = SoundEvent.m_262824_(new ResourceLocation("block.chain.place"));
    /** entity.enderman.teleport. */
    public static final SoundEvent f_11757_ = SoundEvent.m_262824_(new ResourceLocation("entity.enderman.teleport"));
    /** block.note_block.bell. */
    public static final SoundEvent f_11871_ = SoundEvent.m_262824_(new ResourceLocation("block.note_block.bell"));
    /** item.firecharge.use. */
    public static final SoundEvent f_11874_ = SoundEvent.m_262824_(new ResourceLocation("item.firecharge.use"));
    /** block.enchantment_table.use. */
    public static final SoundEvent f_11887_ = SoundEvent.m_262824_(new ResourceLocation("block.enchantment_table.use"));
    /** block.fire.extinguish. */
    public static final SoundEvent f_11937_ = SoundEvent.m_262824_(new ResourceLocation("block.fire.extinguish"));
    /** block.beacon.power_select. */
    public static final SoundEvent f_12089_ = SoundEvent.m_262824_(new ResourceLocation("block.beacon.power_select"));
    /** entity.generic.splash. */
    public static final SoundEvent f_12277_ = SoundEvent.m_262824_(new ResourceLocation("entity.generic.splash"));
    /** particle.soul_escape. */
    public static final SoundEvent f_12404_ = SoundEvent.m_262824_(new ResourceLocation("particle.soul_escape"));
    /** block.powder_snow.break. */
    public static final SoundEvent f_144200_ = SoundEvent.m_262824_(new ResourceLocation("block.powder_snow.break"));
    /** block.amethyst_block.chime. */
    public static final SoundEvent f_144243_ = SoundEvent.m_262824_(new ResourceLocation("block.amethyst_block.chime"));
    /** block.sculk.charge. */
    public static final SoundEvent f_215740_ = SoundEvent.m_262824_(new ResourceLocation("block.sculk.charge"));
    /** block.cherry_leaves.break. */
    public static final SoundEvent f_271319_ = SoundEvent.m_262824_(new ResourceLocation("block.cherry_leaves.break"));
    /** ui.button.click, held as a registry reference as in the game. */
    public static final Holder.Reference<SoundEvent> f_12490_ =
            new Holder.Reference<>(null, SoundEvent.m_262824_(new ResourceLocation("ui.button.click")));

    private SoundEvents() {}
}
