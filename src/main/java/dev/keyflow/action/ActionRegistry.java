package dev.keyflow.action;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.api.action.IAction;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Mutable map of action ID → {@link IAction} instance.
 *
 * <p><b>Duplicate policy:</b> Throws if a conflicting ID is registered. Use
 * {@link #registerOrReplace(IAction)} for intentional overwrites.
 */
public final class ActionRegistry {

    // ── Singleton ──────────────────────────────────────────────────────────────
    private static final ActionRegistry INSTANCE = new ActionRegistry();
    public static ActionRegistry getInstance() { return INSTANCE; }
    private ActionRegistry() {}

    // ── State ──────────────────────────────────────────────────────────────────
    /**
     * Uses {@link LinkedHashMap} to preserve registration order. Not synchronized.
     */
    private final Map<String, IAction> registry = new LinkedHashMap<>();

    // ── API ────────────────────────────────────────────────────────────────────

    /**
     * Registers an action.
     *
     * @throws IllegalStateException if an action with the same ID is already registered
     */
    public void register(IAction action) {
        Objects.requireNonNull(action, "action");
        String id = action.getId();
        if (registry.containsKey(id)) {
            throw new IllegalStateException("[OmniKey] Duplicate action id: " + id);
        }
        registry.put(id, action);
        KeyFlowMod.LOGGER.debug("[OmniKey] Registered action: {}", id);
    }

    /**
     * Registers or silently replaces an action with the same ID.
     */
    public void registerOrReplace(IAction action) {
        registry.put(action.getId(), action);
    }

    public Optional<IAction> get(String id) {
        return Optional.ofNullable(registry.get(id));
    }

    /**
     * Direct lookup. Returns null when not found.
     */
    public IAction getAction(String id) { return registry.get(id); }

    /** Returns an unmodifiable view of all registered actions. */
    public Collection<IAction> getAllActions() { return Collections.unmodifiableCollection(registry.values()); }

    public boolean isRegistered(String id) { return registry.containsKey(id); }
}
