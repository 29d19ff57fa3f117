/*
 * Hooks KeyMapping so that keys claimed by KeyFlow bindings stop reaching the vanilla mappings
 * they would otherwise drive. The static click and set injections run at HEAD, pull every mapping
 * on the key from the shadowed KeyMappingLookup, and ask KeyOwnership.blocksNative with the active
 * BindingRegistry and the modifiers held apart from that key. Only when some mapping is blocked do
 * they cancel and replay the event by hand. The matches and matchesMouse injections first work out
 * whether the asked code is the mapping's own key, then share keyflow$answer, which consults
 * ModKeyEvents before the same ownership test. isActiveAndMatches routes Forge's query through
 * ModKeyEvents in the same way.
 */
package dev.keyflow.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.input.InputEngine;
import dev.keyflow.input.KeyOwnership;
import dev.keyflow.input.ModKeyEvents;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.extensions.IForgeKeyMapping;
import net.minecraftforge.client.settings.KeyMappingLookup;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Enforces KeyFlow's ownership of native keys on {@link KeyMapping}.
 *
 * <p>{@code KeyMapping.click(key)} and the press edge of {@code KeyMapping.set(key, down)}
 * are cancelled when a KeyFlow binding owns one of the key's mappings (see
 * {@link KeyOwnership}); the mappings that are not owned still get their click or press
 * applied here, one mapping at a time. On a release edge, mappings KeyFlow is itself
 * holding stay down while the other mappings on that key are released. Nothing is
 * touched while a screen is open.</p>
 *
 * <p>{@link #matches} and {@link #matchesMouse} make the same decision from the question
 * side: the {@link ModKeyEvents} answer wins when it has one, and otherwise a mapping
 * KeyFlow owns answers {@code false} for its own key.</p>
 */
@Mixin(value = KeyMapping.class, priority = 100)
public abstract class KeyMappingMixin implements IForgeKeyMapping {

    /**
     * Shared lookup from a key to every KeyMapping bound to it; both static injections read it
     * through getAll, so a key with several mappings is handled one mapping at a time.
     */
    @Shadow
    @Final
    private static KeyMappingLookup f_90810_;

    /** Whether any screen is currently open. */
    private static boolean keyflow$screenOpen() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91080_ != null;
    }

    /** Modifiers currently held, excluding the given key itself; 0 when no input engine exists. */
    private static int keyflow$heldModifiers(int driveKey) {
        InputEngine engine = KeyFlowMod.getInputEngine();
        // Excluding the driving key keeps a modifier key from counting as its own modifier, so
        // pressing a modifier alone is judged as having no other modifier held. Without an engine
        // the test runs as if no modifier is held.
        return engine != null ? engine.getModifiers().currentModifiersExcluding(driveKey) : 0;
    }

    /** Cancels a click on a key KeyFlow owns and counts the click only for the mappings it doesn't own. */
    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void keyflow$click(InputConstants.Key key, CallbackInfo ci) {
        // The f_84822_ key, a null key and any open screen all leave vanilla's click untouched.
        if (key == null || key.equals(InputConstants.f_84822_)
                || keyflow$screenOpen()) {
            return;
        }
        // With no active bindings nothing can own the key, so vanilla handles the click.
        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        if (reg == null) {
            return;
        }
        List<KeyMapping> mappings = f_90810_.getAll(key);
        int mods = keyflow$heldModifiers(KeyOwnership.keyCode(key));

        // The first pass only checks; when no mapping is blocked the method returns before
        // cancelling, so vanilla's own code runs unchanged.
        boolean anyBlocked = false;
        for (KeyMapping km : mappings) {
            if (KeyOwnership.blocksNative(reg, km, mods)) {
                anyBlocked = true;
                break;
            }
        }
        if (!anyBlocked) {
            return;
        }

        // Once cancelled, vanilla's click never runs, so this loop stands in for it by adding one
        // to the click count of each mapping KeyFlow does not own; a key bound to two mappings
        // where one is owned ends with only the other counting the click.
        ci.cancel();
        for (KeyMapping km : mappings) {
            if (!KeyOwnership.blocksNative(reg, km, mods)) {
                KeyMappingAccessor accessor = (KeyMappingAccessor) km;
                accessor.setClickCount(accessor.getClickCount() + 1);
            }
        }
    }

    /**
     * Same split as click for presses, but releases are decided by whether KeyFlow holds a mapping
     * rather than by binding ownership, so a release is handled before the registry is even read.
     */
    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private static void keyflow$set(InputConstants.Key key, boolean down, CallbackInfo ci) {
        if (key == null || key.equals(InputConstants.f_84822_)
                || keyflow$screenOpen()) {
            return;
        }
        List<KeyMapping> mappings = f_90810_.getAll(key);

        // On release, mappings KeyFlow is holding stay down; the others on this key
        // are released as usual.
        if (!down) {
            // A release on which KeyFlow holds none of the mappings returns without cancelling, so
            // vanilla releases them all.
            boolean anyHeldByKeyFlow = false;
            for (KeyMapping km : mappings) {
                if (VanillaKeyAction.isKeyFlowHolding(km)) {
                    anyHeldByKeyFlow = true;
                    break;
                }
            }
            if (!anyHeldByKeyFlow) return;
            ci.cancel();
            for (KeyMapping km : mappings) {
                if (!VanillaKeyAction.isKeyFlowHolding(km)) {
                    // Only the mappings KeyFlow isn't holding get m_7249_(false); a held one is
                    // left down.
                    km.m_7249_(false);
                }
            }
            return;
        }

        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        if (reg == null) return;

        // Modifiers are read with the pressed key excluded, the same way as in click, so a press
        // and its click are judged alike.
        int mods = keyflow$heldModifiers(KeyOwnership.keyCode(key));

        boolean anyBlocked = false;
        for (KeyMapping km : mappings) {
            if (KeyOwnership.blocksNative(reg, km, mods)) {
                anyBlocked = true;
                break;
            }
        }
        if (!anyBlocked) return;

        // KeyFlow owns the key: apply the press ourselves, only to the mappings
        // KeyFlow doesn't own.
        ci.cancel();
        for (KeyMapping km : mappings) {
            if (!KeyOwnership.blocksNative(reg, km, mods)) {
                // Each unowned mapping gets m_7249_(true) in place of the cancelled vanilla press;
                // owned mappings are left untouched.
                km.m_7249_(true);
            }
        }
    }

    /**
     * Keyboard match question: the {@link ModKeyEvents} answer wins when it has one;
     * otherwise a mapping KeyFlow owns answers {@code false} for its own key.
     */
    @Inject(method = "matches", at = @At("HEAD"), cancellable = true)
    private void keyflow$matches(int keyCode, int scanCode, CallbackInfoReturnable<Boolean> cir) {
        // Mixin merges this code into KeyMapping, so at runtime this cast yields the mapping being
        // asked.
        KeyMapping self = (KeyMapping) (Object) this;
        InputConstants.Key own = self.getKey();
        // When keyCode equals the value of f_84822_, the scan code is compared against a SCANCODE
        // key; otherwise keyCode is compared against a KEYSYM key. For example keyCode 65 against
        // a KEYSYM key of 65 counts as its own key whatever the scan code is.
        boolean isOwnKey = keyCode == InputConstants.f_84822_.m_84873_()
                ? own.m_84868_() == InputConstants.Type.SCANCODE
                        && own.m_84873_() == scanCode
                : own.m_84868_() == InputConstants.Type.KEYSYM
                        && own.m_84873_() == keyCode;
        keyflow$answer(self, isOwnKey, cir);
    }

    @Inject(method = "matchesMouse", at = @At("HEAD"), cancellable = true)
    private void keyflow$matchesMouse(int button, CallbackInfoReturnable<Boolean> cir) {
        KeyMapping self = (KeyMapping) (Object) this;
        InputConstants.Key own = self.getKey();
        // A button is the mapping's own key only when the mapping is bound to a MOUSE key with
        // that same code, so a keyboard key with a matching number is not.
        keyflow$answer(self, own.m_84868_() == InputConstants.Type.MOUSE
                && own.m_84873_() == button, cir);
    }

    private static void keyflow$answer(KeyMapping self, boolean isOwnKey,
                                       CallbackInfoReturnable<Boolean> cir) {
        // YES and NO from ModKeyEvents fix the result outright, UNBLOCKED lets vanilla decide with
        // no ownership check, and any other answer falls through to the ownership test.
        switch (ModKeyEvents.match(self)) {
            case YES -> { cir.setReturnValue(true); return; }
            case NO -> { cir.setReturnValue(false); return; }
            case UNBLOCKED -> { return; }
            default -> { }
        }
        // The ownership test only denies a mapping its own key, so other codes are left to
        // vanilla's comparison; with a screen open nothing is denied.
        if (isOwnKey && !keyflow$screenOpen()) {
            BindingRegistry reg = KeyFlowMod.getActiveBindings();
            if (reg == null) return;
            int code = KeyOwnership.mappingKeyCode(self);
            // A code of -1 ends the check and leaves the question to vanilla.
            if (code == -1) return;
            int mods = keyflow$heldModifiers(code);
            if (KeyOwnership.blocksNative(reg, self, mods)) {
                // ModKeyEvents is told of the denial before the answer is forced to false.
                ModKeyEvents.deniedWhileAsked(self);
                cir.setReturnValue(false);
            }
        }
    }

    /** Uses the {@link ModKeyEvents} answer when it has one, otherwise Forge's default. */
    @Override
    public boolean isActiveAndMatches(InputConstants.Key keyCode) {
        // A null answer means ModKeyEvents has no answer, so Forge's default implementation
        // decides.
        Boolean answer = ModKeyEvents.activeAndMatches((KeyMapping) (Object) this, keyCode);
        return answer != null ? answer : IForgeKeyMapping.super.isActiveAndMatches(keyCode);
    }

}
