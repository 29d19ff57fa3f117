package dev.keyflow.api;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.ActionRegistry;
import dev.keyflow.api.action.IAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;

import java.util.Collection;
import java.util.Optional;

/**
 * Public entry point for external mods that want to hook into OmniKey: actions,
 * bindings on the active profile, and profiles.
 */
public final class KeyFlowApi {

    private KeyFlowApi() {}

    // =========================================================================
    // Action API
    // =========================================================================

    /**
     * Registers a custom action that can be bound to a key.
     *
     * @param action the action to register
     */
    public static void registerAction(IAction action) {
        ActionRegistry.getInstance().register(action);
    }

    /**
     * Registers or replaces a custom action.
     *
     * @param action the action to register or replace
     */
    public static void registerOrReplaceAction(IAction action) {
        ActionRegistry.getInstance().registerOrReplace(action);
    }

    /**
     * Returns the action registered under {@code id}, if any.
     *
     * @param id the action ID to look up
     * @return An {@link Optional} containing the action, or empty if not found
     */
    public static Optional<IAction> getAction(String id) {
        return ActionRegistry.getInstance().get(id);
    }

    /**
     * Returns all registered actions.
     */
    public static Collection<IAction> getAllActions() {
        return ActionRegistry.getInstance().getAllActions();
    }

    // =========================================================================
    // Binding API
    // =========================================================================

    /**
     * Adds a binding: pressing the key described by {@code descriptor} will execute {@code action}.
     *
     * @param descriptor the key combination that triggers the action
     * @param action     the action to run
     */
    public static void addBinding(InputDescriptor descriptor, IAction action) {
        activeBindings().addBinding(new KeyBinding(descriptor, action));
    }

    /**
     * Adds a binding by action ID. The action must already be registered via
     * {@link #registerAction}, otherwise an {@link IllegalArgumentException} is thrown.
     *
     * @param descriptor the key combination that triggers the action
     * @param actionId   the ID of the action
     */
    public static void addBinding(InputDescriptor descriptor, String actionId) {
        IAction action = getAction(actionId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "[OmniKey] No action registered with id: " + actionId));
        addBinding(descriptor, action);
    }

    /**
     * Adds a <em>default</em> binding only if nothing is bound to this descriptor yet,
     * so existing player bindings are left untouched.
     *
     * @param descriptor the key combination to bind
     * @param action     the action to run
     */
    public static void addDefaultBinding(InputDescriptor descriptor, IAction action) {
        BindingRegistry reg = activeBindings();
        if (!reg.hasBinding(descriptor)) {
            reg.addBinding(new KeyBinding(descriptor, action));
        }
    }

    /**
     * Adds a default binding by action ID.
     *
     * @param descriptor the key combination to bind
     * @param actionId   the ID of the action
     */
    public static void addDefaultBinding(InputDescriptor descriptor, String actionId) {
        IAction action = getAction(actionId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "[OmniKey] No action registered with id: " + actionId));
        addDefaultBinding(descriptor, action);
    }

    /**
     * Returns {@code true} if {@code descriptor} already has at least one binding
     * in the active profile.
     *
     * @param descriptor the key combination to check
     */
    public static boolean hasBinding(InputDescriptor descriptor) {
        return activeBindings().hasBinding(descriptor);
    }

    // =========================================================================
    // Profile API
    // =========================================================================

    /**
     * Returns the currently active profile.
     */
    public static Profile getActiveProfile() {
        return profileManager().getActiveProfile();
    }

    /**
     * Switches to the profile identified by {@code profileId}.
     *
     * @param profileId the profile ID to switch to
     */
    public static void switchProfile(String profileId) {
        profileManager().switchTo(profileId);
    }

    /**
     * Returns all loaded profiles.
     */
    public static Collection<Profile> getAllProfiles() {
        return profileManager().getAllProfiles();
    }

    /**
     * Adds a listener that is called whenever the active profile changes.
     *
     * @param listener the listener to add
     */
    public static void addProfileSwitchListener(
            ProfileManager.ProfileSwitchListener listener) {
        profileManager().addSwitchListener(listener);
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    private static BindingRegistry activeBindings() {
        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        if (reg == null) throw new IllegalStateException(
                "[OmniKey] OmniKeyApi called before OmniKey has initialised.");
        return reg;
    }

    private static ProfileManager profileManager() {
        ProfileManager pm = KeyFlowMod.getProfileManager();
        if (pm == null) throw new IllegalStateException(
                "[OmniKey] OmniKeyApi called before OmniKey has initialised.");
        return pm;
    }
}
