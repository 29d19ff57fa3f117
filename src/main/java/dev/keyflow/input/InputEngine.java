/*
 * Converts raw Forge key, mouse-button and scroll events into Gesture objects delivered to
 * registered listeners. handlePhysical filters out repeats, unknown keys, open screens, F3 and
 * unbound modifiers, then onPress tries pressCombo before pressOwn, which creates or continues a
 * per-key Sequence holding a tap count, a tap-window timer and one timer per Hold tier. Timer
 * callbacks (onTierReached, onWindowExpired and the holdBack lambda) share the sequences,
 * heldBack, activeCombos and waitingCombo state with the event handlers, and each checks that its
 * state is still current before acting. Each sequence keeps the registry snapshot from its first
 * press, so every gesture it emits carries that registry even if the active bindings change later.
 */
package dev.keyflow.input;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.timing.InputTimer;
import dev.keyflow.timing.TimingConfig;
import dev.keyflow.timing.TimingScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Turns raw key, mouse-button and scroll events into gestures:
 * {@code raw event → key state → modifiers → combo or own sequence → timing → gesture}.
 *
 * <p>Dispatch anchors on the <b>key</b>: all bindings on a key are decided by one
 * {@link KeyOwnership} decision and driven by one sequence. Holding the key runs
 * one timer per bound Hold tier; releasing it resolves either the highest Hold
 * tier reached or the counted taps.</p>
 */
public final class InputEngine {

    // --- Physical-key readers ------------------------------------------------

    /**
     * Reads whether a key is physically down.
     *
     * <p>Null = unreadable; callers then rely on the event stream alone.
     * Replaceable, so tests can run without GLFW.</p>
     */
    @FunctionalInterface
    public interface PhysicalKeys {
        /**
         * Returns true or false for a readable key and null otherwise; releaseKeysTheKeyboardHasUp
         * and syncModifiers take no action on null.
         */
        Boolean isDown(int keyCode);
    }

    /**
     * All bindings owned by one key, observed as one continuous input. The
     * modifier state is fixed at the first press. {@code down}/{@code pressId}
     * let timer callbacks of an earlier press recognise that they are stale.
     */
    private static final class Sequence {
        final int keyCode;
        /**
         * Modifier mask from currentModifiersExcluding at the first press; a later press with a
         * different mask ends this sequence in pressOwn.
         */
        final int heldMods;
        final KeyOwnership.Decision decision;

        /** The registry captured at the sequence's first press — the same one
         *  that built {@code decision} (see {@link InputEngine#pressOwn}). */
        final BindingRegistry registry;

        /**
         * Presses since the last resolve, capped at 4 in pressOwn so fromTapCount never sees more;
         * zeroed whenever a Hold tier is reached.
         */
        int taps;
        /**
         * Running tap-window timer, or null when none runs or it already fired.
         */
        InputTimer window;
        /**
         * Set when the window expired while the key was down and Hold tiers exist; the next
         * release then resolves taps at once instead of rearming the window.
         */
        boolean windowExpired;
        /**
         * Set when taps fired early because the window expired with the key down and no Hold
         * tiers; the release then only retires the sequence.
         */
        boolean tapsFired;
        boolean down;
        /**
         * Incremented on every press; each tier timer captures the value at scheduling and ignores
         * itself once a newer press has happened.
         */
        int pressId;
        /**
         * Highest tier dispatched as HOLD_REACHED during the current press, compared by enum
         * ordinal so a higher tier overwrites a lower one.
         */
        InteractionType reached;

        /** One timer per bound Hold tier; fires when the tier is reached. */
        final List<InputTimer> tierTimers = new ArrayList<>();

        Sequence(int keyCode, int heldMods, KeyOwnership.Decision decision,
                 BindingRegistry registry) {
            this.keyCode = keyCode;
            this.heldMods = heldMods;
            this.decision = decision;
            this.registry = registry;
        }
    }

    /**
     * Read-only snapshot of a key currently held with Hold bindings.
     * {@code registry} is the registry the hold's sequence was decided with.
     */
    public record HoldProgress(int keyCode, int effectiveMods, long heldMs,
                               List<InteractionType> tiers,
                               InteractionType wouldFire, BindingRegistry registry) { }

    /**
     * Runs every tap-window, hold-tier and combo timer and supplies the clock for held durations.
     */
    private final TimingScheduler scheduler;
    private final KeyStateTracker keyState;
    private final ModifierTracker modifiers;
    private final ScrollDetector scrollDetector;
    private final Supplier<BindingRegistry> registrySupplier;
    /**
     * Copy-on-write lists, so a listener can be added while dispatch is iterating.
     */
    private final List<Consumer<Gesture>> gestureListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<InputDescriptor>> descriptorListeners = new CopyOnWriteArrayList<>();

    /**
     * Live sequences by key code. Entries disappear on resolve; a timer whose
     * sequence is no longer registered returns without touching state.
     */
    private final Map<Integer, Sequence> sequences = new HashMap<>();

    /** Physical key reader; GLFW by default, replaceable for tests. */
    private PhysicalKeys physical = InputEngine::glfwIsDown;

    /**
     * Polled by syncModifiers in this order; because that loop stops at the first unreadable key,
     * later entries are only synced when earlier ones are readable.
     */
    private static final int[] MODIFIER_KEYS = {
            GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT,
            GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL,
            GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT,
            GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER,
    };

    /**
     * Presses held back during the combo window, by key code. The value is the
     * window timer; on expiry the key starts its own sequence if still down.
     */
    private final Map<Integer, InputTimer> heldBack = new HashMap<>();

    /** Combos that fired and whose members have not all been released yet. */
    private final List<InputDescriptor> activeCombos = new ArrayList<>();

    /** A complete combo waiting because a longer combo could still complete. */
    private InputDescriptor waitingCombo;

    /** Registry snapshot captured when the waiting combo was found (see
     *  {@link #pressCombo}). */
    private BindingRegistry waitingRegistry;

    /**
     * Fires waitingCombo when the combo window ends; clearWaitingCombo resets it together with
     * waitingCombo and waitingRegistry.
     */
    private InputTimer waitingTimer;

    public InputEngine(TimingScheduler scheduler) {
        this(scheduler, KeyFlowMod::getActiveBindings);
    }

    public InputEngine(TimingScheduler scheduler, Supplier<BindingRegistry> registrySupplier) {
        this.scheduler = scheduler;
        // Held durations come from the scheduler's clock, so a test scheduler also controls hold
        // timing.
        this.keyState = new KeyStateTracker(scheduler.clock());
        // The lambda reads the physical field on every call, so setPhysicalKeysForTesting also
        // changes what this modifier tracker sees.
        this.modifiers = new ModifierTracker(keyState, k -> physical.isDown(k));
        // A null supplier falls back to the mod's active bindings, so registrySupplier is never
        // null afterwards.
        this.registrySupplier = registrySupplier != null ? registrySupplier : KeyFlowMod::getActiveBindings;
        // Scrolls bypass sequences: each detected scroll is dispatched as a TAP carrying the
        // registry current at that moment.
        this.scrollDetector = new ScrollDetector((keyCode, descriptor) -> dispatch(
                new Gesture(descriptor, Gesture.Phase.TAP, this.registrySupplier.get())));
    }

    /** Test seam; null restores the GLFW reader. */
    public void setPhysicalKeysForTesting(PhysicalKeys keys) {
        this.physical = keys != null ? keys : InputEngine::glfwIsDown;
    }

    /**
     * Reads GLFW directly for keyboard keys and mouse buttons (-100 - button).
     *
     * <p>Null when the state cannot be read: no client or window, the window
     * check fails, the key code has no physical key, or GLFW is unavailable.</p>
     */
    private static Boolean glfwIsDown(int keyCode) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.m_91268_() == null || !mc.m_18695_()) return null;
            long window = mc.m_91268_().m_85439_();

            // Keyboard codes from space up to GLFW's last key go to glfwGetKey; negative codes,
            // GLFW_KEY_UNKNOWN included, fall outside this range.
            if (keyCode >= GLFW.GLFW_KEY_SPACE && keyCode <= GLFW.GLFW_KEY_LAST) {
                return GLFW.glfwGetKey(window, keyCode) == GLFW.GLFW_PRESS;
            }
            // Mouse codes -100 to -107 map back to buttons 0 to 7; for example -102 reads button
            // 2.
            if (keyCode <= -100 && keyCode >= -107) {
                return GLFW.glfwGetMouseButton(window, -100 - keyCode)
                        == GLFW.GLFW_PRESS;
            }
            // any other code has no physical key to read
            return null;
        } catch (RuntimeException | LinkageError e) {
            // no client or GLFW available
            return null;
        }

    }

    /**
     * Releases keys the tracker still holds as down but that are physically up,
     * for when their release event never arrived.
     */
    public void releaseKeysTheKeyboardHasUp() {
        for (int keyCode : keyState.downKeys()) {
            Boolean down = physical.isDown(keyCode);
            // Only a definite up reading produces a synthetic release, which takes the full
            // handlePhysical path, including the screen check and gesture resolution.
            if (down != null && !down) {
                handlePhysical(keyCode, GLFW.GLFW_RELEASE);
            }
        }
    }

    /**
     * Brings the tracked modifier keys in line with their physical state before
     * a press is handled. Stops at the first modifier that cannot be read.
     */
    private void syncModifiers(int eventKey) {
        for (int k : MODIFIER_KEYS) {
            // The key being pressed is skipped; its press is handled by the caller.
            if (k == eventKey) continue;
            Boolean down = physical.isDown(k);
            if (down == null) return;
            // A modifier found down is only marked pressed and never dispatched; one found up goes
            // through onRelease so its combos and sequence resolve.
            if (down && !keyState.isDown(k)) keyState.onPress(k);
            else if (!down && keyState.isDown(k)) onRelease(k);
        }
    }

    public void addGestureListener(Consumer<Gesture> listener) {
        gestureListeners.add(listener);
    }

    public void addListener(Consumer<InputDescriptor> listener) {
        descriptorListeners.add(listener);
    }

    public KeyStateTracker getKeyState() {
        return keyState;
    }

    public ModifierTracker getModifiers() {
        return modifiers;
    }

    /**
     * Clears all detector state: sequences and their timers, held-back presses,
     * combos and key state, and releases vanilla keys held by the engine.
     * Pending taps are discarded without firing.
     */
    public void resetDetectors() {
        // Timers are cancelled before the map is cleared; any callback that still runs finds no
        // matching sequence and returns.
        for (Sequence s : new ArrayList<>(sequences.values())) {
            cancelTimers(s);
        }
        sequences.clear();
        for (InputTimer t : heldBack.values()) scheduler.cancel(t);
        heldBack.clear();
        activeCombos.clear();
        // Also cancels the waiting combo's timer, so that combo cannot fire after the reset.
        clearWaitingCombo();
        keyState.clear();
        VanillaKeyAction.releaseAll();
    }

    /**
     * The first key found down whose sequence has Hold bindings.
     *
     * @return null while no such key is held
     */
    public HoldProgress currentHold() {
        // HashMap iteration order decides which key is reported when several holds are active.
        for (Sequence s : sequences.values()) {
            if (!s.down || !s.decision.hasHolds()) continue;
            // Clamped at zero so a negative duration from the tracker shows as no time held.
            long heldMs = Math.max(0, keyState.heldDurationMs(s.keyCode));
            return new HoldProgress(s.keyCode, s.decision.effectiveMods(), heldMs, s.decision.holdTiers(),
                    highestBoundTier(s.decision, heldMs), s.registry);
        }
        return null;
    }

    /** Handles a physical press: combo first, otherwise the key's own sequence. */
    public void onPress(int keyCode) {
        if (keyState.isDown(keyCode)) {
            // A repeated DOWN without UP: release the old press first so a lost
            // UP cannot leave the key stuck.
            onRelease(keyCode);
        }
        // The key must be marked down before pressCombo, because allDown checks it together with
        // the other members.
        keyState.onPress(keyCode);
        if (pressCombo(keyCode)) {
            return;
        }
        pressOwn(keyCode);
    }

    private void pressOwn(int keyCode) {
        // One registry snapshot fixes the ownership context for the whole sequence.
        BindingRegistry reg = registrySupplier.get();

        // Same key, same modifiers and same registry continue the sequence; any
        // change ends the old one and resolves its taps.
        int mods = modifiers.currentModifiersExcluding(keyCode);
        Sequence seq = sequences.get(keyCode);
        // Registries are compared by reference, so any new snapshot object ends the sequence even
        // if its bindings are equal.
        if (seq != null && (seq.heldMods != mods || seq.registry != reg)) {
            // resolveTaps removes the old sequence and fires its pending taps before a new one
            // takes its place in the map.
            resolveTaps(seq);
            seq = null;
        }
        if (seq == null) {
            // KeyOwnership.decide runs only for a new sequence; continuing presses reuse the
            // decision made at the first press.
            seq = new Sequence(keyCode, mods, KeyOwnership.decide(reg, keyCode, mods), reg);
            sequences.put(keyCode, seq);
        }
        final Sequence s = seq;
        KeyOwnership.Decision d = s.decision;
        s.down = true;
        s.pressId++;
        s.reached = null;
        // A new press stops the running tap window; it is rearmed below or on release.
        scheduler.cancel(s.window);
        s.window = null;
        s.windowExpired = false;

        // Taps count up to four. A non-exclusive key fires its single tap at once.
        s.taps = Math.min(s.taps + 1, 4);
        if (!d.exclusive()) {
            // fireTaps skips a count of one on non-exclusive keys, so this single tap is not sent
            // twice.
            dispatch(s, d.descriptor(InteractionType.SINGLE_TAP), Gesture.Phase.TAP);
        }

        // Hold tiers: one timer per bound tier.
        int pressId = s.pressId;
        // Example: with HOLD_SHORT and HOLD_LONG bound, two timers start, and the later one
        // overrides the earlier as the higher tier.
        for (InteractionType tier : d.holdTiers()) {
            s.tierTimers.add(scheduler.schedule(TimingConfig.holdThresholdMs(tier),
                    () -> onTierReached(s, pressId, tier)));
        }

        // The tap window only matters when further taps are possible.
        if (d.hasMultiTap()) {
            s.window = scheduler.schedule(TimingConfig.getTapWindowMs(), () -> onWindowExpired(s));
        }
    }

    public void onRelease(int keyCode) {
        // The tracker is updated first so the combo and hold logic below sees the key as up; a
        // negative heldMs skips hold resolution.
        long heldMs = keyState.onRelease(keyCode);
        VanillaKeyAction.onPhysicalKeyRelease(keyCode);
        // Runs before the held-back check: a waiting combo that involves this key fires here and
        // cancels its members' held-back presses, leaving back null below.
        releaseCombos(keyCode);

        // A press still held back for the combo window starts its own sequence
        // now, so the release below resolves it.
        InputTimer back = heldBack.remove(keyCode);
        if (back != null) {
            scheduler.cancel(back);
            pressOwn(keyCode);
        }

        Sequence s = sequences.get(keyCode);
        // A key that only served a combo, or whose sequence already resolved, has no down sequence
        // and stops here.
        if (s == null || !s.down) return;
        s.down = false;
        for (InputTimer t : s.tierTimers) scheduler.cancel(t);
        s.tierTimers.clear();
        KeyOwnership.Decision d = s.decision;

        // The highest tier the hold reached, by its own timer or at this release.
        InteractionType highest = heldMs >= 0 ? highestBoundTier(d, heldMs) : null;
        if (highest != null) {
            // Example: HOLD_SHORT fired from its timer and the release finds HOLD_MEDIUM's
            // threshold met, so HOLD_MEDIUM gets HOLD_REACHED here, then HOLD_RELEASED; if only
            // HOLD_SHORT was met, just HOLD_RELEASED follows.
            if (s.reached == null || s.reached.ordinal() < highest.ordinal()) {
                s.reached = highest;
                s.taps = 0; // a hold discards pending taps
                dispatch(s, d.descriptor(highest), Gesture.Phase.HOLD_REACHED);
            }
            dispatch(s, d.descriptor(highest), Gesture.Phase.HOLD_RELEASED);
        }
        // RELEASE depends only on the held time, whether or not Hold tiers are bound.
        if (heldMs >= TimingConfig.getHoldShortMs()) {
            dispatch(s, d.descriptor(InteractionType.RELEASE), Gesture.Phase.TAP);
        }
        // A hold ends the sequence; any taps counted earlier were zeroed when the tier was
        // reached.
        if (s.reached != null) {
            cancelTimers(s);
            sequences.remove(keyCode, s);
            return;
        }
        if (s.tapsFired) {
            // The taps already fired when the window expired with the key down.
            sequences.remove(keyCode, s);
            return;
        }
        if (!d.hasMultiTap()) {
            // No further tap can follow, so the sequence ends here.
            sequences.remove(keyCode, s);
            // An exclusive key sends its single tap only here, at release, which is how a Hold
            // tier reached during the press suppresses it.
            if (d.exclusive()) dispatch(s, d.descriptor(InteractionType.SINGLE_TAP), Gesture.Phase.TAP);
            return;
        }
        // Example: with maxTapCount 2, the second release resolves DOUBLE_TAP at once; after the
        // window expired during a press, no further tap is awaited.
        if (s.taps >= d.maxTapCount() || s.windowExpired) {
            resolveTaps(s);
        } else {
            // The tap window measures the pause before the next tap, counted
            // from this release.
            scheduler.cancel(s.window);
            s.window = scheduler.schedule(TimingConfig.getTapWindowMs(), () -> onWindowExpired(s));
        }
    }

    /**
     * Checks the press against combos containing the key. A complete combo
     * fires at once, or waits for the combo window while a longer combo that
     * contains it could still complete. An incomplete one holds the press back.
     *
     * @return false = the key runs its own sequence
     */
    private boolean pressCombo(int keyCode) {
        // Single registry snapshot per event — see {@link #pressOwn}.
        BindingRegistry reg = registrySupplier.get();
        // Modifiers exclude this key, the same way pressOwn reads them.
        int mods = modifiers.currentModifiersExcluding(keyCode);
        List<InputDescriptor> combos = KeyOwnership.combosWith(reg, keyCode, mods);
        if (combos.isEmpty()) return false;

        InputDescriptor complete = null;
        for (InputDescriptor c : combos) {
            // Among combos with all members down, the one with most members wins; on equal size
            // the first in the list is kept.
            if (allDown(c) && (complete == null || c.getMembers().length > complete.getMembers().length)) {
                complete = c;
            }
        }

        long window = TimingConfig.getComboWindowMs();
        if (complete != null) {
            // Example: with combos A+B and A+B+C bound, pressing B while A is down completes A+B,
            // but A+B+C could still follow; pressing C in time fires the larger combo, and
            // releasing A or B fires A+B early.
            if (window > 0 && longerPossible(combos, complete)) {
                // The completing key is held back with the same window; its fallback returns while
                // the waiting combo involves it, so the key does not also start its own sequence.
                holdBack(keyCode, window);
                // The newly completed combo replaces any combo already waiting.
                clearWaitingCombo();
                waitingCombo = complete;
                waitingRegistry = reg;
                waitingTimer = scheduler.schedule(window, this::fireWaitingCombo);
            } else {
                // With the window at zero or below, or no larger candidate, the largest complete
                // combo fires at once.
                fireCombo(complete, reg);
            }
            return true;
        }
        // With no combo window an incomplete combo cannot wait, so the key acts alone.
        if (window <= 0) return false;
        // Example: with A+B bound, pressing A holds A back; B within the window fires A+B,
        // otherwise A starts its own sequence when the window ends, if A is still down.
        holdBack(keyCode, window);
        return true;
    }

    private boolean allDown(InputDescriptor combo) {
        for (int m : combo.getMembers()) if (!keyState.isDown(m)) return false;
        return true;
    }

    /** Whether a larger, not yet complete combo contains every member of {@code complete}. */
    private boolean longerPossible(List<InputDescriptor> combos, InputDescriptor complete) {
        for (InputDescriptor c : combos) {
            // Candidates must be strictly larger and still incomplete; containment is then checked
            // member by member.
            if (c.getMembers().length <= complete.getMembers().length || allDown(c)) continue;
            boolean contains = true;
            for (int m : complete.getMembers()) contains &= c.involves(m);
            if (contains) return true;
        }
        return false;
    }

    private void holdBack(int keyCode, long window) {
        heldBack.put(keyCode, scheduler.schedule(window, () -> {
            // A key that belongs to the waiting combo never falls back to its own press, because
            // that combo will fire or be replaced.
            if (waitingCombo != null && waitingCombo.involves(keyCode)) return;
            // A missing entry means a combo fired or the key was released already; a key that is
            // already up has nothing left to start.
            if (heldBack.remove(keyCode) == null || !keyState.isDown(keyCode)) return;
            pressOwn(keyCode);
        }));
    }

    private void fireCombo(InputDescriptor combo, BindingRegistry reg) {
        // A completing larger combo thereby replaces a shorter one that was waiting.
        clearWaitingCombo();
        // Held-back member presses are cancelled so they never start sequences of their own.
        for (int m : combo.getMembers()) {
            InputTimer t = heldBack.remove(m);
            if (t != null) scheduler.cancel(t);
        }
        // Kept until any member is released; see releaseCombos.
        activeCombos.add(combo);
        dispatch(new Gesture(combo, Gesture.Phase.TAP, reg));
    }

    private void fireWaitingCombo() {
        InputDescriptor c = waitingCombo;
        BindingRegistry reg = waitingRegistry;
        // Nulled before fireCombo, so clearWaitingCombo there does not cancel the timer that may
        // be running this very call.
        waitingTimer = null;
        if (c != null) fireCombo(c, reg);
    }

    private void clearWaitingCombo() {
        if (waitingTimer != null) scheduler.cancel(waitingTimer);
        waitingTimer = null;
        waitingCombo = null;
        waitingRegistry = null;
    }

    /**
     * Releasing a member fires a waiting combo that involves the key, and ends
     * every active combo that involves it.
     */
    private void releaseCombos(int keyCode) {
        // Releasing a member before the window ends fires the waiting combo early instead of
        // dropping it.
        if (waitingCombo != null && waitingCombo.involves(keyCode)) fireWaitingCombo();

        for (InputDescriptor c : new ArrayList<>(activeCombos)) {
            if (!c.involves(keyCode)) continue;
            activeCombos.remove(c);
            // Releasing any member also releases the vanilla key of the combo's own key code.
            if (c.getKeyCode() != keyCode) VanillaKeyAction.onPhysicalKeyRelease(c.getKeyCode());
        }
    }

    /** A Hold tier's timer. Only acts while the same sequence and the same press
     *  are still down, and only if no equal or higher tier was reached already. */
    private void onTierReached(Sequence s, int pressId, InteractionType tier) {
        if (sequences.get(s.keyCode) != s || !s.down || s.pressId != pressId) return;
        if (s.reached != null && s.reached.ordinal() >= tier.ordinal()) return;
        s.reached = tier;
        // The hold takes over: pending taps are dropped and the tap window stops.
        s.taps = 0;
        // Stopping the window keeps onWindowExpired from resolving taps during the hold; at
        // release, the set reached field ends the sequence.
        scheduler.cancel(s.window);
        s.window = null;

        dispatch(s, s.decision.descriptor(tier), Gesture.Phase.HOLD_REACHED);
    }

    /**
     * The tap window expired. With the key up the taps resolve. With the key
     * still down, taps fire at once if there are no Hold tiers; otherwise the
     * decision waits for a tier or the release.
     */
    private void onWindowExpired(Sequence s) {
        if (sequences.get(s.keyCode) != s) return; // already resolved
        s.window = null;
        if (s.down) {
            // Without Hold tiers nothing can change the outcome while the key stays down, so the
            // taps fire now and tapsFired keeps onRelease from resolving them again.
            if (s.decision.holdTiers().isEmpty()) {
                s.tapsFired = true;
                fireTaps(s);
                return;
            }
            // With tiers, the count waits until a tier zeroes it or the release resolves it.
            s.windowExpired = true;
            return;
        }
        resolveTaps(s);
    }

    /** Retires the sequence and fires its accumulated taps. */
    private void resolveTaps(Sequence s) {
        // Two-argument remove deletes the entry only if it is still this sequence, so a newer
        // sequence on the same key stays.
        sequences.remove(s.keyCode, s);
        cancelTimers(s);
        fireTaps(s);
    }

    /** Fires the counted taps as their interaction type and resets the count. */
    private void fireTaps(Sequence s) {
        int n = s.taps;
        s.taps = 0;
        // A count of zero, as after a hold, fires nothing.
        if (n <= 0) return;
        // n is at most 4 because pressOwn caps taps, so fromTapCount does not throw here.
        InteractionType type = InteractionType.fromTapCount(n);
        // A non-exclusive single tap was already dispatched on press.
        if (s.decision.exclusive() || n >= 2) {
            // Example: on a non-exclusive key, two quick taps dispatch SINGLE_TAP at each press
            // and DOUBLE_TAP here.
            dispatch(s, s.decision.descriptor(type), Gesture.Phase.TAP);
        }
    }

    /**
     * Cancels timers but leaves the map entry; callers remove the sequence themselves.
     */
    private void cancelTimers(Sequence s) {
        scheduler.cancel(s.window);
        s.window = null;
        for (InputTimer t : s.tierTimers) scheduler.cancel(t);
        s.tierTimers.clear();
    }

    /** Highest bound Hold tier whose threshold {@code heldMs} meets, or null. */
    public static InteractionType highestBoundTier(KeyOwnership.Decision d, long heldMs) {
        InteractionType best = null;
        for (InteractionType tier : d.holdTiers()) {
            // Tiers are ranked by enum ordinal, HOLD_SHORT lowest, not by their configured
            // thresholds.
            if (heldMs >= TimingConfig.holdThresholdMs(tier) && (best == null || tier.ordinal() > best.ordinal())) {
                best = tier;
            }
        }
        return best;
    }

    private void dispatch(Sequence s, InputDescriptor descriptor, Gesture.Phase phase) {
        // Sequence gestures carry the registry from the sequence's first press, not the current
        // one.
        dispatch(new Gesture(descriptor, phase, s.registry));
    }

    private void dispatch(Gesture gesture) {
        KeyFlowMod.LOGGER.debug("[OmniKey] Gesture {} {}", gesture.phase(), gesture.descriptor());
        // Descriptor listeners first, then gesture listeners. A failing listener
        // is logged and the others still run.
        for (Consumer<InputDescriptor> l : descriptorListeners) {
            try { l.accept(gesture.descriptor()); } catch (Exception e) {
                KeyFlowMod.LOGGER.error("[OmniKey] Gesture listener failed on {}", gesture.descriptor(), e);
            }
        }
        for (Consumer<Gesture> l : gestureListeners) {
            try { l.accept(gesture); } catch (Exception e) {
                KeyFlowMod.LOGGER.error("[OmniKey] Gesture listener failed on {}", gesture.descriptor(), e);
            }
        }
    }

    /** Whether a screen is open; false when no client is available. */
    private static boolean screenOpen() {
        // Any failure, including a missing client class, gives false so input handling goes on.
        try {
            Minecraft mc = Minecraft.m_91087_();
            return mc != null && mc.f_91080_ != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // --- Forge bus integration -----------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onKeyInput(InputEvent.Key event) {
        // Events the mod delivers itself are not physical input.
        if (ModKeyEvents.isDelivering()) return;
        // Paired with rawEnd in afterKeyInput, which runs at LOWEST priority after the other
        // handlers of this event.
        ModKeyEvents.rawBegin(event.getKey(), event.getAction());
        handlePhysical(event.getKey(), event.getAction());
    }

    /** Closes the raw key event opened in {@link #onKeyInput}. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void afterKeyInput(InputEvent.Key event) {
        // Same delivering check as onKeyInput, so an event the mod delivers itself is neither
        // begun nor ended.
        if (!ModKeyEvents.isDelivering()) ModKeyEvents.rawEnd(true);
    }

    /** Same as {@link #onKeyInput} for mouse buttons, as key code -100 - button. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouseButtonInput(InputEvent.MouseButton.Pre event) {
        if (ModKeyEvents.isDelivering()) return;
        // Button 0 becomes -100, button 1 becomes -101; glfwIsDown reverses this mapping.
        ModKeyEvents.rawBegin(-100 - event.getButton(), event.getAction());
        handlePhysical(-100 - event.getButton(), event.getAction());
    }

    /** Ends the raw mouse-button event after Pre, cancelled or not. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void afterMouseButtonPre(InputEvent.MouseButton.Pre event) {
        // Receiving cancelled events means the event opened in onMouseButtonInput is closed even
        // when another listener cancels Pre.
        if (!ModKeyEvents.isDelivering()) ModKeyEvents.rawEnd(false);
    }

    /** Resumes the raw mouse-button event for the Post dispatch. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouseButtonPost(InputEvent.MouseButton.Post event) {
        if (!ModKeyEvents.isDelivering()) ModKeyEvents.rawResume();
    }

    /** Closes the raw mouse-button event after Post. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void afterMouseButtonPost(InputEvent.MouseButton.Post event) {
        if (!ModKeyEvents.isDelivering()) ModKeyEvents.rawEnd(true);
    }

    /**
     * Entry point for a raw key or mouse-button event (GLFW actions: release,
     * press, repeat). Repeats and unknown keys are ignored.
     *
     * <p>With a screen open no gesture is produced: a press resets all detectors,
     * and the release of a tracked key only cleans up that key's state.</p>
     */
    public void handlePhysical(int keyCode, int action) {
        // Repeats must not reach onPress, which would take a second press of a down key as a
        // release plus a new press.
        if (action == GLFW.GLFW_REPEAT) return;
        if (keyCode == GLFW.GLFW_KEY_UNKNOWN) {
            return;
        }
        if (screenOpen()) {
            if (action == GLFW.GLFW_PRESS) {
                // A press while a screen is open drops every pending sequence, combo and held
                // vanilla key without firing anything.
                resetDetectors();
            } else if (action == GLFW.GLFW_RELEASE && keyState.isDown(keyCode)) {
                // Uses the tracker directly instead of onRelease, so no hold, release or tap
                // gesture is dispatched.
                keyState.onRelease(keyCode);
                VanillaKeyAction.onPhysicalKeyRelease(keyCode);
                // The waiting combo is cleared before releaseCombos, which would otherwise fire it
                // while the screen is open.
                if (waitingCombo != null && waitingCombo.involves(keyCode)) {
                    clearWaitingCombo();
                }
                releaseCombos(keyCode);
                InputTimer back = heldBack.remove(keyCode);
                if (back != null) scheduler.cancel(back);
                // The sequence is discarded outright; its taps are not fired.
                Sequence s = sequences.remove(keyCode);
                if (s != null) cancelTimers(s);
            }
            return;
        }

        if (action == GLFW.GLFW_PRESS) {
            // Only presses sync modifiers, so the mask that pressCombo and pressOwn read matches
            // the physical keyboard.
            syncModifiers(keyCode);
        }

        // F3 (and any key pressed while F3 is down) and pure modifiers are only
        // tracked, not dispatched, unless a binding sits on the key.
        boolean debugCombo = keyCode == GLFW.GLFW_KEY_F3
                || keyState.isDown(GLFW.GLFW_KEY_F3);
        // Only the press is filtered; the later release still reaches onRelease, which finds no
        // sequence and only updates tracker, vanilla-key and combo state.
        if (action == GLFW.GLFW_PRESS
                && (debugCombo || isPureModifierKey(keyCode)) && !hasAnyBindingOnKey(keyCode)) {
            keyState.onPress(keyCode);
            return;
        }

        if (action == GLFW.GLFW_PRESS) {
            onPress(keyCode);
        } else if (action == GLFW.GLFW_RELEASE) {
            onRelease(keyCode);
        }
    }

    /** Shift, Control, Alt and Super, left and right. */
    private static boolean isPureModifierKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_LEFT_CONTROL || keyCode == GLFW.GLFW_KEY_RIGHT_CONTROL
                || keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT
                || keyCode == GLFW.GLFW_KEY_LEFT_ALT || keyCode == GLFW.GLFW_KEY_RIGHT_ALT
                || keyCode == GLFW.GLFW_KEY_LEFT_SUPER || keyCode == GLFW.GLFW_KEY_RIGHT_SUPER;
    }

    /** Whether any bound binding of the current registry sits on {@code keyCode}. */
    private boolean hasAnyBindingOnKey(int keyCode) {
        // Scans every binding of the current registry on each filtered press; unbound bindings do
        // not count.
        BindingRegistry reg = registrySupplier.get();
        if (reg == null) return false;
        for (KeyBinding b : reg.getAllBindings()) {
            if (!b.isUnbound() && b.getDescriptor().getKeyCode() == keyCode) return true;
        }
        return false;
    }

    /** Scroll events are ignored while a screen is open. */
    @SubscribeEvent
    public void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (screenOpen()) return;
        onScroll(event.getScrollDelta());
    }

    /** With modifiers held, the scroll only counts when the wheel direction is
     *  bound with exactly those modifiers. */
    public void onScroll(double delta) {
        // All current modifiers count here, since no pressed key needs excluding.
        int mods = modifiers.currentModifiers();
        if (mods != 0) {
            int scrollKey = delta > 0 ? InputDescriptor.KEY_SCROLL_UP : InputDescriptor.KEY_SCROLL_DOWN;
            // Example: with Shift held and only plain wheel-up bound, the effective mask differs
            // from Shift, so the scroll is dropped instead of triggering the plain binding.
            if (KeyOwnership.effectiveModifiers(registrySupplier.get(), scrollKey, mods) != mods) return;
        }
        scrollDetector.onScroll(delta, mods);
    }

}
