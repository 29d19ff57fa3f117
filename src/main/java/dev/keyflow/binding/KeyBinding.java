package dev.keyflow.binding;

import dev.keyflow.action.built_in.NullAction;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.api.action.IAction;
import dev.keyflow.input.InputDescriptor;

import java.util.Objects;

/**
 * Associates a {@link InputDescriptor} with an {@link IAction} to execute when
 * that input is triggered.
 *
 * <p>Every binding also carries a user-facing {@link #label}, the {@link #priority}
 * that decides which action wins when several match one key, and an optional
 * {@link HoldTrigger} for {@code HOLD} bindings. The 2-arg constructor uses the
 * action's display name, priority 0 and the default hold trigger.</p>
 */
public final class KeyBinding {

    /**
     * When a {@code HOLD} binding's action fires, relative to key release.
     * Only relevant for {@link dev.keyflow.input.InteractionType#HOLD HOLD} bindings.
     */
    public enum HoldTrigger {
        /** Fire once on release after the threshold. */
        ON_RELEASE,
        /** Fire when the hold time reaches the threshold — no wait for release. */
        ON_REACH
    }

    private final InputDescriptor descriptor;
    private final IAction         action;
    /** User-facing name for this binding; defaults to the action's display name. */
    private final String          label;
    /**
     * Priority when several eligible bindings match one key: higher wins, {@code 0} = Normal.
     */
    private final int         priority;
    /**
     * Explicit HOLD trigger, or {@code null} to apply the per-action default:
     * continuous gameplay actions fire {@code ON_REACH}, others {@code ON_RELEASE}.
     */
    private final HoldTrigger holdTrigger;

    public KeyBinding(InputDescriptor descriptor, IAction action, String label, int priority, HoldTrigger holdTrigger) {
        this.descriptor  = Objects.requireNonNull(descriptor, "descriptor");
        this.action      = Objects.requireNonNull(action,     "action");
        this.label       = label != null ? label : action.getDisplayName();
        this.priority    = priority;
        this.holdTrigger = holdTrigger;
    }

    /** Uses the per-action default hold trigger. */
    public KeyBinding(InputDescriptor descriptor, IAction action, String label, int priority) {
        this(descriptor, action, label, priority, null);
    }

    /** Label defaults to the action's display name, priority 0, per-action default hold trigger. */
    public KeyBinding(InputDescriptor descriptor, IAction action) {
        this(descriptor, action, action.getDisplayName(), 0, null);
    }

    /** Returns a copy with the given (possibly null) hold trigger. */
    public KeyBinding withHoldTrigger(HoldTrigger trigger) {
        return new KeyBinding(descriptor, action, label, priority, trigger);
    }

    /** Returns a copy with the given priority (label + hold trigger kept). */
    public KeyBinding withPriority(int newPriority) {
        return new KeyBinding(descriptor, action, label, newPriority, holdTrigger);
    }

    public InputDescriptor getDescriptor() { return descriptor; }
    public IAction         getAction()     { return action; }
    /** The binding's label. */
    public String          getLabel()      { return label; }
    /** Priority level: higher wins, {@code 0} = Normal. */
    public int             getPriority()   { return priority; }
    /** The explicitly-set hold trigger, or {@code null} to use the default for the action. */
    public HoldTrigger getExplicitHoldTrigger() { return holdTrigger; }

    /**
     * The effective hold trigger, resolved with the per-action default:
     * continuous gameplay actions fire {@code ON_REACH}, others {@code ON_RELEASE}.
     */
    public HoldTrigger getHoldTrigger() {
        if (holdTrigger != null) return holdTrigger;
        if (action instanceof VanillaKeyAction vka
                && VanillaKeyAction.isContinuousGameplayAction(vka.getTargetKeyMappingName())) {
            return HoldTrigger.ON_REACH;
        }
        return HoldTrigger.ON_RELEASE;
    }

    /** Returns {@code true} if this binding resolves to the "NONE/Unbound" action. */
    public boolean isUnbound() {
        return action == NullAction.INSTANCE || action.getId().equals("keyflow:none");
    }

    @Override
    public String toString() {
        return "KeyBinding{" + descriptor + " → " + action.getId()
                + " (pri=" + priority + (holdTrigger != null ? ", " + holdTrigger : "") + ")}";
    }
}
