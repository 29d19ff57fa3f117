/*
 * Keeps every profile in an insertion-ordered map keyed by id, along with the active profile, the
 * base id, the reason of the last automatic switch and the user's auto order. The Default profile
 * always exists and can't be removed. switchTo may move the base and switchToAuto never does; both
 * go through activate, which updates state, shows a toast and then notifies listeners. New
 * profiles are seeded from current keys, while resetActiveProfileToDefaults uses default keys and
 * saves. Removal prunes the auto order and base id and asks the serializer to delete the saved
 * copy.
 */
package dev.keyflow.profile;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.compatibility.GuiCompatibilityManager;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.hud.HudOverlay;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * Singleton that owns all {@link Profile} instances, tracks which one is active,
 * and exposes the {@link BindingRegistry} of the currently active profile.
 *
 * <h3>Profile switching</h3>
 * Call {@link #switchTo(String)} to change the active profile and make it the base.
 *
 * <h3>Automatic switching</h3>
 * {@link #switchToAuto} applies a profile <em>without</em> changing the base
 * ({@link #baseProfileId}, the default profile initially) and records the reason
 * for the switch. Auto profiles are kept in a user-arranged priority order.
 */
public final class ProfileManager {

    public static final String DEFAULT_PROFILE_ID = "default";

    private static final ProfileManager INSTANCE = new ProfileManager();

    /**
     * Creation order here drives switchToNextProfile and the order of auto profiles the user has
     * not arranged.
     */
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    /**
     * Never null: it starts as Default, and removeProfile refuses both Default and the active
     * profile.
     */
    private Profile activeProfile;
    private final List<ProfileSwitchListener> switchListeners = new ArrayList<>();

    /** The profile that a manual switch sets as the base. */
    private String baseProfileId = DEFAULT_PROFILE_ID;

    /** Reason of the last automatic switch; null after a manual switch. */
    private String activeReason = null;

    /**
     * User-arranged priority of auto profiles (first = first in order).
     * Auto profiles not listed follow these, in creation order.
     */
    private final List<String> autoOrder = new ArrayList<>();

    private ProfileManager() {
        // Default exists from construction, so activeProfile is non-null from the very first call.
        Profile def = new Profile(DEFAULT_PROFILE_ID, "Default");
        profiles.put(DEFAULT_PROFILE_ID, def);
        this.activeProfile = def;
    }

    // -------------------------------------------------------------------------
    // Singleton
    // -------------------------------------------------------------------------

    public static ProfileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Resets the manager back to its initial state — a single empty Default
     * profile, no listeners, no auto order.
     */
    public void resetForTesting() {
        profiles.clear();
        // A fresh Default profile is built rather than reused, so its earlier bindings, icon and
        // rule are gone.
        Profile def = new Profile(DEFAULT_PROFILE_ID, "Default");
        profiles.put(DEFAULT_PROFILE_ID, def);
        this.activeProfile = def;
        switchListeners.clear();
        this.baseProfileId = DEFAULT_PROFILE_ID;
        this.activeReason = null;
        this.autoOrder.clear();
    }

    /** Number of profiles currently held. */
    public int getProfileCount() {
        return profiles.size();
    }


    public void resetActiveProfileToDefaults() {
        if (activeProfile != null) {
            BindingRegistry registry = activeProfile.getBindings();
            // Clears first so that only bindings from default keys remain. Acknowledging comes
            // before sync.
            registry.clear();
            populateFromDefaultKeys(registry);
            VanillaKeybindClaimer.getInstance().acknowledgeVanillaKeys(registry);
            VanillaKeybindClaimer.getInstance().sync(registry);
        }
        // The config is saved even when there is no active profile.
        ConfigSerializer.save(this);
        KeyFlowMod.LOGGER.info("[OmniKey] Reset profile '{}' to every control's default key.",
                activeProfile != null ? activeProfile.getDisplayName() : "?");
    }

    /** Adds every adopted control at its default key; the other controls are marked known. */
    public static void populateFromDefaultKeys(BindingRegistry registry) {
        VanillaKeybindClaimer.GameControls controls = VanillaKeybindClaimer.gameControls();
        // Returns without changes when either the game controls or the registry is null.
        if (controls == null || registry == null) return;
        for (KeyMapping km : controls.keyMappings()) {
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;   // GUI-scoped controls are skipped
            String name = km.m_90860_();
            int code = VanillaKeybindClaimer.getDescriptorCodeFromInputKey(km.m_90861_());
            // Uses the same cutoff as ModProfiles.plainTap (-1 and anything below -104 rejected),
            // but applied to the code from km.m_90861_().
            if (registry.adopts(km) && code != -1 && code >= InputDescriptor.KEY_MOUSE_5) {
                // Default modifier as descriptor flags: shift 1, control 2, alt 4
                KeyModifier m = km.getDefaultKeyModifier();
                // Only one flag is ever set. A default of CONTROL gives 2, and no modifier, or any
                // modifier other than the three, gives 0.
                int mods = m == KeyModifier.SHIFT ? InputDescriptor.MOD_SHIFT
                        : m == KeyModifier.CONTROL ? InputDescriptor.MOD_CTRL
                        : m == KeyModifier.ALT ? InputDescriptor.MOD_ALT : InputDescriptor.MOD_NONE;
                registry.addBinding(new KeyBinding(
                        new InputDescriptor(code, mods, InteractionType.SINGLE_TAP),
                        new VanillaKeyAction("keyflow:vanilla:" + name, name)));
            } else {
                registry.markKnown(name);   // not adopted or no usable default key
            }
        }
    }

    public static void populateDefaultsFromVanilla(Profile profile) {
        VanillaKeybindClaimer.GameControls controls = VanillaKeybindClaimer.gameControls();
        if (controls == null || profile == null) {
            return;
        }

        BindingRegistry registry = profile.getBindings();
        // Unlike populateFromDefaultKeys, this uses each control's current key and modifiers.
        // Before the adopt check, it skips controls where m_90862_() is true or the key equals
        // InputConstants.f_84822_, so those are not even marked known.
        for (KeyMapping km : controls.keyMappings()) {
            if (km.m_90862_() || km.getKey() == InputConstants.f_84822_
                    || GuiCompatibilityManager.getInstance().isGuiScoped(km)) {   // eligibility predicate
                continue;
            }
            if (!registry.adopts(km)) {
                // Not adopted: only remembered as seen
                registry.markKnown(km.m_90860_());
                continue;
            }

            int keyCode = VanillaKeybindClaimer.getDescriptorCodeFromInputKey(km.getKey());
            // An adopted control with an unusable code is skipped without being marked known,
            // unlike in populateFromDefaultKeys.
            if (keyCode == -1 || keyCode < InputDescriptor.KEY_MOUSE_5) {
                continue;
            }

            int modifiers = VanillaKeybindClaimer.getModifiersFromKeyMapping(km);
            registry.addBinding(new KeyBinding(new InputDescriptor(keyCode, modifiers, InteractionType.SINGLE_TAP),
                    new VanillaKeyAction("keyflow:vanilla:" + km.m_90860_(), km.m_90860_())));
        }
    }

    /**
     * Adds to every profile's registry without clearing it first.
     */
    public void populateDefaultsForAllProfiles() {
        for (Profile p : profiles.values()) {
            populateDefaultsFromVanilla(p);
        }
    }

    // -------------------------------------------------------------------------
    // Profile management
    // -------------------------------------------------------------------------

    /**
     * Creates a new profile seeded from the game's current keys and registers it.
     *
     * @throws IllegalArgumentException if a profile with this id already exists.
     */
    public Profile createProfile(String id, String displayName) {
        // The id check comes before seeding, so a duplicate id throws before any profile is built.
        if (profiles.containsKey(id)) {
            throw new IllegalArgumentException("[OmniKey] Profile already exists: " + id);
        }
        Profile profile = new Profile(id, displayName);
        // The profile is seeded before it is put in the map.
        populateDefaultsFromVanilla(profile);
        profiles.put(id, profile);
        KeyFlowMod.LOGGER.info("[OmniKey] Created profile '{}' ({})", displayName, id);
        return profile;
    }

    /**
     * Renames an existing profile's display name. Null or blank names are ignored.
     *
     * @throws IllegalArgumentException if no profile with this id exists.
     */
    public void renameProfile(String id, String newDisplayName) {
        Profile profile = profiles.get(id);
        if (profile == null) {
            throw new IllegalArgumentException("[OmniKey] Unknown profile: " + id);
        }
        // Blank names return silently after the existence check, so an unknown id still throws.
        if (newDisplayName == null || newDisplayName.isBlank()) return;
        profile.setDisplayName(newDisplayName);
        KeyFlowMod.LOGGER.info("[OmniKey] Renamed profile '{}' -> '{}'", id, newDisplayName);
    }

    /**
     * Copies an existing profile into a new one with a new id and name.
     */
    public Profile duplicateProfile(String sourceId, String newId, String newDisplayName) {
        Profile source = getProfile(sourceId).orElseThrow(() ->
                new IllegalArgumentException("Source profile not found: " + sourceId));

        if (profiles.containsKey(newId)) {
            throw new IllegalArgumentException("[OmniKey] Profile already exists: " + newId);
        }

        // The constructor picks the copy's icon from newId. The source's auto rule and icon item
        // are not carried over, so the copy starts as a manual profile.
        Profile copy = new Profile(newId, newDisplayName);

        // Source bindings are passed to addBinding one by one. Key modes, known names, seen
        // vanilla keys, the mod setup and the armor set follow.
        source.getBindings().getAllBindings().forEach(b ->
                copy.getBindings().addBinding(b));
        source.getBindings().getKeyModes().forEach(copy.getBindings()::setKeyMode);
        source.getBindings().getKnownMappings().forEach(copy.getBindings()::markKnown);
        source.getBindings().getSeenVanillaKeys().forEach(copy.getBindings()::setSeenVanillaKey);
        copy.getBindings().setModSetup(source.getBindings().getModSetup());   // a copy keeps its mod setup
        copy.setArmorSet(source.getArmorSet());

        profiles.put(newId, copy);
        KeyFlowMod.LOGGER.info("[OmniKey] Duplicated profile '{}' -> '{}' ({})",
                source.getDisplayName(), newDisplayName, newId);
        return copy;
    }

    /**
     * Removes a profile by id.
     *
     * This prevents:
     * - Removing the active profile
     * - Removing the Default profile
     */
    public boolean removeProfile(String id) {
        // Default is checked first, so trying to remove Default while it is active still gives the
        // Default message.
        if (DEFAULT_PROFILE_ID.equals(id)) {
            throw new IllegalStateException("[OmniKey] Cannot remove the Default profile.");
        }

        if (activeProfile.getId().equals(id)) {
            throw new IllegalStateException("[OmniKey] Cannot remove the currently active profile.");
        }

        // An unknown id returns false without touching the order, the base or the saved config.
        boolean removed = profiles.remove(id) != null;
        if (removed) {
            autoOrder.remove(id);   // no stale ids
            // A removed base falls back to Default, so the base id keeps naming a profile in the
            // map.
            if (id.equals(baseProfileId)) baseProfileId = DEFAULT_PROFILE_ID;
            // Also delete its saved copy
            ConfigSerializer.requestProfileDeletion(id);
            KeyFlowMod.LOGGER.info("[OmniKey] Removed profile '{}'", id);
        }
        return removed;
    }

    // -------------------------------------------------------------------------
    // Active profile
    // -------------------------------------------------------------------------

    public Profile getActiveProfile() {
        return activeProfile;
    }

    /** Convenience accessor — equivalent to {@code getActiveProfile().getBindings()}. */
    public BindingRegistry getActiveBindings() {
        // Never null, because activeProfile always holds a profile.
        return activeProfile.getBindings();
    }

    /**
     * Switches to the given profile, notifies all {@link ProfileSwitchListener}s,
     * and usually makes it the base profile.
     *
     * @throws IllegalArgumentException if no profile with {@code profileId} exists.
     */
    public void switchTo(String profileId) {
        Profile target = requireProfile(profileId);
        // A mod profile with an auto rule does not become the base.
        if (target.getBindings().getModSetup() == null || !target.isAutoProfile()) baseProfileId = target.getId();
        // A null reason marks the switch as manual and clears activeReason.
        activate(target, null);
    }

    /**
     * Applies an automatically chosen profile without changing the base,
     * remembering the reason.
     */
    public void switchToAuto(String profileId, String reason) {
        activate(requireProfile(profileId), reason);
    }

    private Profile requireProfile(String profileId) {
        Profile target = profiles.get(profileId);
        if (target == null) {
            throw new IllegalArgumentException("[OmniKey] Unknown profile: " + profileId);
        }
        return target;
    }

    private void activate(Profile target, String reason) {
        Profile previous = this.activeProfile;
        // State is updated before the toast and the listeners, so getActiveProfile and
        // getActiveReason already return the new values when they run.
        this.activeProfile = target;
        this.activeReason = reason;

        // Switching to the profile that is already active still logs, shows a toast and notifies
        // listeners.
        KeyFlowMod.LOGGER.info("[OmniKey] Switched profile: '{}' → '{}'{}",
                previous.getDisplayName(), target.getDisplayName(),
                reason != null ? " (" + reason + ")" : "");
        // Every switch shows a toast; automatic switches carry their reason.
        String toast = reason != null
                ? target.getDisplayName() + " — " + reason : target.getDisplayName();
        // Toast failures are caught and logged at debug level, so listeners still run.
        try {
            HudOverlay.getInstance().notifyProfileToast(toast, reason != null);
        } catch (Exception e) {
            KeyFlowMod.LOGGER.debug("[OmniKey] Profile toast unavailable: {}", e.toString());
        }
        notifyListeners(previous, target);
    }

    /** The base profile id. */
    public String getBaseProfileId() { return baseProfileId; }

    public void setBaseProfileId(String id) {
        // Null or unknown ids are ignored without any message.
        if (id != null && profiles.containsKey(id)) {
            this.baseProfileId = id;
        }
    }

    /** Reason of the last automatic switch; null after a manual switch. */
    public String getActiveReason() { return activeReason; }

    /**
     * Auto profiles in priority order — the user's arrangement first, then
     * any not-yet-arranged ones as they sit in the map.
     */
    public List<Profile> getAutoProfilesInOrder() {
        List<Profile> out = new ArrayList<>();
        // Stored ids that are gone, no longer auto, or repeated are skipped here, so stale entries
        // in autoOrder have no effect on the result.
        for (String id : autoOrder) {
            Profile p = profiles.get(id);
            if (p != null && p.isAutoProfile() && !out.contains(p)) out.add(p);
        }
        // The remaining auto profiles follow in map (creation) order.
        for (Profile p : profiles.values()) {
            if (p.isAutoProfile() && !out.contains(p)) out.add(p);
        }
        return out;
    }

    public List<String> getAutoOrder() {
        List<String> ids = new ArrayList<>();
        // Builds a new list from the resolved order, so callers can edit it freely.
        for (Profile p : getAutoProfilesInOrder()) ids.add(p.getId());
        return ids;
    }

    public void setAutoOrder(List<String> ids) {
        autoOrder.clear();
        // Ids are stored exactly as given, and filtering happens on read. A null list just empties
        // the order.
        if (ids != null) autoOrder.addAll(ids);
    }

    /** Moves the profile by {@code delta} places in the priority order, clamped to the ends. */
    public void moveAutoProfile(String id, int delta) {
        // Works on the resolved order, so stale ids are dropped when the result is stored back.
        List<String> ids = getAutoOrder();
        int i = ids.indexOf(id);
        if (i < 0) return;
        // With 3 auto profiles and the id at index 1, a delta of +5 gives j = min(2, 6) = 2, and a
        // delta of -5 gives j = max(0, -4) = 0.
        int j = Math.max(0, Math.min(ids.size() - 1, i + delta));
        // Removal comes first, so j indexes the shortened list. For the last slot, index 2 of a
        // 2-element list still appends at the end.
        ids.remove(i);
        ids.add(j, id);
        setAutoOrder(ids);
    }

    /**
     * Switches to the next profile in the ordered list.
     * Wraps around to the first profile if at the end.
     */
    public void switchToNextProfile() {
        // Cycles through all profiles, not just auto ones, in map order. With only one profile,
        // nothing happens.
        List<Profile> list = new ArrayList<>(getAllProfiles());
        if (list.size() <= 1) return;

        int currentIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(activeProfile.getId())) {
                currentIndex = i;
                break;
            }
        }

        // If the active id is not found, -1 + 1 gives index 0. From the last of 3 profiles, (2 +
        // 1) % 3 wraps to 0.
        int nextIndex = (currentIndex + 1) % list.size();
        // Goes through switchTo, so this is a manual switch that may move the base.
        switchTo(list.get(nextIndex).getId());
    }

    // -------------------------------------------------------------------------
    // Queries
    // -------------------------------------------------------------------------

    public Optional<Profile> getProfile(String id) {
        return Optional.ofNullable(profiles.get(id));
    }

    public Collection<Profile> getAllProfiles() {
        // A read-only view over the live map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(profiles.values());
    }

    // -------------------------------------------------------------------------
    // Profile-switch notifications
    // -------------------------------------------------------------------------

    /** Register a listener to be called after each profile switch. */
    public void addSwitchListener(ProfileSwitchListener listener) {
        // The same listener added twice is called twice.
        switchListeners.add(listener);
    }

    public void removeSwitchListener(ProfileSwitchListener listener) {
        switchListeners.remove(listener);
    }

    private void notifyListeners(Profile from, Profile to) {
        // Listeners run in registration order after the state has changed. An exception from one
        // skips the rest and leaves switchTo or switchToAuto.
        for (ProfileSwitchListener l : switchListeners) {
            l.onProfileSwitched(from, to);
        }
    }

    // -------------------------------------------------------------------------
    // Listener interface
    // -------------------------------------------------------------------------

    @FunctionalInterface
    public interface ProfileSwitchListener {
        /**
         * Called after the active profile changes. from and to are the same profile when the
         * active profile is switched to again.
         */
        void onProfileSwitched(Profile from, Profile to);
    }
}
