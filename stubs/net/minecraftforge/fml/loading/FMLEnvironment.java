/*
 * Stand-in of Minecraft Forge's FMLEnvironment, for running the mod here without the game.
 */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Facts about the running process. */
public class FMLEnvironment {
    /** The physical side of this process; the loader sets it (client by default). */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
