/*
 * Turns each nonzero wheel delta into one discrete scroll event. The sign picks up or down and the
 * magnitude is ignored. The consumer receives the synthetic key code plus a descriptor carrying
 * the caller's modifiers.
 */
package dev.keyflow.input;

import java.util.function.BiConsumer;

/**
 * Converts raw mouse-scroll events into discrete KeyFlow input events.
 *
 * <p>Translates scroll delta into symbolic key codes (-10 for scroll up,
 * -11 for scroll down) and delivers them to the configured consumer.</p>
 */
public final class ScrollDetector {

    /** Consumer for translated scroll inputs. */
    private final BiConsumer<Integer, InputDescriptor> onScroll;

    public ScrollDetector(BiConsumer<Integer, InputDescriptor> onScroll) {
        this.onScroll = onScroll;
    }

    /**
     * Called when the mouse wheel scrolls.
     *
     * @param delta       scroll delta.
     *                    {@literal > 0} = scroll up/away, {@literal < 0} = scroll down/toward.
     * @param modifiers   modifier bitmask (from {@link ModifierTracker#currentModifiers()}).
     */
    public void onScroll(double delta, int modifiers) {
        // A zero delta emits nothing, and a delta of 3.0 still emits a single SCROLL_UP, not
        // three.
        if (delta == 0.0) return;

        if (delta > 0.0) {
            onScroll.accept(InputDescriptor.KEY_SCROLL_UP,
                    new InputDescriptor(InputDescriptor.KEY_SCROLL_UP, modifiers, InteractionType.SCROLL_UP));
        } else {
            onScroll.accept(InputDescriptor.KEY_SCROLL_DOWN,
                    new InputDescriptor(InputDescriptor.KEY_SCROLL_DOWN, modifiers, InteractionType.SCROLL_DOWN));
        }
    }
}
