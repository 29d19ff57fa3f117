/*
 * Holds every KeyBinding grouped by exact descriptor, alongside per-key ownership modes, the
 * vanilla mapping names it has seen targeted, their last recorded keys, the committed mod setup
 * and an ordered pin list. The binding mutators clear the cached all-bindings list, and set and
 * add also record VanillaKeyAction targets as known. Pins are keyed by descriptor plus action id
 * and outlive their binding. remove parks a pin so that the next set or add for the same action
 * re-seats it at its old position, which lets a remove-then-add under a new descriptor keep pin
 * order. Lookups are exact, with no modifier fallback.
 */
package dev.keyflow.binding;

import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.KeyOwnership;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.KeyMapping;

/**
 * Central store for all KeyBindings, together with per-key modes, known vanilla mappings,
 * last-seen vanilla keys, the mod setup and pins.
 */
public final class BindingRegistry {

    /** Primary map: descriptor → bindings for that exact descriptor (ordered). */
    private final Map<InputDescriptor, List<KeyBinding>> bindings = new LinkedHashMap<>();

    /** Per-physical-key resolution mode; AUTO is stored as absence. */
    private final Map<Integer, KeyOwnership.Mode> keyModes = new LinkedHashMap<>();

    /** Vanilla mapping names KeyFlow knows about — recorded for every vanilla-key binding stored
     *  here and for every mapping marked known. */
    private final Set<String> knownMappings = new LinkedHashSet<>();

    /** Last recorded key of each mapping KeyFlow manages ({@code mapping name → key}). */
    private final Map<String, String> seenVanillaKeys = new LinkedHashMap<>();

    /**
     * The first-launch setup — what to manage and what was kept as-is (see {@link ModControls}).
     * {@code null} until set.
     */
    private ModSetup modSetup;

    /**
     * A first-launch commitment: the chosen <b>main mod</b> plus the set of other mods whose
     * controls are kept.
     *
     * @param main  the main mod's namespace
     * @param kept  other mods' namespaces that are kept
     */
    public record ModSetup(String main, List<String> kept) {
        public ModSetup {
            // A null kept list becomes empty. The copy keeps the record unaffected by later
            // changes to the caller's list, and List.copyOf also rejects null elements.
            kept = kept != null ? List.copyOf(kept) : List.of();
        }

        /** Whether this commitment keeps {@code group} — a {@link ModControls#isBase base group},
         *  the main mod, or a kept mod. */
        public boolean keeps(String group) {
            // equals is called on group rather than on main, so a null main never matches here.
            return ModControls.isBase(group) || group.equals(main) || kept.contains(group);
        }
    }

    /**
     * A pinned action on a descriptor. Order is significant: it defines the pin order.
     */
    public record Pin(InputDescriptor descriptor, String actionId) {}

    /**
     * Ordered pins. A pin stays here after its binding is removed, and livePins then reports it as
     * inactive.
     */
    private final List<Pin> pins = new ArrayList<>();

    /**
     * The last {@link #remove remove}d pin and where it sat, parked until the next
     * {@link #setBinding set} or {@link #addBinding add} — re-seated if that binding is for the
     * same action. {@code null} once taken.
     */
    private Pin movingPin;
    /**
     * Index the parked pin held before removal. It is only read while movingPin is non-null and is
     * clamped to the current size on reinsertion.
     */
    private int movingPinIndex;

    /** Cached result of getAllBindings(); invalidated on any mutation. */
    private List<KeyBinding> allBindingsCache;

    // --- CRUD ---

    /**
     * Register a binding, replacing every binding on its descriptor.
     */
    public void setBinding(KeyBinding binding) {
        if (binding == null) return;
        InputDescriptor desc = binding.getDescriptor();
        // Replace whatever is at this descriptor — single-value semantics.
        bindings.remove(desc);
        List<KeyBinding> list = bindings.computeIfAbsent(desc, k -> new ArrayList<>());
        list.add(binding);
        // The cache must be cleared after every bucket change, or getAllBindings would keep
        // returning the old snapshot.
        allBindingsCache = null;
        noteKnown(binding);
        // This runs on every set, so a parked pin for a different action is discarded here, not
        // kept for a later call.
        takeMovingPin(binding);
    }

    /**
     * Add a binding without displacing others.
     * Replaces any existing binding for the same action on the same descriptor.
     */
    public void addBinding(KeyBinding binding) {
        if (binding == null) return;
        InputDescriptor desc = binding.getDescriptor();
        List<KeyBinding> list = bindings.computeIfAbsent(desc, k -> new ArrayList<>());
        // A binding without an action is given an empty id here. Existing bindings without an
        // action are never matched by the removeIf below, so they stay in the list.
        String actionId = binding.getAction() != null ? binding.getAction().getId() : "";
        // Example: adding action X to a descriptor holding [X, Y] leaves [Y, X-new].
        list.removeIf(b -> b.getAction() != null && b.getAction().getId().equals(actionId));
        list.add(binding);
        allBindingsCache = null;
        noteKnown(binding);
        takeMovingPin(binding);
    }

    /** Re-seats the pin parked by {@link #remove remove} when this binding is for the same action. */
    private void takeMovingPin(KeyBinding binding) {
        Pin moving = movingPin;
        // The parked pin is consumed on every call, matching or not, so only the very next set or
        // add can re-seat it.
        movingPin = null;
        if (moving == null || binding.getAction() == null
                || !moving.actionId().equals(binding.getAction().getId())) return;
        Pin moved = new Pin(binding.getDescriptor(), moving.actionId());
        // The index is clamped because pins may have shrunk since the removal; index 4 with 2 pins
        // left appends at position 2. The contains check avoids a duplicate if the same pin was
        // re-added meanwhile.
        if (!pins.contains(moved)) pins.add(Math.min(movingPinIndex, pins.size()), moved);
    }

    // --- Pins ---

    public boolean isPinned(InputDescriptor descriptor, String actionId) {
        return pins.contains(new Pin(descriptor, actionId));
    }

    /** Pinning an already-pinned entry (or unpinning an unpinned one) is a no-op. */
    public void setPinned(InputDescriptor descriptor, String actionId, boolean pinned) {
        Pin pin = new Pin(descriptor, actionId);
        if (pinned) {
            // Pins are records, so contains and remove compare by descriptor and action id values,
            // not identity.
            if (!pins.contains(pin)) pins.add(pin);
        } else {
            pins.remove(pin);
        }
    }

    /** Move a pin up (-1) or down (+1) among the <em>live</em> pins. Swaps with that neighbour in
     *  the stored list, so stale pins in between are untouched. */
    public void movePin(Pin pin, int delta) {
        List<Pin> live = livePins();
        int from = live.indexOf(pin);
        // Positions are taken in the live list, so stepping skips stale pins. Example: stored [A,
        // S(stale), B], moving B by -1 gives live from=1, to=0, and swapping the stored slots
        // yields [B, S, A].
        int to = from + delta;
        // A pin that is not live, or a step past either end, leaves the order unchanged.
        if (from < 0 || to < 0 || to >= live.size()) return;
        Pin other = live.get(to);
        int fromIndex = pins.indexOf(pin);
        int toIndex = pins.indexOf(other);
        pins.set(fromIndex, other);
        pins.set(toIndex, pin);
    }

    /** All pins in saved order; pins whose binding no longer exists are kept but inactive. */
    public List<Pin> getPins() {
        // Read-only view over the stored list; it reflects later pin changes.
        return Collections.unmodifiableList(pins);
    }

    /** Pins whose binding currently exists, in pin order. */
    public List<Pin> livePins() {
        List<Pin> out = new ArrayList<>();
        // Each pin is checked by scanning its descriptor's bucket, so the cost grows with the pin
        // count times the bucket size.
        for (Pin p : pins) if (bindingFor(p) != null) out.add(p);
        return out;
    }

    /** The binding a pin refers to, or {@code null} when it no longer exists. */
    public KeyBinding bindingFor(Pin pin) {
        List<KeyBinding> list = bindings.get(pin.descriptor());
        if (list == null) return null;
        for (KeyBinding b : list) {
            // Bindings with no action can never be the target of a pin.
            if (b.getAction() != null && b.getAction().getId().equals(pin.actionId())) return b;
        }
        return null;
    }

    /** Records the vanilla mapping a binding targets as known. */
    private void noteKnown(KeyBinding binding) {
        if (binding.getAction() instanceof VanillaKeyAction vka) {
            knownMappings.add(vka.getTargetKeyMappingName());
        }
    }

    // --- Modes ---

    public KeyOwnership.Mode getKeyMode(int keyCode) {
        // A missing entry means AUTO, matching how setKeyMode stores it.
        return keyModes.getOrDefault(keyCode, KeyOwnership.Mode.AUTO);
    }

    /** AUTO is stored as absence. */
    public void setKeyMode(int keyCode, KeyOwnership.Mode mode) {
        // null is treated like AUTO, so the map only ever holds non-AUTO modes.
        if (mode == null || mode == KeyOwnership.Mode.AUTO) keyModes.remove(keyCode);
        else keyModes.put(keyCode, mode);
    }

    public Map<Integer, KeyOwnership.Mode> getKeyModes() {
        return Collections.unmodifiableMap(keyModes);
    }

    // --- Known mappings ---

    public boolean isKnownMapping(String mappingName) {
        return knownMappings.contains(mappingName);
    }

    /** Record a known mapping without creating a binding. */
    public void markKnown(String mappingName) {
        if (mappingName != null) knownMappings.add(mappingName);
    }

    public Set<String> getKnownMappings() {
        return Collections.unmodifiableSet(knownMappings);
    }

    /**
     * Uninstall cleanup for a vanilla mapping name: drop it from the known-mappings history and the
     * seen-vanilla-keys map, and remove every binding whose action targets it. Invalidates
     * {@link #allBindingsCache} on change. Returns whether anything actually changed, so the caller
     * can skip a needless save.
     */
    public boolean forgetMapping(String mappingName) {
        // The non-short-circuit |= keeps every cleanup step running even after an earlier step
        // already reported a change.
        boolean changed = knownMappings.remove(mappingName);
        changed |= seenVanillaKeys.remove(mappingName) != null;
        Iterator<Map.Entry<InputDescriptor, List<KeyBinding>>> it = bindings.entrySet().iterator();
        while (it.hasNext()) {
            List<KeyBinding> list = it.next().getValue();
            changed |= list.removeIf(b -> b.getAction() instanceof VanillaKeyAction vka
                    && mappingName.equals(vka.getTargetKeyMappingName()));
            // Emptied buckets are removed through the iterator so that size and hasBinding stop
            // counting the descriptor. Removing through the map while iterating would throw
            // ConcurrentModificationException. Pins on affected descriptors are left and become
            // inactive.
            if (list.isEmpty()) it.remove();
        }
        // The cache is invalidated only when something changed, so a no-op call keeps the cached
        // list.
        if (changed) allBindingsCache = null;
        return changed;
    }

    /** @see ModSetup */
    public ModSetup getModSetup() {
        return modSetup;
    }

    public void setModSetup(ModSetup setup) {
        this.modSetup = setup;
    }

    /** Whether this registry adopts {@code km}: always when no setup is committed, otherwise only
     *  when the setup keeps the mapping's group. */
    public boolean adopts(KeyMapping km) {
        // When no setup is committed, every mapping is adopted.
        return modSetup == null || modSetup.keeps(ModControls.groupOf(km));
    }

    // --- Last-seen vanilla keys ---

    /** The last key recorded for this mapping, or {@code null} if never recorded. */
    public String getSeenVanillaKey(String mappingName) {
        return seenVanillaKeys.get(mappingName);
    }

    /** Record the key for this mapping; a {@code null} key clears it. */
    public void setSeenVanillaKey(String mappingName, String key) {
        // A null mapping name is ignored, so the map never holds a null key.
        if (mappingName == null) return;
        if (key == null) seenVanillaKeys.remove(mappingName);
        else seenVanillaKeys.put(mappingName, key);
    }

    public Map<String, String> getSeenVanillaKeys() {
        return Collections.unmodifiableMap(seenVanillaKeys);
    }

    /** Remove all bindings for a descriptor. */
    public void removeAll(InputDescriptor descriptor) {
        bindings.remove(descriptor);
        // Pins on this descriptor go too.
        pins.removeIf(p -> p.descriptor().equals(descriptor));
        allBindingsCache = null;
    }

    /** Remove a specific action's binding from a descriptor. Removes the descriptor entry if now empty. */
    public void remove(InputDescriptor descriptor, String actionId) {
        // Park the pin so the next set/add can re-seat it (see movingPin).
        int pinIndex = pins.indexOf(new Pin(descriptor, actionId));
        // The pin is parked even when no binding exists at the descriptor. A later remove
        // overwrites any pin parked earlier.
        if (pinIndex >= 0) {
            movingPin = pins.remove(pinIndex);
            movingPinIndex = pinIndex;
        }
        List<KeyBinding> list = bindings.get(descriptor);
        if (list == null) return;
        // Every binding for this action on the descriptor is dropped, not only the first.
        list.removeIf(b -> b.getAction().getId().equals(actionId));
        if (list.isEmpty()) bindings.remove(descriptor);
        // The cache is cleared only when the descriptor had a bucket; the early return above skips
        // it.
        allBindingsCache = null;
    }

    /** Remove everything. */
    public void clear() {
        bindings.clear();
        keyModes.clear();
        knownMappings.clear();
        seenVanillaKeys.clear();
        pins.clear();
        // movingPinIndex is not reset because it is only read while a pin is parked.
        movingPin = null;
        allBindingsCache = null;
    }

    // --- Queries ---

    /** Number of descriptors that have bindings. */
    public int size() {
        // Counts descriptors, not bindings: two actions on one descriptor count once.
        return bindings.size();
    }

    /**
     * Get all bindings for an exact descriptor (no fallback).
     */
    public List<KeyBinding> getBindings(InputDescriptor descriptor) {
        List<KeyBinding> list = bindings.get(descriptor);
        // Read-only view over the live bucket, so it reflects later changes to that descriptor.
        return list != null ? Collections.unmodifiableList(list) : Collections.emptyList();
    }

    /** @return the first exact binding, or empty if none registered for this descriptor. */
    public Optional<KeyBinding> getExactBinding(InputDescriptor descriptor) {
        List<KeyBinding> list = bindings.get(descriptor);
        if (list != null && !list.isEmpty()) return Optional.of(list.get(0));
        return Optional.empty();
    }

    /** Alias for getExactBinding. */
    public Optional<KeyBinding> getBestBinding(InputDescriptor descriptor) {
        return getExactBinding(descriptor);
    }

    /** Whether this exact descriptor has any registered bindings. */
    public boolean hasBinding(InputDescriptor descriptor) {
        return bindings.containsKey(descriptor);
    }


    /** Get all distinct registered bindings, cached. Deduped by descriptor + action. */
    public List<KeyBinding> getAllBindings() {
        List<KeyBinding> cached = this.allBindingsCache;
        // The cached list is unmodifiable, so handing it out directly cannot corrupt it.
        if (cached != null) return cached;

        List<KeyBinding> result = new ArrayList<>();
        Set<String> seenKeys = new HashSet<>();
        for (List<KeyBinding> list : bindings.values()) {
            for (KeyBinding b : list) {
                // The dedup key joins the descriptor's string form with the action id. Two
                // bindings for the same action on one descriptor appear once, and the first in
                // bucket order is kept.
                String key = b.getDescriptor().toString() + "::" + (b.getAction() != null ? b.getAction().getId() : "");
                if (seenKeys.add(key)) result.add(b);
            }
        }
        cached = Collections.unmodifiableList(result);
        // The result follows map insertion order, so a setBinding that re-creates a bucket moves
        // its bindings to the end.
        this.allBindingsCache = cached;
        return cached;
    }
}
