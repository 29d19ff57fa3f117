/*
 * Picks which registered bindings fire for an input descriptor. Each instance call fetches the
 * registry from the supplier, so a swapped registry is seen without rebuilding the matcher. All
 * paths funnel into the static three-argument matchAll. For a single key, matchAll first rewrites
 * the modifiers through KeyOwnership, then reads the registry's exact bucket for that descriptor
 * and drops unbound and ineligible bindings. highestPriority narrows what is left, and match and
 * hasMatch take the first entry of that tied list.
 */
package dev.keyflow.binding;

import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.KeyOwnership;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Matches incoming input descriptors to the eligible KeyBindings tied at the highest priority.
 */
public final class BindingMatcher {

    private final Supplier<BindingRegistry> registrySupplier;

    public BindingMatcher(Supplier<BindingRegistry> registrySupplier) {
        this.registrySupplier = registrySupplier;
    }

    /** Convenience constructor for a fixed registry. */
    public BindingMatcher(BindingRegistry fixed) {
        this.registrySupplier = () -> fixed;
    }

    /**
     * Find the best-matching eligible binding for the given descriptor.
     *
     * @return the winning binding, or empty if nothing is eligible.
     */
    public Optional<KeyBinding> match(InputDescriptor descriptor) {
        List<KeyBinding> all = matchAll(descriptor);
        // When several bindings tie at the top priority, the first in registry list order wins,
        // because highestPriority keeps the input order.
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(0));
    }

    /**
     * Collect <em>all</em> bound bindings matching the descriptor, then return only those tied at
     * the highest priority.
     */
    public List<KeyBinding> matchAll(InputDescriptor descriptor) {
        return matchAll(registrySupplier.get(), descriptor);
    }

    /** Static form (for callers that have a registry directly). See {@link #matchAll(InputDescriptor)}. */
    public static List<KeyBinding> matchAll(BindingRegistry reg, InputDescriptor descriptor) {
        return matchAll(reg, descriptor, b -> true);
    }

    /**
     * Like {@link #matchAll(BindingRegistry, InputDescriptor)} but only bindings passing the
     * {@code eligible} predicate compete for the highest priority, so an ineligible high-priority
     * binding doesn't shadow an eligible lower-priority one.
     */
    public static List<KeyBinding> matchAll(BindingRegistry reg, InputDescriptor descriptor,
                                            Predicate<KeyBinding> eligible) {
        List<KeyBinding> out = new ArrayList<>();
        // A null registry or descriptor yields an empty, mutable list rather than an exception.
        if (reg == null || descriptor == null) return out;
        // Combos keep their modifiers; a single key is looked up under its effective modifiers.
        int em = descriptor.isCombo() ? descriptor.getModifiers()
                : KeyOwnership.effectiveModifiers(reg, descriptor.getKeyCode(), descriptor.getModifiers());
        // The original descriptor is reused when the modifiers are unchanged. Otherwise a new
        // descriptor keeps the key code and interaction type, so the exact-bucket lookup below
        // still finds bindings stored under the rewritten modifiers.
        InputDescriptor effective = em == descriptor.getModifiers()
                ? descriptor
                : new InputDescriptor(descriptor.getKeyCode(), em, descriptor.getInteractionType());

        // Bindings at the key's effective modifier interpretation — see BindingRegistry.getBindings.
        for (KeyBinding b : reg.getBindings(effective)) {
            if (b.isUnbound()) continue;
            if (!eligible.test(b)) continue;          // ineligible bindings don't shadow eligible ones
            out.add(b);
        }
        return highestPriority(out);
    }

    /** Keep only the bindings tied at the maximum priority. */
    public static List<KeyBinding> highestPriority(List<KeyBinding> bindings) {
        // Zero or one binding comes back as the same list object, not a copy, so callers must not
        // assume a fresh list.
        if (bindings.size() <= 1) return bindings;
        int top = Integer.MIN_VALUE;
        for (KeyBinding b : bindings) top = Math.max(top, b.getPriority());
        List<KeyBinding> out = new ArrayList<>();
        // Example: priorities 2, 5, 5 give top = 5, and both fives are kept in their original
        // order.
        for (KeyBinding b : bindings) if (b.getPriority() == top) out.add(b);
        return out;
    }

    /** Whether any binding would fire for this descriptor. */
    public boolean hasMatch(InputDescriptor descriptor) {
        return match(descriptor).isPresent();
    }
}
