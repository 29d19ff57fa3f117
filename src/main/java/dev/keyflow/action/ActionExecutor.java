package dev.keyflow.action;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.api.action.ActionContext;
import dev.keyflow.action.built_in.ToggleAction;
import dev.keyflow.api.action.IAction;
import dev.keyflow.binding.BindingMatcher;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.hud.HudOverlay;
import dev.keyflow.input.Gesture;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.KeyOwnership;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Glue between fired {@link Gesture}s and the {@link IAction} implementations
 * that actually do work in the game.
 *
 * <h3>Phase routing — TAP vs HOLD</h3>
 * <ul>
 *   <li>Non-hold interaction types fire on {@link Gesture.Phase#TAP}.
 *   <li>Hold interaction types fire on {@link Gesture.Phase#HOLD_REACHED} when the
 *       binding's {@link KeyBinding.HoldTrigger} is {@code ON_REACH}, and on
 *       {@link Gesture.Phase#HOLD_RELEASED} when it is {@code ON_RELEASE}.
 * </ul>
 *
 * Bindings whose trigger does not match the current phase are skipped.
 * Vanilla-key bindings whose mapping already receives the key natively
 * (see {@link KeyOwnership}) are skipped as well, so they never double-fire.
 *
 * @see BindingMatcher matching algorithm
 * @see KeyOwnership ownership suppression
 */
public final class ActionExecutor {

    public void onGesture(Gesture gesture) {
        for (KeyBinding kb : bindingsToFire(gesture)) {
            IAction action = kb.getAction();
            // Built fresh for each dispatch
            ActionContext ctx = new ActionContext(Minecraft.m_91087_(), gesture.descriptor());
            try {
                action.execute(ctx);
                KeyFlowMod.LOGGER.debug("[OmniKey] Executed '{}' for {} ({})",
                    action.getId(), gesture.descriptor(), gesture.phase());
                // A toggle shows its own ON/OFF toast, which the action toast must not replace.
                if (!(action instanceof ToggleAction)) {
                    HudOverlay.getInstance().notifyAction(gesture.descriptor(), action);
                }
            } catch (Exception e) {
                KeyFlowMod.LOGGER.error("[OmniKey] Action '{}' threw an exception", action.getId(), e);
            }
        }
    }

    /**
     * Resolves the actual binding list for a gesture, applying the phase filter
     * and the vanilla-ownership suppression in one pass.
     */
    public static List<KeyBinding> bindingsToFire(Gesture gesture) {
        InputDescriptor d = gesture.descriptor();
        BindingRegistry reg = gesture.registry();
        boolean holdTier = d.getInteractionType().isHold();

        Predicate<KeyBinding> inPhase = b -> {
            if (!holdTier) return gesture.phase() == Gesture.Phase.TAP;
            KeyBinding.HoldTrigger t = b.getHoldTrigger();
            return (gesture.phase() == Gesture.Phase.HOLD_REACHED && t == KeyBinding.HoldTrigger.ON_REACH)
                || (gesture.phase() == Gesture.Phase.HOLD_RELEASED && t == KeyBinding.HoldTrigger.ON_RELEASE);
        };

        List<KeyBinding> out = new ArrayList<>();
        for (KeyBinding kb : BindingMatcher.matchAll(reg, d, inPhase)) {
            // Skip vanilla-key bindings whose mapping already receives this key natively.
            if (kb.getAction() instanceof VanillaKeyAction vka) {
                KeyMapping km = vka.getTargetKeyMapping();
                if (km != null && KeyOwnership.deliveredNatively(reg, km, d)) continue;
            }
            out.add(kb);
        }
        return out;
    }

    public static boolean matchesKey(InputConstants.Key k, int glfwKey) {
        if (k == null) return false;
        if (k.m_84868_() == InputConstants.Type.KEYSYM) return k.m_84873_() == glfwKey;
        if (k.m_84868_() == InputConstants.Type.MOUSE) {
            int mouseCode = -100 - k.m_84873_();
            return mouseCode == glfwKey;
        }
        return false;
    }
}
