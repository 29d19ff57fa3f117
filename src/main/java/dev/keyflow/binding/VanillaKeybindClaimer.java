/*
 * Keeps per-profile binding registries in step with the game's vanilla KeyMappings, and writes to
 * vanilla only when restoring legacy saved keys or unbinding a control on request. Reconcile and
 * sync passes walk the live KeyMappings and compare each control's encoded key with the seen key
 * stored in a BindingRegistry. They follow rebinds, record the new key, and adopt bound, unmanaged
 * controls as single taps through a shared lookup-or-create VanillaKeyAction. Every pass that
 * reads live keys waits for the static controlsLoaded flag. A baseline taken by beginControlsVisit
 * is consumed once by syncFromVanilla. Static helpers convert between descriptor codes and
 * InputConstants keys and build Controls-screen labels.
 */
package dev.keyflow.binding;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.api.action.IAction;
import dev.keyflow.client.StartupNotices;
import dev.keyflow.compatibility.GuiCompatibilityManager;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;
import dev.keyflow.input.KeyOwnership;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

/**
 * Bridges vanilla Minecraft keybindings and OmniKey bindings: migrates legacy claimed keys,
 * mirrors vanilla additions and rebinds into the registries, builds Controls-screen labels,
 * and provides utility converters for physical key codes.
 */
public final class VanillaKeybindClaimer {

    /**
     * Created eagerly. The pending claimed keys and the Controls baseline live on this instance,
     * while the loaded flag and the test controls are static.
     */
    private static final VanillaKeybindClaimer INSTANCE = new VanillaKeybindClaimer();
    public static VanillaKeybindClaimer getInstance() { return INSTANCE; }

    // Original keys saved by an earlier version, keyed by mapping name, waiting for migration
    private final Map<String, String> savedOriginalKeys = new LinkedHashMap<>();

    // Set once the live keybinds are loaded. Everything that reads KeyMapping live is
    // inert until this flips.
    private static volatile boolean controlsLoaded = false;

    /**
     * Only this class can set the private flag, and only the test hooks below set it back to
     * false. It is volatile so that a flip on one thread is seen on the others.
     */
    public static void markControlsLoaded() { controlsLoaded = true; }

    public static boolean controlsLoaded() { return controlsLoaded; }

    /** Test fixture hook: use an in-memory {@link GameControls} and mark live-key
     *  reads available (tests drive the claimer without a live Minecraft client). */
    public static void setGameControlsForTesting(GameControls controls) {
        // A non-null fixture also turns the loaded flag on. Passing null clears the fixture and
        // turns the flag off, so gameControls falls back to the live client.
        controlsForTesting = controls;
        controlsLoaded = controls != null;
    }

    /** Test fixture hook: flip only the loaded flag, leaving controls untouched. */
    public static void setControlsLoadedForTesting(boolean loaded) { controlsLoaded = loaded; }

    /**
     * When set, gameControls returns this. Methods that read Minecraft directly ignore it: sync,
     * autoAdoptNewModKeys, unbindKeyMappingPermanently and the name lookups.
     */
    private static GameControls controlsForTesting = null;

    /**
     * The running game's controls file and KeyMappings, or {@code null}
     * outside a live client. A test fixture injects its own in-memory version.
     */
    public static GameControls gameControls() {
        // The fixture is checked before any client lookup, so tests never touch Minecraft through
        // this method.
        if (controlsForTesting != null) return controlsForTesting;
        Minecraft mc = Minecraft.m_91087_();
        // Any missing link in the chain means there is no usable client. Every caller treats the
        // null result as a reason to skip its pass.
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null || mc.f_91069_ == null) {
            return null;
        }
        // A new adapter is built on each call. Its methods read the fields from mc when they run,
        // not when the adapter is created.
        return new GameControls() {
            @Override public Path optionsFile() { return mc.f_91069_.toPath().resolve("options.txt"); }
            @Override public KeyMapping[] keyMappings() { return mc.f_91066_.f_92059_; }
            @Override public void save() { mc.f_91066_.m_92169_(); }
        };
    }

    /**
     * Private, so INSTANCE is the only instance.
     */
    private VanillaKeybindClaimer() {}

    /**
     * Translates a custom descriptor key code into an Options-standard vanilla InputConstants.Key.
     */
    public static InputConstants.Key getInputKeyForDescriptorCode(int keyCode) {
        // Button n is stored as -100 - n, so -103 gives (103) - 100 = mouse button 3. This branch
        // accepts only buttons 0 to 7.
        if (keyCode >= -107 && keyCode <= -100) {
            // -100 to -107 correspond to physical Mouse 0 through 7 (-100 - mouseButton)
            int mouseButton = -keyCode - 100;
            return InputConstants.Type.MOUSE.m_84895_(mouseButton);
        } else if (keyCode >= 0) {
            // Standard keyboard key
            return InputConstants.Type.KEYSYM.m_84895_(keyCode);
        }
        // Every other negative code falls through to the f_84822_ sentinel, which the rest of the
        // class treats as unbound. That includes -1, -2 to -99, and codes below -107.
        return InputConstants.f_84822_;
    }

    /**
     * Extracts descriptor key code from an Options-standard vanilla InputConstants.Key.
     */
    public static int getDescriptorCodeFromInputKey(InputConstants.Key key) {
        // Null and the sentinel both give -1, the no-key code that callers test for.
        if (key == null || key == InputConstants.f_84822_) {
            return -1;
        }
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            // Inverse of the mouse branch above: button 2 gives -102. Buttons past 7 give codes
            // below -107, which the range checks elsewhere reject.
            return -100 - key.m_84873_();
        } else if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return key.m_84873_();
        }
        // Any other key type also maps to -1.
        return -1;
    }

    /**
     * Reads the vanilla modifier-key assignment from a KeyMapping as an
     * InputDescriptor modifier bitmask.
     */
    public static int getModifiersFromKeyMapping(KeyMapping km) {
        if (km == null) return 0;
        try {
            // Any exception while reading the modifier is swallowed and counted as no modifier, so
            // one odd mapping cannot abort a pass over all controls.
            return modifierFlag(km.getKeyModifier());
        } catch (Exception e) {
            return 0; // Fallback when the modifier can't be read
        }
    }

    /**
     * Maps a vanilla {@link KeyModifier} onto an InputDescriptor modifier bitmask.
     */
    private static int modifierFlag(KeyModifier modifier) {
        // Bit layout shared with InputDescriptor and formatGestureLabel: Shift 1, Ctrl 2, Alt 4.
        // NONE, null and any other modifier give 0, so at most one bit is set here.
        if (modifier == KeyModifier.CONTROL) return InputDescriptor.MOD_CTRL;
        if (modifier == KeyModifier.SHIFT) return InputDescriptor.MOD_SHIFT;
        if (modifier == KeyModifier.ALT) return InputDescriptor.MOD_ALT;
        return InputDescriptor.MOD_NONE;
    }

    /**
     * Collects an original key value saved by an earlier version for later migration.
     */
    public void importOriginalKey(String keyMappingName, String originalKeyName) {
        // Use putIfAbsent so the first saved key for a mapping is never overwritten
        savedOriginalKeys.putIfAbsent(keyMappingName, originalKeyName);
    }

    /**
     * Stays true until clearClaimedKeys runs. migrateClaimedKeys never empties the map itself, so
     * it must be cleared after a migration or the same keys stay pending.
     */
    public boolean hasPendingClaimedKeys() {
        return !savedOriginalKeys.isEmpty();
    }

    /** Snapshot of the pending claimed-key map (mapping name &rarr; saved key). */
    public Map<String, String> pendingClaimedKeys() {
        // A copy in first-import order, so callers cannot change the pending map through it.
        return new LinkedHashMap<>(savedOriginalKeys);
    }

    /**
     * One-time migration off the legacy flow that unbound vanilla controls and saved their keys.
     *
     * <ul>
     *   <li>mapping still unbound &rarr; restore the saved key;</li>
     *   <li>mapping already bound &rarr; keep the player's current vanilla key and discard the saved one;</li>
     *   <li>mapping not installed, or the saved key doesn't resolve &rarr; drop the saved key rather
     *       than invent a binding.</li>
     * </ul>
     *
     * When keys were restored, {@code options.txt} is saved and a start-up notice lists them.
     *
     * @param controls the game's controls/options handle, or {@code null} when unavailable
     * @return whether any vanilla keys were restored and {@code options.txt} saved.
     */
    public boolean migrateClaimedKeys(GameControls controls) {
        // With nothing pending or no controls handle, nothing is touched and false is returned.
        if (savedOriginalKeys.isEmpty() || controls == null) {
            return false;
        }
        // One pass over the installed mappings instead of an O(n^2) rescan per saved key.
        Map<String, KeyMapping> byName = new HashMap<>();
        for (KeyMapping km : controls.keyMappings()) {
            // When two mappings share a name, the first one in array order is the one considered
            // for restoring.
            byName.putIfAbsent(km.m_90860_(), km);
        }
        List<String> restoredLabels = new ArrayList<>();
        for (Map.Entry<String, String> entry : savedOriginalKeys.entrySet()) {
            String mappingName = entry.getKey();
            String savedKeyName = entry.getValue();

            KeyMapping km = byName.get(mappingName);
            if (km == null) {
                // The mapping isn't installed, so there is nothing to restore.
                KeyFlowMod.LOGGER.info("[OmniKey] claimedKeys migration: '{}' is not installed; dropping its saved key '{}'", mappingName, savedKeyName);
                continue;
            }
            // A mapping counts as bound only when m_90862_() is false and its key is not the
            // f_84822_ sentinel. Either condition failing makes it eligible for restoring.
            if (!km.m_90862_() && !km.getKey().equals(InputConstants.f_84822_)) {
                // The player already bound this in Controls; never override their own key.
                KeyFlowMod.LOGGER.info("[OmniKey] claimedKeys migration: '{}' is already bound to '{}' — keeping the player's key and discarding the saved '{}'", mappingName, km.getKey().m_84874_(), savedKeyName);
                continue;
            }

            InputConstants.Key originalKey;
            try {
                // The saved text is parsed back into a key. A name that throws is logged with its
                // stack trace and left unbound.
                originalKey = InputConstants.m_84851_(savedKeyName);
            } catch (Exception e) {
                KeyFlowMod.LOGGER.warn("[OmniKey] claimedKeys migration: saved key '{}' for '{}' is not a key name; leaving the mapping unbound rather than inventing a key", savedKeyName, mappingName, e);
                continue;
            }
            // A null or sentinel result would only write "unbound" back, so it is skipped as well.
            if (originalKey == null || originalKey.equals(InputConstants.f_84822_)) {
                KeyFlowMod.LOGGER.warn("[OmniKey] claimedKeys migration: saved key '{}' for '{}' resolves to UNKNOWN; skipping", savedKeyName, mappingName);
                continue;
            }

            // Only the in-memory mapping changes here. The rebuild and the write to options.txt
            // happen once, after the loop.
            km.m_90848_(originalKey);
            // Notice text per control, e.g. "<display name> → <key name>", with the display name
            // taken from getActionDisplayName's fallback chain.
            restoredLabels.add(getActionDisplayName(mappingName) + " → " + originalKey.m_84875_().getString());
            KeyFlowMod.LOGGER.info("[OmniKey] claimedKeys migration: restored '{}' to '{}'", mappingName, savedKeyName);
        }

        // If every saved key was dropped or skipped, options.txt is not rewritten and no notice is
        // queued.
        if (restoredLabels.isEmpty()) {
            KeyFlowMod.LOGGER.info("[OmniKey] claimedKeys migration: nothing to restore; options.txt left untouched.");
            return false;
        }

        // Persist the restoration. resetMapping() recomputes the key map from the bound keys;
        // save() rewrites options.txt so the restorations survive a restart.
        safeResetMapping();
        controls.save();
        KeyFlowMod.LOGGER.info("[OmniKey] claimedKeys migration: restored {} vanilla control(s) and saved options.txt.", restoredLabels.size());
        // One yellow notice lists every restored control, in the order the keys were imported.
        StartupNotices.add(Component
                .m_237113_("[OmniKey] Restored " + restoredLabels.size()
                        + " control(s) that an earlier OmniKey version had unbound: " + String.join(", ", restoredLabels)
                        + ". If you unbound any of these on purpose, unbind it again in Options → Controls.")
                .m_130940_(ChatFormatting.YELLOW));
        return true;
    }

    /** Clears the pending claimed-key map once it has been consumed by a migration. */
    public void clearClaimedKeys() {
        // After this, hasPendingClaimedKeys is false and migrateClaimedKeys returns false at once.
        savedOriginalKeys.clear();
    }

    /**
     * Permanently unbinds a vanilla KeyMapping and drops every OmniKey binding that targets it,
     * then saves options.txt and the OmniKey config.
     */
    public void unbindKeyMappingPermanently(String keyMappingName, BindingRegistry registry) {
        // Reads the live client directly, so the test fixture has no effect here. Without a
        // client, nothing is removed or saved. keyMappingName must be non-null, since equals is
        // called on it.
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) {
            return;
        }
        // Drop every OmniKey binding that targets this mapping.
        if (registry != null) {
            // Iterates a copy, so removals inside the loop do not alter the collection being
            // walked. Only VanillaKeyAction bindings targeting this name are dropped; other
            // actions on the same keys stay.
            for (KeyBinding b : new ArrayList<>(registry.getAllBindings())) {
                if (b.getAction() instanceof VanillaKeyAction vka
                        && keyMappingName.equals(vka.getTargetKeyMappingName())) {
                    registry.remove(b.getDescriptor(), b.getAction().getId());
                }
            }
        }
        // Only the first mapping with this name is unbound; the loop then stops.
        for (KeyMapping km : mc.f_91066_.f_92059_) {
            if (keyMappingName.equals(km.m_90860_())) {
                km.m_90848_(InputConstants.f_84822_);
                break;
            }
        }
        // The key map is rebuilt before options are saved, in the same order as in
        // migrateClaimedKeys.
        safeResetMapping();
        mc.f_91066_.m_92169_();
        // Record the new vanilla state and re-mirror the remaining mappings.
        if (registry != null) {
            // Acknowledging first stores the now-unbound key as seen, so neither the sync that
            // follows nor a later reconcile finds a rebind to follow for this control. sync then
            // mirrors the remaining mappings.
            acknowledgeVanillaKeys(registry);
            sync(registry);
        }
        // The config is saved after the registry edits, even when no registry was given.
        ConfigSerializer.save(KeyFlowMod.getProfileManager());
    }

    /**
     * Calls {@code KeyMapping.resetMapping}, retrying on the client thread when the
     * key map is being modified concurrently.
     */
    public static void safeResetMapping() {
        // A ConcurrentModificationException from the rebuild gets a single retry, queued through
        // execute. Any failure in that retry is dropped silently, and nothing runs when there is
        // no client.
        try {
            KeyMapping.m_90854_();
        } catch (ConcurrentModificationException e) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) {
                mc.execute(() -> {
                    try {
                        KeyMapping.m_90854_();
                    } catch (Throwable ignored) {
                    }
                });
            }
        } catch (Throwable t) {
            // Other failures are logged with their message only and never rethrown, so callers
            // always carry on.
            KeyFlowMod.LOGGER.warn("[OmniKey] Error during KeyMapping.resetMapping: {}", t.getMessage());
        }
    }

    /**
     * Mirrors vanilla KeyMappings into the active OmniKey BindingRegistry, additions only:
     * a bound KeyMapping that OmniKey doesn't manage yet becomes a single-tap binding when the
     * registry adopts it, and is otherwise marked as known. OmniKey changes are never written
     * back to vanilla.
     */
    public void sync(BindingRegistry registry) {
        // Does nothing until markControlsLoaded has run. It reads Minecraft directly rather than
        // through gameControls.
        if (!controlsLoaded) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return;
        if (registry == null) return;

        GuiCompatibilityManager guiCompat = GuiCompatibilityManager.getInstance();

        for (KeyMapping km : mc.f_91066_.f_92059_) {
            String mappingName = km.m_90860_();

            // Managed and GUI-scoped controls are skipped before the adopt check, so they are
            // neither marked known nor bound.
            if (KeyOwnership.isManaged(registry, mappingName) || guiCompat.isGuiScoped(km)) continue;

            // Mappings the registry doesn't adopt are acknowledged as known but never auto-bound.
            if (!registry.adopts(km)) {
                registry.markKnown(mappingName);
                continue;
            }

            // The unbound check comes after markKnown, so an unbound control that the registry
            // does not adopt is still marked known.
            if (km.m_90862_() || km.getKey().equals(InputConstants.f_84822_)) continue;

            int physCode = getDescriptorCodeFromInputKey(km.getKey());
            // Codes below -104 (mouse button 5 and up) are skipped. autoAdoptNewModKeys uses -107
            // instead, so it accepts buttons 5 to 7, which this pass ignores.
            if (physCode < InputDescriptor.KEY_MOUSE_5) continue;

            // Same lookup-or-create as vanillaActionFor: an existing action with this id is
            // reused, otherwise a new one is created and registered when an action registry
            // exists.
            String actionId = "keyflow:vanilla:" + mappingName;
            IAction action = KeyFlowMod.getActionRegistry() != null ? KeyFlowMod.getActionRegistry().getAction(actionId) : null;
            if (action == null) {
                action = new VanillaKeyAction(actionId, mappingName);
                if (KeyFlowMod.getActionRegistry() != null) {
                    KeyFlowMod.getActionRegistry().registerOrReplace(action);
                }
            }

            // The mapping's own key and its vanilla modifier
            int modifiers = getModifiersFromKeyMapping(km);
            // The input is a single tap on the mapping's own code and modifier bits. For example,
            // Ctrl on code 82 becomes (82, 2, SINGLE_TAP).
            registry.addBinding(new KeyBinding(new InputDescriptor(physCode, modifiers, InteractionType.SINGLE_TAP), action));
        }

        // Unlike autoAdoptNewModKeys, this pass never saves the config itself.
        safeResetMapping(); // Re-build internal vanilla key maps safely
    }
    /**
     * Adopts bound vanilla controls that are not yet managed as single-tap bindings on their
     * current key and modifier; controls the registry doesn't adopt are marked as known.
     * Saves the config when anything changed.
     */
    public void autoAdoptNewModKeys(BindingRegistry registry) {
        // Uses the same guards as sync, but it tracks changes and saves the config once at the end
        // if any occurred.
        if (!controlsLoaded) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return;
        if (registry == null) return;

        boolean changed = false;
        for (KeyMapping km : mc.f_91066_.f_92059_) {
            String mappingName = km.m_90860_();
            // Unbound and GUI-scoped controls are skipped before anything else here, so unlike in
            // sync they are never marked known.
            if (km.m_90862_() || km.getKey().equals(InputConstants.f_84822_)) continue;
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;

            // Mouse codes -105 to -107 pass the range check below, although sync and reconcile
            // would skip them.
            int currentDescriptorCode = getDescriptorCodeFromInputKey(km.getKey());
            // Keyboard keys and mouse buttons -100..-107 only
            if (currentDescriptorCode < -107) continue;

            // Already represented in the registry — leave alone.
            if (KeyOwnership.isManaged(registry, mappingName)) continue;

            // Mappings the registry doesn't adopt are acknowledged, not bound.
            if (!registry.adopts(km)) {
                // Marking a control known counts as a change, so the save below records it.
                registry.markKnown(mappingName);
                changed = true;
                continue;
            }

            String actionId = "keyflow:vanilla:" + mappingName;
            IAction action = KeyFlowMod.getActionRegistry() != null ? KeyFlowMod.getActionRegistry().getAction(actionId) : null;
            if (action == null) {
                action = new VanillaKeyAction(actionId, mappingName);
                if (KeyFlowMod.getActionRegistry() != null) {
                    KeyFlowMod.getActionRegistry().registerOrReplace(action);
                }
            }

            int modifiers = getModifiersFromKeyMapping(km);
            // The new input is always a single tap on the control's current code and modifier
            // bits.
            registry.addBinding(new KeyBinding(new InputDescriptor(currentDescriptorCode, modifiers, InteractionType.SINGLE_TAP), action));
            changed = true;
            KeyFlowMod.LOGGER.info("[OmniKey] Auto-discovered & adopted new keybinding '{}' on key {}", mappingName, currentDescriptorCode);
        }
        if (changed) {
            // At most one save per pass, however many controls changed.
            ConfigSerializer.save(KeyFlowMod.getProfileManager());
        }
    }

    /** Access to the game's options file and its KeyMappings. */
    public interface GameControls {
        Path optionsFile();

        KeyMapping[] keyMappings();

        /**
         * migrateClaimedKeys calls this only after at least one key was restored.
         */
        void save();
    }

    /** A vanilla key together with its modifier, encoded as {@code key} or {@code key:MODIFIER}. */
    private record VanillaKey(InputConstants.Key key, KeyModifier modifier) {
        /**
         * Captures the current key and modifier. Record equality then compares both, so a change
         * of modifier alone counts as a rebind.
         */
        static VanillaKey of(KeyMapping km) {
            return new VanillaKey(km.getKey(), km.getKeyModifier());
        }

        String encode() {
            // A null or NONE modifier is written as the bare key text, which decode reads back as
            // NONE. Any other modifier is appended after a colon by its enum name.
            return modifier != null && modifier != KeyModifier.NONE ? key.m_84874_() + ":" + modifier.name()
                    : key.m_84874_();
        }

        /** Parses an encoded key; {@code null} for blank or unparsable text. */
        static VanillaKey decode(String text) {
            if (text == null || text.isBlank()) return null;
            // Only the first colon separates the key from the modifier; everything after it goes
            // to valueFromString.
            int colon = text.indexOf(':');
            try {
                InputConstants.Key key = InputConstants.m_84851_(colon < 0 ? text : text.substring(0, colon));
                KeyModifier modifier = colon < 0 ? KeyModifier.NONE
                        : KeyModifier.valueFromString(text.substring(colon + 1));
                return new VanillaKey(key, modifier);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * Per-profile vanilla follower: compares each control's current vanilla key with the one
     * last seen (falling back to the Controls-visit baseline), follows rebinds into the profile,
     * records the new key, and adopts newly bound controls. Clears the visit baseline.
     */
    public void syncFromVanilla(BindingRegistry registry) {
        // The baseline is taken and cleared before the guards, so it is spent even when this pass
        // returns early.
        Map<String, VanillaKey> baseline = controlsBaseline;
        controlsBaseline = null;
        GameControls controls = gameControls();
        if (controls == null || registry == null || !controlsLoaded) return;
        boolean changed = false;
        for (KeyMapping km : controls.keyMappings()) {
            String mappingName = km.m_90860_();
            // Screen-only controls are forgotten before any comparison, and no seen key is
            // recorded for them here.
            if (GuiCompatibilityManager.getInstance().isScreenOnlyForSure(km)) {
                // Screen-only controls are not kept in profiles.
                changed |= registry.forgetMapping(mappingName);
                continue;
            }
            VanillaKey now = VanillaKey.of(km);
            // The stored seen key wins. The visit baseline is used only when nothing was recorded
            // for this control, for example a control first bound during this Controls visit.
            VanillaKey before = VanillaKey.decode(registry.getSeenVanillaKey(mappingName));
            // Without a recorded key, compare against the key found when the Controls visit began.
            if (before == null && baseline != null) before = baseline.get(mappingName);
            // A different key or a different modifier both count as a rebind.
            if (before != null && !before.equals(now)) {
                changed |= followVanillaRebind(registry, km, before);
            }

            // Remember the current vanilla key.
            if (!now.encode().equals(registry.getSeenVanillaKey(mappingName))) {
                registry.setSeenVanillaKey(mappingName, now.encode());
                changed = true;
            }

            // The adoption rules match the core reconcile: bound, code not below -104, unmanaged
            // and not GUI-scoped.
            if (km.m_90862_() || km.getKey().equals(InputConstants.f_84822_)) continue;
            int currentDescriptorCode = getDescriptorCodeFromInputKey(km.getKey());
            if (currentDescriptorCode < InputDescriptor.KEY_MOUSE_5) continue;
            if (KeyOwnership.isManaged(registry, mappingName)) continue;
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;

            if (!registry.adopts(km)) {
                registry.markKnown(mappingName);
                changed = true;
                continue;
            }
            // Tap on the mapping's own key and modifier.
            registry.addBinding(new KeyBinding(
                new InputDescriptor(currentDescriptorCode, getModifiersFromKeyMapping(km), InteractionType.SINGLE_TAP),
                vanillaActionFor(mappingName)));
            changed = true;
            KeyFlowMod.LOGGER.info("[OmniKey] Auto-discovered & adopted new keybinding '{}' on key {}", mappingName, currentDescriptorCode);
        }
        if (changed) {
            // One save for the whole pass.
            ConfigSerializer.save(KeyFlowMod.getProfileManager());
        }
    }

    /**
     * Vanilla keys snapshotted when a Controls screen visit begins
     * (see {@link #beginControlsVisit}); consumed and cleared by {@link #syncFromVanilla}.
     */
    private Map<String, VanillaKey> controlsBaseline;

    /**
     * Snapshots every control's vanilla key as the baseline for this Controls visit,
     * unless a baseline is already held.
     */
    public void beginControlsVisit() {
        // Repeated calls while a baseline is held keep the first snapshot. syncFromVanilla
        // therefore compares against the keys from when the visit began.
        if (controlsBaseline != null) return;
        GameControls controls = gameControls();
        // Without controls no baseline is set, and syncFromVanilla then uses only the stored seen
        // keys.
        if (controls == null) return;
        Map<String, VanillaKey> snapshot = new HashMap<>();
        for (KeyMapping km : controls.keyMappings()) {
            // On duplicate names the first mapping wins, as in migrateClaimedKeys.
            snapshot.putIfAbsent(km.m_90860_(), VanillaKey.of(km));
        }
        controlsBaseline = snapshot;
    }

    /**
     * Reconciles every profile against the game's current Controls, following rebinds.
     * Returns whether any profile changed.
     */
    public boolean reconcileEvery(ProfileManager pm) {
        if (pm == null) return false;
        boolean changed = false;
        // Every profile is reconciled even after one reports a change, because |= does not
        // short-circuit.
        for (Profile p : pm.getAllProfiles()) changed |= reconcile(p.getBindings());
        return changed;
    }

    /**
     * Reconciles one registry against the game's current Controls, following rebinds.
     * @return whether the registry changed and must be persisted.
     */
    public boolean reconcile(BindingRegistry registry) { return reconcile(registry, true) > 0; }

    /**
     * Launch-time reconcile of every profile without following rebinds: controls on other
     * keys than last seen are only logged per profile. Saves at most once.
     */
    public void reconcileAllAtLaunch(ProfileManager pm) {
        if (pm == null) return;
        boolean changed = false;
        for (Profile p : pm.getAllProfiles()) {
            // A one-element array acts as a counter that the core reconcile can increment.
            int[] differing = new int[]{0};
            // With followRebinds false, moved controls are only counted. Recording seen keys and
            // adopting controls still happen, and both count as changes.
            changed |= reconcile(p.getBindings(), false, differing) > 0;
            if (differing[0] > 0) {
                KeyFlowMod.LOGGER.info(
                    "[OmniKey] Profile '{}': {} control(s) are on other keys in this game's Controls than when the profile was last used (a copied profile, a new instance, or Controls changed outside the game); the profile keeps its own keys",
                    p.getDisplayName(), differing[0]);
            }
        }
        // Saved at most once, after all profiles, and only when one of them changed.
        if (changed) ConfigSerializer.save(pm);
    }

    /**
     * @param followRebinds whether a vanilla control that moved since it was last
     *            seen is followed into the profile's bindings; otherwise it is only counted.
     */
    private int reconcile(BindingRegistry registry, boolean followRebinds) {
        // The counter is thrown away; this overload only reports whether something changed.
        return reconcile(registry, followRebinds, new int[]{0});
    }

    /**
     * Core reconcile: follows or counts moved controls, records the current vanilla keys
     * and adopts newly bound controls.
     * @param differing receives, in element 0, the number of moved controls not followed
     * @return 1 when the registry changed, otherwise 0.
     */
    private int reconcile(BindingRegistry registry, boolean followRebinds, int[] differing) {
        // Uses gameControls, so unlike sync it honours the test fixture, but it still waits for
        // controlsLoaded.
        GameControls controls = gameControls();
        if (controls == null || registry == null) return 0;
        if (!controlsLoaded) return 0;
        boolean changed = false;
        for (KeyMapping km : controls.keyMappings()) {
            String mappingName = km.m_90860_();
            if (GuiCompatibilityManager.getInstance().isScreenOnlyForSure(km)) {
                // Screen-only controls are not kept in profiles: forget any entry.
                changed |= registry.forgetMapping(mappingName);
                continue;
            }
            VanillaKey now = VanillaKey.of(km);
            // Unlike syncFromVanilla there is no baseline fallback. With no seen key, nothing is
            // followed and the current key is just recorded.
            String seen = registry.getSeenVanillaKey(mappingName);
            VanillaKey before = VanillaKey.decode(seen);

            // A vanilla control that moved since we last saw it: follow it or count it.
            if (before != null && !before.equals(now)) {
                // When not followed, the moved control is counted and its new key is still
                // recorded below. The next reconcile therefore no longer sees it as moved.
                if (followRebinds) changed |= followVanillaRebind(registry, km, before);
                else differing[0]++;
            }

            // Record the current vanilla key.
            if (!now.encode().equals(seen)) {
                registry.setSeenVanillaKey(mappingName, now.encode());
                changed = true;
            }

            // Adopt a bound, unmanaged control as a single tap on its own key.
            if (km.m_90862_() || km.getKey().equals(InputConstants.f_84822_)) continue;
            // Same threshold as sync: codes below -104 are not adopted.
            int code = getDescriptorCodeFromInputKey(km.getKey());
            if (code < InputDescriptor.KEY_MOUSE_5) continue;
            if (KeyOwnership.isManaged(registry, mappingName)) continue;
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;

            if (!registry.adopts(km)) {
                registry.markKnown(mappingName);
                changed = true;
                continue;
            }
            // Uses the shared action from vanillaActionFor.
            registry.addBinding(new KeyBinding(
                new InputDescriptor(code, getModifiersFromKeyMapping(km), InteractionType.SINGLE_TAP),
                vanillaActionFor(mappingName)));
            changed = true;
        }
        // Only 1 or 0 is ever returned; callers test for > 0.
        return changed ? 1 : 0;
    }

    /**
     * Runs {@link #reconcileEvery} and saves the config when anything changed.
     */
    public void reconcileAll(ProfileManager pm) {
        // Unlike reconcileAllAtLaunch, this follows rebinds.
        if (reconcileEvery(pm)) ConfigSerializer.save(pm);
    }

    /**
     * Records the current vanilla key of every control as seen, without
     * translating anything into the profile.
     */
    public void acknowledgeVanillaKeys(BindingRegistry registry) {
        GameControls controls = gameControls();
        if (controls == null || registry == null) return;
        for (KeyMapping km : controls.keyMappings()) {
            // Overwrites every seen key unconditionally. The next reconcile then finds no
            // difference and follows nothing, and the bindings are left untouched.
            registry.setSeenVanillaKey(km.m_90860_(), VanillaKey.of(km).encode());
        }
    }

    /**
     * Resets one physical key: drops every OmniKey binding involving it, returns the key to
     * {@code AUTO} mode, and re-seats the plain tap of each adopted control that lives on that
     * key or was left without bindings by the drop.
     */
    public boolean resetKey(BindingRegistry registry, int keyCode) {
        if (registry == null) return false;
        boolean changed = false;
        // Ordered set of control names whose VanillaKeyAction bindings were dropped; used below to
        // find controls left with no bindings.
        Set<String> displaced = new LinkedHashSet<>();
        // Works on a copy because bindings are removed inside the loop. Every binding whose
        // descriptor involves the key is dropped, whatever its action.
        for (KeyBinding b : new ArrayList<>(registry.getAllBindings())) {
            if (!b.getDescriptor().involves(keyCode)) continue;
            registry.remove(b.getDescriptor(), b.getAction().getId());
            if (b.getAction() instanceof VanillaKeyAction vka) {
                displaced.add(vka.getTargetKeyMappingName());
            }
            changed = true;
        }
        // A key already in AUTO mode adds no change.
        if (registry.getKeyMode(keyCode) != KeyOwnership.Mode.AUTO) {
            registry.setKeyMode(keyCode, KeyOwnership.Mode.AUTO);
            changed = true;
        }
        GameControls controls = gameControls();
        // Without controls, the drop and the mode reset still stand, but no taps are re-seated.
        if (controls == null) return changed;
        for (KeyMapping km : controls.keyMappings()) {
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km) || !registry.adopts(km)) continue;
            int home = KeyOwnership.mappingKeyCode(km);
            // Controls with no usable home code (-1), or with a mouse code below -104, are never
            // re-seated.
            if (home == -1 || home < InputDescriptor.KEY_MOUSE_5) continue;
            String name = km.m_90860_();
            boolean livesHere = home == keyCode;
            // Orphaned means this reset removed the control's bindings and none remain on other
            // keys.
            boolean orphaned = displaced.contains(name) && KeyOwnership.bindingsFor(registry, name).isEmpty();
            // A control that KeyOwnership.isInPlace already reports in place is left as it is.
            if (!(livesHere || orphaned) || KeyOwnership.isInPlace(registry, km)) continue;
            // A control whose home is the reset key loses any bindings still on other keys, so it
            // ends with just the plain tap. Example: resetting code 70 for a control homed on 70
            // that also had a hold on 71 leaves only a single tap on 70.
            if (livesHere) {
                for (KeyBinding b : KeyOwnership.bindingsFor(registry, name)) {
                    registry.remove(b.getDescriptor(), b.getAction().getId());
                }
            }
            // The tap takes its bits from KeyOwnership.mappingModifiers, not from
            // getModifiersFromKeyMapping.
            registry.addBinding(new KeyBinding(new InputDescriptor(home, KeyOwnership.mappingModifiers(km),
                    InteractionType.SINGLE_TAP), vanillaActionFor(name)));
            changed = true;
        }
        return changed;
    }

    /**
     * Resets the row of every adopted, non-GUI-scoped control to its default tap
     * (see {@link #resetControlsRow}).
     */
    public boolean resetAllControls(BindingRegistry registry) {
        GameControls controls = gameControls();
        if (controls == null || registry == null) return false;
        boolean changed = false;
        for (KeyMapping km : controls.keyMappings()) {
            // Each row reset is independent; the result is true if any row changed.
            if (!GuiCompatibilityManager.getInstance().isGuiScoped(km)
                    && registry.adopts(km)) changed |= resetControlsRow(km, registry);
        }
        return changed;
    }

    /**
     * Follows a vanilla rebind made in Controls into the profile's bindings. A control whose
     * plain tap had already been moved in OmniKey becomes a single tap on the new key again;
     * otherwise its non-combo bindings on the old key move to the new key (or, when the control
     * was unbound, its plain tap is dropped).
     */
    private boolean followVanillaRebind(BindingRegistry registry, KeyMapping km, VanillaKey before) {
        // Nothing is followed when KeyOwnership.isInPlace already reports the control in place.
        if (KeyOwnership.isInPlace(registry, km)) return false;

        int oldCode = getDescriptorCodeFromInputKey(before.key());
        // An old key with no descriptor code leaves nothing to move from.
        if (oldCode == -1) return false;
        int oldMods = modifierFlag(before.modifier());
        boolean nowUnbound = km.m_90862_() || km.getKey().equals(InputConstants.f_84822_);
        // A code with no slot counts as unbound.
        int newCode = nowUnbound ? -1 : getDescriptorCodeFromInputKey(km.getKey());
        // Codes below -107 have no mouse slot, so the control is handled as unbound.
        if (newCode < -107) newCode = -1;
        int newMods = getModifiersFromKeyMapping(km);
        String mappingName = km.m_90860_();

        boolean wasInPlace = false;
        // wasInPlace is true when the profile still held the plain tap on the old key with the old
        // modifier bits.
        for (KeyBinding b : KeyOwnership.bindingsFor(registry, mappingName)) {
            InputDescriptor d = b.getDescriptor();
            if (d.getInteractionType() == InteractionType.SINGLE_TAP
                    && d.getKeyCode() == oldCode && d.getModifiers() == oldMods) wasInPlace = true;
        }
        // The profile had moved the control away from its old vanilla key, so the vanilla rebind
        // replaces all of its bindings with one single tap on the new key. If the control is now
        // unbound, this branch is skipped.
        if (!wasInPlace && KeyOwnership.isManaged(registry, mappingName) && newCode != -1) {
            for (KeyBinding b : KeyOwnership.bindingsFor(registry, mappingName)) registry.remove(b.getDescriptor(), b.getAction().getId());
            registry.addBinding(new KeyBinding(new InputDescriptor(newCode, newMods,
                    InteractionType.SINGLE_TAP), vanillaActionFor(mappingName)));
            KeyFlowMod.LOGGER.info("[OmniKey] '{}' was moved in OmniKey and rebound in Controls to key {}: it is a single tap on that key again", mappingName, newCode);
            return true;
        }

        // Move this mapping's own bindings on the old key across; combos stay put.
        boolean changed = false;
        // Example: old code 82 with no modifier, new code 70 with Shift (1). A single tap on 82
        // with mods 0 becomes a single tap on 70 with mods 1. A double tap on 82 with Ctrl (2)
        // becomes a double tap on 70 with Ctrl. Combos and bindings on other keys stay put.
        for (KeyBinding b : new ArrayList<>(registry.getAllBindings())) {
            if (!(b.getAction() instanceof VanillaKeyAction vka)
                    || !mappingName.equals(vka.getTargetKeyMappingName())) continue;
            InputDescriptor d = b.getDescriptor();
            if (d.isCombo() || d.getKeyCode() != oldCode) continue;
            // The plain tap mirroring the old vanilla key takes the new modifier too.
            boolean mirror = d.getInteractionType() == InteractionType.SINGLE_TAP && d.getModifiers() == oldMods;
            // When the control is now unbound, only the mirroring plain tap is removed; other
            // gestures on the old key stay where they are.
            if (newCode == -1 && !mirror) continue;
            registry.remove(d, b.getAction().getId());
            if (newCode != -1) {
                InputDescriptor moved = new InputDescriptor(newCode, mirror ? newMods : d.getModifiers(),
                        d.getInteractionType());
                // The moved binding keeps its action, label and priority.
                registry.addBinding(new KeyBinding(moved, b.getAction(), b.getLabel(), b.getPriority()));
            }
            changed = true;
            KeyFlowMod.LOGGER.info("[OmniKey] '{}' rebound in Controls: moved {} from key {} to {}", mappingName, d.getInteractionType(), oldCode, newCode == -1 ? "nothing" : newCode);
        }
        return changed;
    }

    /**
     * The Controls-screen Reset path: removes every OmniKey binding of this control and
     * re-adds a single tap on its default key and default modifier (when it has a usable
     * default). Returns whether the bindings differ from before.
     */
    public boolean resetControlsRow(KeyMapping km, BindingRegistry registry) {
        if (km == null || registry == null) return false;
        String mappingName = km.m_90860_();
        // Every binding of this control is removed and remembered, so the result can be compared
        // afterwards.
        List<KeyBinding> before = new ArrayList<>();
        for (KeyBinding b : new ArrayList<>(registry.getAllBindings())) {
            if (b.getAction() instanceof VanillaKeyAction vka
                    && mappingName.equals(vka.getTargetKeyMappingName())) {
                before.add(b);
                registry.remove(b.getDescriptor(), b.getAction().getId());
            }
        }
        int defaultCode = getDescriptorCodeFromInputKey(km.m_90861_());
        InputDescriptor defaultTap = null;
        // A default with no code, or a mouse default below -107, leaves the control with no
        // bindings at all.
        if (defaultCode != -1 && defaultCode >= -107) {
            int defaultMods = modifierFlag(km.getDefaultKeyModifier());
            defaultTap = new InputDescriptor(defaultCode, defaultMods, InteractionType.SINGLE_TAP);
            registry.addBinding(new KeyBinding(defaultTap, vanillaActionFor(mappingName)));
        }
        // Unchanged only in two cases: there was nothing before and there is no default now, or
        // the one earlier binding had exactly the default tap descriptor. Two or more bindings
        // before always count as a change.
        boolean unchanged = (defaultTap == null)
                ? before.isEmpty()
                : (before.size() == 1 && before.get(0).getDescriptor().equals(defaultTap));
        if (!unchanged) {
            KeyFlowMod.LOGGER.info(
                    "[OmniKey] Controls Reset on '{}': replaced {} OmniKey input(s) with its default",
                    mappingName, before.size());
        }
        return !unchanged;
    }

    /** Shared "vanilla is just another trigger" action for a claimed control. */
    private static IAction vanillaActionFor(String mappingName) {
        // Reuses an action already registered under this id. Otherwise it creates one and
        // registers it when an action registry exists, so later calls find the same action.
        String actionId = "keyflow:vanilla:" + mappingName;
        IAction action = KeyFlowMod.getActionRegistry() != null
                ? KeyFlowMod.getActionRegistry().getAction(actionId) : null;
        if (action == null) {
            action = new VanillaKeyAction(actionId, mappingName);
            if (KeyFlowMod.getActionRegistry() != null) {
                KeyFlowMod.getActionRegistry().registerOrReplace(action);
            }
        }
        return action;
    }

    /**
     * Builds the vanilla Controls-screen label for a mapping against the active bindings.
     */
    public static Component buildControlsLabel(KeyMapping km) {
        // Resolves the active bindings at call time and returns null in the same cases as the
        // overload.
        return buildControlsLabel(km, KeyFlowMod.getActiveBindings());
    }

    /**
     * Builds the Controls-screen label for a mapping against an explicit binding registry:
     * the vanilla key followed by OmniKey's other inputs for it, only those inputs when the
     * control was moved or is unbound, or {@code null} when there is nothing to add.
     */
    public static Component buildControlsLabel(KeyMapping km, BindingRegistry active) {
        if (km == null) return null;
        if (active == null) return null;
        String mappingName = km.m_90860_();
        if (mappingName == null) return null;

        int mappingKeyCode = getDescriptorCodeFromInputKey(km.getKey());
        // The own-key test uses KeyOwnership.mappingModifiers, while the sync passes adopt with
        // getModifiersFromKeyMapping.
        int mappingMods = KeyOwnership.mappingModifiers(km);
        List<String> gestureLabels = new ArrayList<>();
        for (KeyBinding b : KeyOwnership.bindingsFor(active, mappingName)) {
            InputDescriptor desc = b.getDescriptor();
            // The plain tap on the mapping's own key is already what vanilla shows.
            boolean plainTapOnOwnKey = desc.getInteractionType() == InteractionType.SINGLE_TAP
                    && desc.getModifiers() == mappingMods && desc.getKeyCode() == mappingKeyCode;
            // Every other input of the control gets a label from formatGestureLabel; a double tap,
            // for instance, shows "2x " plus the key name.
            if (plainTapOnOwnKey) continue;
            gestureLabels.add(formatGestureLabel(desc));
        }
        // A moved control shows only the profile's inputs. With none left, it shows the
        // key.keyboard.unknown text.
        if (KeyOwnership.isMoved(active, km)) {
            return gestureLabels.isEmpty() ? Component.m_237115_("key.keyboard.unknown")
                    : Component.m_237113_(String.join(", ", gestureLabels));
        }
        // Null when the profile adds nothing beyond the plain tap on vanilla's own key.
        if (gestureLabels.isEmpty()) return null;
        String keyFlowInputs = String.join(", ", gestureLabels);
        // When m_90862_() is true, the vanilla part is left out and only the profile's inputs are
        // shown.
        if (km.m_90862_()) return Component.m_237113_(keyFlowInputs);
        String vanillaLabel = km.getKeyModifier().getCombinedName(km.getKey(), () -> km.getKey().m_84875_()).getString();
        // Example: vanilla label "R" with inputs "2x R, Hold G" gives "R · 2x R, Hold G".
        return Component.m_237113_(vanillaLabel + " · " + keyFlowInputs);
    }

    /**
     * For a control moved in OmniKey, a note naming its dormant vanilla key; otherwise {@code null}.
     */
    public static Component controlsDormantKeyNote(KeyMapping km, BindingRegistry active) {
        // Only moved controls get a note; every other case yields null.
        if (km == null || active == null || !KeyOwnership.isMoved(active, km)) return null;
        String vanillaLabel = km.getKeyModifier().getCombinedName(km.getKey(), () -> km.getKey().m_84875_())
                .getString();
        return Component.m_237113_("Vanilla key: " + vanillaLabel + " (used when OmniKey is not installed)");
    }

    /**
     * Short display text for an input: modifiers, then the interaction prefix and the key name
     * (or the member keys of a combo).
     */
    public static String formatGestureLabel(InputDescriptor desc) {
        StringBuilder sb = new StringBuilder();
        int mods = desc.getModifiers();
        // Modifiers print in Ctrl, Alt, Shift, Win order whatever the bit values, so mods 3 gives
        // "Ctrl+Shift+". Bit 8 is never set by modifierFlag.
        if ((mods & InputDescriptor.MOD_CTRL) != 0) sb.append("Ctrl+");
        if ((mods & InputDescriptor.MOD_ALT) != 0) sb.append("Alt+");
        if ((mods & InputDescriptor.MOD_SHIFT) != 0) sb.append("Shift+");
        if ((mods & InputDescriptor.MOD_SUPER) != 0) sb.append("Win+");
        InteractionType type = desc.getInteractionType();
        // A combo lists its member keys joined by " + " after the modifiers, with no interaction
        // prefix and no trimming.
        if (type == InteractionType.COMBO) {
            List<String> names = new ArrayList<>();
            for (int m : desc.getMembers()) {
                names.add(keyName(m));
            }
            return sb + String.join(" + ", names);
        }
        switch (type) {
            case DOUBLE_TAP:
                sb.append("2x ");
                break;
            case TRIPLE_TAP:
                sb.append("3x ");
                break;
            case QUAD_TAP:
                sb.append("4x ");
                break;
            case HOLD_SHORT:
            case HOLD_MEDIUM:
            case HOLD_LONG:
            case HOLD_VERY_LONG:
                sb.append("Hold ");
                break;
            case RELEASE:
                sb.append("Rel ");
                break;
            case SCROLL_UP:
                // Scroll types return without a key name.
                return sb + "Scr ▲";
            case SCROLL_DOWN:
                return sb + "Scr ▼";
            // Single taps and any other unlisted type get no prefix, so they show only the
            // modifiers and the key name.
            default:
                break;
        }
        sb.append(keyName(desc.getKeyCode()));
        return sb.toString().trim();
    }

    /** Display name for a descriptor key code: M1..M5 for mouse buttons, otherwise the key's name. */
    public static String keyName(int keyCode) {
        StringBuilder sb = new StringBuilder();
        // Codes -100 to -104 are mouse buttons 0 to 4 shown one-based: -100 gives M1 and -104
        // gives M5. Lower mouse codes take the keyboard path instead.
        if (keyCode >= InputDescriptor.KEY_MOUSE_5 && keyCode <= InputDescriptor.KEY_MOUSE_1) {
            sb.append("M").append(-keyCode - 99);
        } else {
            try {
                String keyName = InputConstants.Type.KEYSYM.m_84895_(keyCode).m_84875_().getString();
                // A name that is blank or still starts with key.keyboard. counts as untranslated
                // and triggers the fallback.
                if (keyName != null && !keyName.isBlank() && !keyName.startsWith("key.keyboard.")) {
                    sb.append(keyName);
                } else if (keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_Z) {
                    // Codes 65 to 90 become the matching ASCII capital, so 65 gives "A". Any other
                    // code becomes "Key" plus the code, e.g. "Key300".
                    sb.append((char) keyCode);
                } else {
                    sb.append("Key").append(keyCode);
                }
            } catch (Exception e) {
                // The same fallback is used when the lookup throws.
                if (keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_Z) {
                    sb.append((char) keyCode);
                } else {
                    sb.append("Key").append(keyCode);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The translated category of a mapping, a title-cased fallback from its category key,
     * or "General" when the mapping isn't found.
     */
    public static String getCategoryName(String mappingName) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client, or when no mapping has this name, the category is "General".
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return "General";
        for (KeyMapping km : mc.f_91066_.f_92059_) {
            if (!km.m_90860_().equals(mappingName)) continue;
            String catKey = km.m_90858_();
            String raw = Component.m_237115_(catKey).getString();
            // A lookup that returns the key itself, or text still starting with key.categories.,
            // is treated as untranslated.
            if (raw != null && !raw.equals(catKey) && !raw.startsWith("key.categories.")) {
                return raw;
            }
            // Both prefixes are removed wherever they occur. For example,
            // key.categories.inventory_tools becomes "inventory_tools" and then "Inventory Tools".
            String stripped = catKey.replace("key.categories.", "").replace("key.category.", "");
            return formatTitleCase(stripped);
        }
        return "General";
    }

    /**
     * The translated name of a mapping, a title-cased fallback from its key,
     * or the mapping name itself when the mapping isn't found.
     */
    public static String getActionDisplayName(String mappingName) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return mappingName;
        for (KeyMapping km : mc.f_91066_.f_92059_) {
            if (!km.m_90860_().equals(mappingName)) continue;
            String raw = Component.m_237115_(km.m_90860_()).getString();
            // Same untranslated test, here rejecting any text that starts with key.
            if (raw != null && !raw.equals(km.m_90860_()) && !raw.startsWith("key.")) {
                return raw;
            }
            // Every "key." occurrence is removed, so key.sprint becomes "sprint" and then
            // "Sprint".
            String stripped = km.m_90860_().replace("key.", "");
            return formatTitleCase(stripped);
        }
        return mappingName;
    }

    /** Splits on underscores, dots and whitespace and capitalizes each word. */
    private static String formatTitleCase(String input) {
        if (input == null || input.isEmpty()) return "";
        // Underscores and dots become spaces, and runs of whitespace separate words. Empty pieces,
        // such as the one a leading separator leaves, are skipped. Example: "MOD_extra.keys" gives
        // "Mod Extra Keys".
        String[] parts = input.replace('_', ' ').replace('.', ' ').split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0)));
            // Every letter after the first is lowercased, so "MOD" becomes "Mod".
            if (p.length() > 1) sb.append(p.substring(1).toLowerCase());
        }
        return sb.toString();
    }

}
