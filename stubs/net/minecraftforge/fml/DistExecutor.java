/*
 * Stand-in of Minecraft Forge's DistExecutor, for running the mod here without the game.
 */
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Runs code only on one physical side, so the other side never loads its classes. */
public class DistExecutor {
    private DistExecutor() {
    }

    /** Gets and runs the runnable only when this process is {@code dist}. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (FMLEnvironment.dist == dist) {
            toRun.get().run();
        }
    }
}
