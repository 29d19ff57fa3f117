/*
 * Stand-in of Minecraft 1.20.1's ServerLevel, for running the mod here without the game.
 */
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A dimension of a server. Particles and sounds sent from it are inert here. */
public class ServerLevel extends Level {
    /** The server's level of {@code dimension}. */
    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    /** sendParticles: inert here; returns the number of players it reached (none). */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** playSound: inert here. */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
    }
}
