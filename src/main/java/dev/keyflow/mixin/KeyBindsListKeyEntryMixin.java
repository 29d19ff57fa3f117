/*
 * Mixes into each row of the Controls key list so the key button shows KeyFlow's label for its
 * mapping and the row's reset also clears KeyFlow's inputs. After the native refresh, the label is
 * fitted to the button width with an ellipsis and bracketed in red when f_268447_ is set and no
 * dormant note applies. The full text or the dormant note then goes into a tooltip. The reset
 * handler is wrapped so KeyFlow's reset and config save run before the native reset.
 */
package dev.keyflow.mixin;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.config.ConfigSerializer;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.controls.KeyBindsList;
import net.minecraft.client.gui.screens.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Enhances the vanilla Controls Settings Screen ({@link KeyBindsScreen})
 * to show KeyFlow's binding state alongside vanilla keybindings.
 *
 * <p>Uses a ModifyArg on the reset button handler to add KeyFlow reset
 * logic before vanilla's reset runs.</p>
 */
@Mixin(KeyBindsList.KeyEntry.class)
public abstract class KeyBindsListKeyEntryMixin {

    /**
     * f_193910_ is the mapping this row edits and is read by both hooks. The reset hook also
     * tolerates it being null when logging.
     */
    @Shadow @Final private KeyMapping f_193910_;
    @Shadow @Final private Button f_193912_;
    @Shadow @Final private Button f_193913_;
    @Shadow private boolean f_268447_;

    /**
     * Static, so the applied-mixin message is logged once per class load rather than once per row
     * refresh.
     */
    private static final AtomicBoolean LOGGED_FIRST_RUN = new AtomicBoolean(false);
    /**
     * Width reserved inside the button, so a 75-pixel button leaves 67 pixels for text.
     */
    private static final int KEYFLOW$BUTTON_TEXT_PADDING = 8;

    /**
     * After the native method updates the button text, replace it with KeyFlow's
     * label for the mapping, shortened to fit the button when needed.
     */
    @Inject(method = "refreshEntry", at = @At("TAIL"))
    private void keyflow$showGestureLabel(CallbackInfo ci) {
        // One-time trace that this mixin actually applied to KeyBindsList$KeyEntry.
        if (LOGGED_FIRST_RUN.compareAndSet(false, true)) {
            KeyFlowMod.LOGGER.info("[OmniKey] KeyBindsList$KeyEntry mixin successfully applied and active on Controls screen.");
        }
        if (this.f_193910_ == null || this.f_193912_ == null) {
            return;
        }

        Component label = VanillaKeybindClaimer.buildControlsLabel(this.f_193910_);
        // A null label leaves the row exactly as the native refresh set it, including the reset
        // button.
        if (label == null) return;

        // Keep the reset button enabled for rows KeyFlow labels
        if (this.f_193913_ != null) {
            this.f_193913_.f_93623_ = true;
        }

        Minecraft mc = Minecraft.m_91087_();
        // The font is needed for measuring, so without it the label stays native, although the
        // reset button was already enabled above.
        if (mc == null || mc.f_91062_ == null) {
            return;
        }

        // When this row is actively being rebound, vanilla's refreshEntry sets the label to
        // ">> key_name <<". Overwriting it to fit the column width would truncate both arrow
        // markers and make rebinding look broken. Detect the selected state and preserve
        // vanilla's label.
        boolean selected = mc.f_91080_ instanceof KeyBindsScreen kbScreen
                && kbScreen.f_193975_ == this.f_193910_;
        if (selected) {
            return;
        }

        String full = label.getString();
        String display = full;

        int available = this.f_193912_.m_5711_() - KEYFLOW$BUTTON_TEXT_PADDING;
        // Truncation needs positive room and text wider than it; a button narrower than the
        // padding keeps the full label.
        boolean truncated = available > 0 && mc.f_91062_.m_92895_(full) > available;
        if (truncated) {
            String ellipsis = "...";
            // Room for the ellipsis is taken off first. With 67 pixels available and an ellipsis
            // measuring 9, the label is clipped to 58 pixels and then suffixed.
            String clipped = mc.f_91062_.m_92834_(full, Math.max(0, available - mc.f_91062_.m_92895_(ellipsis)));
            // If nothing fits, or clipping removed nothing, the full text is shown while truncated
            // stays true, so the tooltip still appears.
            if (!clipped.isEmpty() && !clipped.equals(full)) {
                display = clipped + ellipsis;
            }
        }
        Component message = Component.m_237113_(display);

        // Note explaining why this row's key is dormant, if it is.
        Component dormantNote = VanillaKeybindClaimer.controlsDormantKeyNote(
                this.f_193910_, KeyFlowMod.getActiveBindings());

        // A dormant note suppresses the brackets. The inner label is copied and set white so only
        // the brackets are red.
        if (this.f_268447_ && dormantNote == null) {
            // In conflict - add the same visual indicator vanilla uses
            message = Component.m_237113_("[ ").m_7220_(message.m_6881_().m_130940_(ChatFormatting.WHITE)).m_130946_(" ]")
                    .m_130940_(ChatFormatting.RED);
        }

        this.f_193912_.m_93666_(message);

        // Leave vanilla's conflict tooltip alone; otherwise show the full label
        // and/or the dormant note on hover.
        if (!this.f_268447_ || dormantNote != null) {
            // Both conditions give the full text and the note on a new line, truncation alone
            // gives the full text, and dormancy alone gives the note. With neither, any tooltip
            // already on the button is left as is.
            if (truncated && dormantNote != null) {
                this.f_193912_.m_257544_(
                        Tooltip.m_257550_(
                                Component.m_237113_(full).m_130946_("\n").m_7220_(dormantNote)));
            } else if (truncated) {
                this.f_193912_.m_257544_(
                        Tooltip.m_257550_(
                                Component.m_237113_(full)));
            } else if (dormantNote != null) {
                this.f_193912_.m_257544_(
                        Tooltip.m_257550_(dormantNote));
            }
        }
    }

    /**
     * Hook the reset button handler using ModifyArg to extend vanilla's reset logic.
     */
    @ModifyArg(
        method = "<init>",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/Button;builder(Lnet/minecraft/network/chat/Component;Lnet/minecraft/client/gui/components/Button$OnPress;)Lnet/minecraft/client/gui/components/Button$Builder;",
            ordinal = 1  // Second call = reset button
        ),
        index = 1
    )
    private Button.OnPress keyflow$alsoResetKeyFlow(Button.OnPress vanillaReset) {
        // KeyFlow's reset runs first, and the native reset always follows because any exception
        // from KeyFlow's part is caught and logged.
        return (button) -> {
            try {
                if (VanillaKeybindClaimer.getInstance()
                        .resetControlsRow(this.f_193910_, KeyFlowMod.getActiveBindings())) {
                    // The config is saved only when resetControlsRow reports a change.
                    ConfigSerializer.save(KeyFlowMod.getProfileManager());
                }
            } catch (Exception e) {
                KeyFlowMod.LOGGER.error("[OmniKey] Controls Reset could not reset OmniKey's inputs for '{}'",
                        this.f_193910_ != null ? this.f_193910_.m_90860_() : "?", e);
            }

            vanillaReset.m_93750_(button);
        };
    }
}
