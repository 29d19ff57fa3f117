/*
 * J14: a toggle binding's toast says which state it switched to; the action toast that follows
 * every gesture must not replace it.
 */
package dev.keyflow.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.keyflow.action.built_in.NullAction;
import dev.keyflow.action.built_in.ToggleAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.hud.HudOverlay;
import dev.keyflow.input.Gesture;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;

import org.junit.jupiter.api.Test;

class ToggleToastTest {

    @Test
    void aToggleGestureShowsItsNewState() {
        BindingRegistry registry = new BindingRegistry();
        // Binding and firing use this same descriptor, so the registry finds the toggle for each
        // tap.
        InputDescriptor g = new InputDescriptor(71, 0, InteractionType.SINGLE_TAP);
        // Both inner actions are NullAction.INSTANCE, so the result rests only on the toggle's
        // state and its name "Fly".
        registry.addBinding(new KeyBinding(g, new ToggleAction("test:fly", "Fly", NullAction.INSTANCE, NullAction.INSTANCE)));
        ActionExecutor executor = new ActionExecutor();

        // The HUD overlay is a shared singleton, so its action name is read straight after the
        // tap; the first tap expects ON.
        executor.onGesture(new Gesture(g, Gesture.Phase.TAP, registry));
        assertEquals("Fly [ON]", HudOverlay.getInstance().getActionName());
        // Same executor and registry, so this tap flips the same toggle back to OFF.
        executor.onGesture(new Gesture(g, Gesture.Phase.TAP, registry));
        assertEquals("Fly [OFF]", HudOverlay.getInstance().getActionName());
    }
}
