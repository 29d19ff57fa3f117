/*
 * Switches the background blur on and off around screens. begin loads the blur post effect and
 * remembers the exact chain it installed in ours; end removes that chain only if it is still the
 * active one. The two are meant to bracket each other. One failed load disables further attempts
 * for the rest of the session.
 */
package dev.keyflow.client.gui.theme;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.config.KeyFlowSettings;
import dev.keyflow.mixin.GameRendererInvoker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

/**
 * Optional background blur through the game's post-effect chain. It is only
 * loaded when no other post effect is active, and only removed if it is
 * still the active one.
 *
 * <p>Everything here is best-effort: if the blur effect fails to load, the
 * screens simply stay unblurred.
 */
public final class Frost {
    private Frost() {}

    private static final ResourceLocation EFFECT =
        new ResourceLocation("omnikey", "shaders/post/frost.json");

    /**
     * The chain this class installed, or null; end compares by identity, so an effect installed
     * later by something else is never removed.
     */
    private static PostChain ours;
    /**
     * Latched after the first load failure and never cleared, so later begin calls return at once.
     */
    private static boolean failed;

    public static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        // Also returns while ours is set, so repeated begin calls load only once.
        if (failed || ours != null || mc.f_91073_ == null || !KeyFlowSettings.getInstance().isBlurBackground()) return;
        if (mc.f_91063_.m_109149_() != null) return; // not ours; not touching it
        try {
            ((GameRendererInvoker) mc.f_91063_).keyflow$loadEffect(EFFECT);
            // Whatever chain is active right after the load is recorded as ours.
            ours = mc.f_91063_.m_109149_();
        } catch (RuntimeException e) {
            failed = true; // don't re-attempt, or report, every frame
            KeyFlowMod.LOGGER.error("[OmniKey] Could not frost the background; screens stay unblurred", e);
        }
    }

    public static void end() {
        Minecraft mc = Minecraft.m_91087_();
        if (ours != null && mc.f_91063_.m_109149_() == ours) mc.f_91063_.m_109086_();
        // Cleared even when the effect was replaced, so the next begin can load again.
        ours = null;
    }
}
