/*
 * Decides whether a key mapping only acts on screens or could also act in the world, from its key
 * conflict context. observeWorld is fed mappings while in a world and remembers every non-GUI
 * context that reports itself active there. isGuiScoped then treats a context as screen-only
 * unless it conflicts with IN_GAME or has been seen active in the world.
 */
package dev.keyflow.compatibility;

import dev.keyflow.KeyFlowMod;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

public final class GuiCompatibilityManager {

    private static final GuiCompatibilityManager INSTANCE = new GuiCompatibilityManager();

    /**
     * Contexts are compared by identity, so two distinct context objects that are equal() are
     * still tracked apart.
     */
    private final Set<IKeyConflictContext> activeInWorld =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    /**
     * Contexts whose isActive threw once are kept here and never asked again; since they never
     * reach activeInWorld, isGuiScoped keeps treating them as screen-only.
     */
    private final Set<IKeyConflictContext> broken =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private GuiCompatibilityManager() {}

    public static GuiCompatibilityManager getInstance() {
        return INSTANCE;
    }

    public boolean isGuiScoped(KeyMapping km) {
        if (km == null) return false;
        IKeyConflictContext ctx = km.getKeyConflictContext();
        if (ctx.conflicts(KeyConflictContext.IN_GAME)) return false; // known in-world: never block gameplay
        return !activeInWorld.contains(ctx); // seen active in-world => not GUI-scoped
    }

    /**
     * True only for the exact GUI constant; custom contexts that behave like it return false here.
     */
    public boolean isScreenOnlyForSure(KeyMapping km) {
        return km != null && km.getKeyConflictContext() == KeyConflictContext.GUI;
    }

    public void observeWorld(KeyMapping[] mappings) {
        if (mappings == null) return;
        for (KeyMapping km : mappings) {
            IKeyConflictContext ctx = km.getKeyConflictContext();
            // Contexts already known, either way, are skipped, so each one's isActive is asked at
            // most until it answers true or throws.
            if (ctx == null || ctx == KeyConflictContext.GUI
                    || activeInWorld.contains(ctx) || broken.contains(ctx)) continue;
            try {
                // Contexts that conflict with IN_GAME are already handled by isGuiScoped and are
                // not recorded.
                if (!ctx.conflicts(KeyConflictContext.IN_GAME) && ctx.isActive()) {
                    activeInWorld.add(ctx);
                }
            } catch (RuntimeException e) {
                broken.add(ctx);
                KeyFlowMod.LOGGER.warn(
                        "[OmniKey] The key context of '{}' failed when asked whether it is active;"
                                + " OmniKey treats it as screen-only", km.m_90860_(), e);
            }
        }
    }

    public void resetForTesting() {
        activeInWorld.clear();
        broken.clear();
    }
}
