/*
 * An immutable record that pairs a descriptor with its phase and the registry the sequence opened
 * under. Listeners therefore see the registry the gesture was detected against, even if the active
 * registry has changed since. Equality and hashing come from the three record components.
 */
package dev.keyflow.input;

import dev.keyflow.binding.BindingRegistry;

/**
 * One resolved gesture emitted by the {@link InputEngine}.
 *
 * <p>A gesture is a logical event of a specific {@link Phase} for a single
 * {@link InputDescriptor}:</p>
 * <ul>
 *   <li>{@link Phase#TAP} – a tap-count gesture (single / double / triple /
 *       quad tap), a RELEASE after a long enough press, or a scroll step.</li>
 *   <li>{@link Phase#HOLD_REACHED} – the held key crossed a hold tier.</li>
 *   <li>{@link Phase#HOLD_RELEASED} – the key was released after reaching a
 *       hold tier.</li>
 * </ul>
 *
 * @param descriptor the (key, modifiers, interactionType) the gesture fired for
 * @param phase      which phase of the gesture this is
 * @param registry   the binding registry this gesture resolved against
 */
public record Gesture(InputDescriptor descriptor, Phase phase,
                      BindingRegistry registry) {

    public enum Phase {
        TAP, HOLD_REACHED, HOLD_RELEASED
    }
}
