package dev.keyflow.action.built_in;

import dev.keyflow.api.action.ActionContext;
import dev.keyflow.api.action.IAction;
import dev.keyflow.hud.HudOverlay;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps two child actions (on/off) as a toggle.
 *
 * <p>Every call to {@link #execute} swaps the state and fires only the
 * corresponding child, then reports the new state to the HUD.</p>
 *
 * <p>{@link #getDisplayName()} returns {@code "Toggle: <Name>"}; the bare name
 * is available through {@link #getToggleName()}.</p>
 */
public final class ToggleAction implements IAction {

    private final String  id;
    private final IAction onAction;
    private final IAction offAction;
    private final String  displayName;

    /** Toggle state, flipped with a CAS loop. */
    private final AtomicBoolean state = new AtomicBoolean(false);

    public ToggleAction(String id, String displayName, IAction onAction, IAction offAction) {
        this.id          = Objects.requireNonNull(id,          "id");
        this.displayName = Objects.requireNonNull(displayName, "displayName");
        this.onAction    = Objects.requireNonNull(onAction,    "onAction");
        this.offAction   = Objects.requireNonNull(offAction,   "offAction");
    }

    // ── IAction ────────────────────────────────────────────────────────────────

    @Override
    public void execute(ActionContext ctx) {
        // Lock-free toggle: CAS loop flips the state atomically
        boolean current, next;
        do {
            current = state.get();
            next    = !current;
        } while (!state.compareAndSet(current, next));

        final boolean nowOn = next;
        IAction toFire = nowOn ? onAction : offAction;
        toFire.execute(ctx);

        HudOverlay.getInstance().notifyToggleState(displayName, nowOn);
    }

    @Override
    public String getId() { return id; }

    /**
     * Returns {@code "Toggle: <Name>"}.
     */
    @Override
    public String getDisplayName() { return "Toggle: " + displayName; }

    // ── Extra accessors ────────────────────────────────────────────────────────

    /** Whether the toggle is currently in the ON state. */
    public boolean isOn() { return state.get(); }

    /** Forces the state back to OFF without firing any action. */
    public void reset() { state.set(false); }

    /**
     * Returns the action that fires when this toggle turns ON.
     *
     * @return non-null on-action
     */
    public IAction getOnAction() { return onAction; }

    /**
     * Returns the action that fires when this toggle turns OFF.
     *
     * @return non-null off-action
     */
    public IAction getOffAction() { return offAction; }

    /** Bare toggle name without the "Toggle: " prefix. */
    public String getToggleName() { return displayName; }
}
