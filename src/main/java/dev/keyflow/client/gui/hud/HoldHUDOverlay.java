/*
 * Draws a hold-progress bar and label above the hotbar after each GUI render, but only while a key
 * hold with tiers is in progress and no screen is open. Each frame it asks the input engine for
 * the current hold and scales the bar so the last tier's threshold fills it. It adds a mark for
 * each tier threshold and a label naming what releasing now would trigger. Bindings are looked up
 * through BindingMatcher. The static lastSoundKey is the only state kept between frames; it makes
 * the click sound play once per tier change.
 */
package dev.keyflow.client.gui.hud;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.binding.BindingMatcher;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.client.gui.theme.Theme;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.client.gui.widget.GestureBindingPanel;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InputEngine;
import dev.keyflow.input.InteractionType;
import dev.keyflow.timing.TimingConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The hold tracking bar. It draws nothing until a hold with tiers is in
 * progress and no screen is open.
 */
@Mod.EventBusSubscriber(modid = "omnikey", value = Dist.CLIENT)
public final class HoldHUDOverlay {

    /**
     * Bar size in GUI pixels; BAR_W spans the whole longest-tier threshold, so each millisecond of
     * hold maps to BAR_W / maxMs pixels.
     */
    private static final int BAR_W = 182;
    private static final int BAR_H = 5;
    /**
     * Key-and-tier identity seen on the previous frame; reset to Integer.MIN_VALUE whenever no bar
     * is shown, so the first firing tier of a new hold always clicks.
     */
    private static int lastSoundKey = Integer.MIN_VALUE;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        InputEngine engine = KeyFlowMod.getInputEngine();
        // In game only, with no screen open.
        if (mc == null || mc.f_91074_ == null || mc.f_91080_ != null || engine == null) {
            lastSoundKey = Integer.MIN_VALUE;
            return;
        }
        InputEngine.HoldProgress hold = engine.currentHold();
        if (hold == null || hold.tiers().isEmpty()) {
            lastSoundKey = Integer.MIN_VALUE;
            return;
        }

        List<InteractionType> tiers = hold.tiers();
        // The last tier's threshold sets the full-bar length, and progress is clamped at 1 so
        // holding past it keeps the bar full. Example: maxMs 1000 and heldMs 250 give 0.25, a
        // 45.5-pixel fill.
        long maxMs = TimingConfig.holdThresholdMs(tiers.get(tiers.size() - 1));
        float progress = Math.min(1.0f, (float) hold.heldMs() / maxMs);
        InteractionType fires = hold.wouldFire();

        // Click once whenever the tier the release would fire changes.
        int soundKey = hold.keyCode() * 31 + (fires != null ? fires.ordinal() : -1);
        // Example: keyCode 65 at ordinal 2 gives 65 * 31 + 2 = 2017. When nothing would fire, the
        // key is still stored below, so moving back into a firing tier clicks again, while frames
        // that stay in one tier stay silent.
        if (fires != null && soundKey != lastSoundKey) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.2f));
        }
        lastSoundKey = soundKey;

        GuiGraphics g = event.getGuiGraphics();
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        // Centred horizontally: a 427-wide screen gives (427 - 182) / 2 = 122.
        int barX = (screenW - BAR_W) / 2;
        int barY = screenH - 30;  // just above the hotbar strip

        // The glass frame is padded two pixels around the bar on every side.
        Ui.glass(g, barX - 2, barY - 2, BAR_W + 4, BAR_H + 4, 4.5f,
            Theme.SURFACE, Theme.STROKE_STRONG);

        float fillW = BAR_W * progress;
        // Nothing is drawn until the fill exceeds one pixel; before any tier is reached the fill
        // uses the accent passed through Ui.alpha with 0.55.
        if (fillW > 1) {
            Ui.roundRect(g, barX, barY, fillW, BAR_H, BAR_H / 2f,
                fires != null ? Theme.ACCENT : Ui.alpha(Theme.ACCENT, 0.55f));
        }
        // A mark where each band begins; the band that fires is drawn white.
        for (InteractionType tier : tiers) {
            // Each mark sits at its threshold's share of maxMs, shifted left by one so the
            // two-pixel mark straddles that point; the last tier lands at the bar's right end.
            float tx = barX + BAR_W * ((float) TimingConfig.holdThresholdMs(tier) / maxMs) - 1;
            Ui.roundRect(g, tx, barY - 2, 2, BAR_H + 4, 1,
                tier == fires ? 0xFFFFFFFF : Theme.TEXT_MUTED);
        }

        String keyName = GestureBindingPanel.glfwKeyName(hold.keyCode());
        // With no tier reached, releasing gives a tap; otherwise the label lists what the chosen
        // tier would run.
        String label = fires == null
            ? "Hold " + keyName + " \u00b7 let go now for a tap"
            : "Let go of " + keyName + ": " + actionsFor(hold, fires);

        // Label fitted to the screen and centered over the bar.
        int labelW = Math.min(Ui.width(label), screenW - 20) + 16;
        // labelW caps the text width at screenW - 20 and adds 16 of padding, and Ui.fit trims the
        // text to labelW - 16. Example: screenW 200 and text 250 wide give labelW 196 and text
        // trimmed to 180.
        float labelX = (screenW - labelW) / 2f;
        // The label box is 13 tall, so it ends 5 pixels above the bar and 3 above the bar's glass
        // frame.
        float labelY = barY - 18;
        Ui.glass(g, labelX, labelY, labelW, 13, Theme.RADIUS_LG - 1.5f,
            Theme.SURFACE, Theme.STROKE);
        Ui.textCentered(g, Ui.fit(label, labelW - 16, false), screenW / 2f, labelY + 3,
            fires != null ? Theme.TEXT_ACCENT_STRONG : Theme.TEXT, false);
    }

    /** Display names of every binding the release would trigger, or the tier name when none match. */
    private static String actionsFor(InputEngine.HoldProgress hold, InteractionType tier) {
        // Rebuilds the descriptor the release would produce, from the hold's key, effective
        // modifiers and tier, and matches it against the hold's own registry; several matches are
        // joined with commas in the order matchAll returns them.
        InputDescriptor d = new InputDescriptor(hold.keyCode(), hold.effectiveMods(), tier);
        List<KeyBinding> bindings = BindingMatcher.matchAll(hold.registry(), d);
        if (bindings.isEmpty()) return tierName(tier);
        StringBuilder sb = new StringBuilder();
        for (KeyBinding b : bindings) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(b.getAction().getDisplayName());
        }
        return sb.toString();
    }

    private static String tierName(InteractionType tier) {
        return switch (tier) {
            case HOLD_SHORT -> "short hold";
            case HOLD_MEDIUM -> "medium hold";
            case HOLD_LONG -> "long hold";
            case HOLD_VERY_LONG -> "very long hold";
            // Tiers outside the four hold bands fall back to the enum constant's name.
            default -> tier.name();
        };
    }
}
