/*
 * Keeps static state shared by the raw-event hooks, the press and release notifications and the
 * KeyMapping query answers. A raw event opens with rawBegin, can be left and re-entered through
 * rawEnd(false) and rawResume, and is forgotten by rawEnd(true) or onClientTickEnd. Meanwhile
 * pressed and released either adopt the raw event for a control on the same key and action, or
 * post an event through the Poster while delivering names the control; match and activeAndMatches
 * read exactly that state. DOWN pairs each release with an earlier press. A failed post either
 * counts toward a log cap or, for a LinkageError, stops all later posts.
 */
package dev.keyflow.input;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.binding.BindingRegistry;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.glfw.GLFW;

/**
 * Raw-event posting for vanilla controls that OmniKey fires itself.
 *
 * <p>OmniKey posts Forge's {@code Key} and {@code MouseButton} events for a
 * control it drives, marked with that control, so mods that read raw key events
 * see it. It also records the raw key event currently being dispatched, and the
 * mixins answer {@link KeyMapping} queries through {@link #match} and
 * {@link #activeAndMatches}.</p>
 */
public final class ModKeyEvents {

    /** Marks that no raw key event is recorded. */
    private static final int NO_KEY = Integer.MIN_VALUE;

    /**
     * Only static members; the class is never instantiated.
     */
    private ModKeyEvents() {}

    /** Posts one event for a control: key, or mouse button at its raw code. */
    public interface Poster {
        void post(KeyMapping km, int action);

        /** An event matching no key, only to wake listeners. */
        void announce();
    }

    /** Cap on logged mod failures, so a broken listener can't flood the log. */
    private static final int MAX_LOGGED_FAILURES = 3;

    /**
     * Replaced only through setPosterForTesting.
     */
    private static volatile Poster poster = new ForgePoster();

    /** The control currently posting. */
    private static volatile KeyMapping delivering;

    /** The raw key event being dispatched: its key and GLFW action. */
    private static volatile int rawKey = NO_KEY;
    private static volatile int rawAction;
    /**
     * Kept apart from rawKey: between rawEnd(false) and rawResume the record stays while
     * inDispatch is false.
     */
    private static volatile boolean inDispatch;

    /** Controls on the raw event's key that took over that event during the dispatch. */
    private static final Set<KeyMapping> ADOPTED = ConcurrentHashMap.newKeySet();

    /** Controls whose press was posted or adopted, for the release pairing. */
    private static final Set<KeyMapping> DOWN = ConcurrentHashMap.newKeySet();

    /** Names of controls that were asked about during a dispatch and denied. */
    private static final Set<String> ASKED = ConcurrentHashMap.newKeySet();

    private static int failures;
    private static volatile boolean broken;

    // ----------------------------------------------------------------- hooks

    /** A raw key event enters dispatch; adoptions from an earlier event are dropped. */
    public static void rawBegin(int keyCode, int action) {
        // Cleared before the new key is stored, so an adoption never carries over to a different
        // event.
        ADOPTED.clear();
        rawKey = keyCode;
        rawAction = action;
        inDispatch = true;
    }

    /** The dispatch resumes from a forwarded hook while the record is still open. */
    public static void rawResume() {
        // Does nothing once the record is forgotten, so a late hook cannot reopen a closed event.
        if (rawKey != NO_KEY) inDispatch = true;
    }

    /**
     * The pipeline released the event. {@code over} is false while the event
     * is still being forwarded, so the record is kept.
     */
    public static void rawEnd(boolean over) {
        // Both cases close the dispatch; only over=true drops the key and the adoptions.
        inDispatch = false;
        if (over) forgetRaw();
    }

    /** The client tick closes any dispatch still open. */
    public static void onClientTickEnd() {
        // Ensures a record never lasts past the end of the tick, even when no rawEnd(true)
        // arrives.
        inDispatch = false;
        forgetRaw();
    }

    private static void forgetRaw() {
        // rawAction is left as is; it is only read while inDispatch is true, and only rawBegin,
        // which stores a fresh action, can set that flag after the record is forgotten.
        rawKey = NO_KEY;
        ADOPTED.clear();
    }

    /** True while an event is being posted for a control. */
    public static boolean isDelivering() {
        return delivering != null;
    }

    // ----------------------------------------------------------------- posts

    /**
     * A control's key went down. A control matching the raw event being
     * dispatched adopts it. On its own key, a control that was not asked and
     * denied posts nothing; outside a dispatch an empty event is announced
     * instead.
     */
    public static void pressed(KeyMapping km, boolean onOwnKey) {
        if (km == null) return;
        // The raw event already carries this press, so nothing is posted, but DOWN still records
        // it so the matching release is paired.
        if (adopt(km, GLFW.GLFW_PRESS)) {
            DOWN.add(km);
            return;
        }
        // Only a control that was refused during a dispatch gets a posted press on its own key,
        // once per refusal; any other control relies on the raw event.
        if (onOwnKey && !ASKED.remove(km.m_90860_())) {
            if (!inDispatch && delivering == null) announce();
            return;
        }
        DOWN.add(km);
        post(km, GLFW.GLFW_PRESS);
    }

    /** A control's key came up. Paired with a press that was posted or adopted. */
    public static void released(KeyMapping km) {
        // A release with no recorded press is dropped, so at most one release follows each press.
        if (km == null || !DOWN.remove(km)) return;
        // An adopted release posts nothing as well; its DOWN entry was already removed above.
        if (adopt(km, GLFW.GLFW_RELEASE)) return;
        post(km, GLFW.GLFW_RELEASE);
    }

    /**
     * True for a control whose key and action match the raw event being
     * dispatched; the control is recorded as adopted.
     */
    private static boolean adopt(KeyMapping km, int action) {
        // No adoption happens during a post, and a press matches only a raw press, a release only
        // a raw release. rawKey is compared with mappingKeyCode, so rawBegin must receive codes in
        // that encoding (-100 - button for mouse).
        if (!inDispatch || delivering != null || rawAction != action) return false;
        int own = KeyOwnership.mappingKeyCode(km);
        if (own == -1 || own != rawKey) return false;
        ADOPTED.add(km);
        return true;
    }

    private static void post(KeyMapping km, int action) {
        if (broken) return;
        // Saving and restoring the previous target lets a listener start a nested post; when it
        // returns, the outer control is the target again.
        KeyMapping before = delivering;
        delivering = km;
        try {
            poster.post(km, action);
        } catch (LinkageError e) {
            // Permanent: no later post can succeed either.
            broken = true;
            KeyFlowMod.LOGGER.error("[OmniKey] Cannot post key events to other mods; "
                    + "controls moved in OmniKey will not reach mods that read raw key events", e);
        } catch (RuntimeException e) {
            // A listener ran and broke; the next post may go through.
            if (failures++ < MAX_LOGGED_FAILURES) {
                KeyFlowMod.LOGGER.error("[OmniKey] A mod failed while handling '{}' fired by OmniKey",
                        km.m_90860_(), e);
            }
        } finally {
            // Restored even when a listener throws, so isDelivering never stays stuck true.
            delivering = before;
        }
    }

    private static void announce() {
        // announce leaves delivering unset, so match stays NORMAL while its listeners run.
        if (broken) return;
        try {
            poster.announce();
        } catch (LinkageError e) {
            broken = true;
            KeyFlowMod.LOGGER.error("[OmniKey] Cannot post key events to other mods; mods that "
                    + "read keys only on key events may see a timed gesture late", e);
        } catch (RuntimeException e) {
            if (failures++ < MAX_LOGGED_FAILURES) {
                KeyFlowMod.LOGGER.error("[OmniKey] A mod failed while handling OmniKey's empty key event", e);
            }
        }
    }

    // ---------------------------------------------------------------- matching

    public enum Match {
        /** No override; the mapping answers as usual. */
        NORMAL,
        /** The control adopted the raw event being dispatched. */
        UNBLOCKED,
        /** The event being posted is for this control. */
        YES,
        /** An event is being posted for another control. */
        NO
    }

    /**
     * How a control should answer while an event is posted or a raw event is
     * dispatched: the posted control matches and all others do not; an adopted
     * control is unblocked.
     */
    public static Match match(KeyMapping self) {
        // Read once into a local so both comparisons see the same target even if a nested post
        // changes it.
        KeyMapping target = delivering;
        if (target != null) return target == self ? Match.YES : Match.NO;
        // rawKey rather than inDispatch is checked, so adoption still holds between rawEnd(false)
        // and rawResume.
        if (rawKey != NO_KEY && ADOPTED.contains(self)) return Match.UNBLOCKED;
        return Match.NORMAL;
    }

    /** Records that a control asked during the open dispatch and was denied. */
    public static void deniedWhileAsked(KeyMapping self) {
        // Counts only inside an open dispatch and outside a post.
        if (inDispatch && delivering == null) ASKED.add(self.m_90860_());
    }

    /**
     * Answers {@code KeyMapping.isActiveAndMatches} while an event is posted or
     * a dispatch is open. A control on its own key that OmniKey holds back reads
     * {@link Boolean#FALSE} and is recorded as asked. Returns {@code null} where
     * the normal answer stands.
     */
    public static Boolean activeAndMatches(KeyMapping self, InputConstants.Key key) {
        KeyMapping target = delivering;
        // During a post only the target answers true, and only for its own key.
        if (target != null) return target == self && sameKey(self, key);
        if (!inDispatch) return null;
        // An adopted control answers by key alone, bypassing the blocking check.
        if (ADOPTED.contains(self)) return sameKey(self, key);
        // When screenOpen() is true the normal answer stands, whatever blocksNative would say.
        if (sameKey(self, key) && !screenOpen()) {
            BindingRegistry reg = KeyFlowMod.getActiveBindings();
            if (reg == null) return null;
            int code = KeyOwnership.mappingKeyCode(self);
            // Held modifiers exclude the control's own key, so a control bound to a modifier key
            // does not count itself as held.
            if (code != -1 && KeyOwnership.blocksNative(reg, self, heldModifiers(code))) {
                ASKED.add(self.m_90860_());
                return Boolean.FALSE;
            }
        }
        return null;
    }

    private static boolean sameKey(KeyMapping km, InputConstants.Key key) {
        // Keys equal to InputConstants.f_84822_ never match, not even each other.
        return key != null && !key.equals(InputConstants.f_84822_) && key.equals(km.getKey());
    }

    /** Whether a screen is open, read at answer time. */
    private static boolean screenOpen() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91080_ != null;
    }

    private static int heldModifiers(int keyCode) {
        InputEngine engine = KeyFlowMod.getInputEngine();
        // With no engine yet, no modifiers count as held.
        return engine != null ? engine.getModifiers().currentModifiersExcluding(keyCode) : 0;
    }

    // -------------------------------------------------------------- posting

    /**
     * Posts real Forge events: mouse buttons through the mouse button Pre/Post
     * events, keys through the key event with their scancode where one exists.
     */
    private static final class ForgePoster implements Poster {

        @Override
        public void post(KeyMapping km, int action) {
            // Off the game thread a post is dropped silently and counts as no failure.
            if (!onGameThread()) return;
            InputConstants.Key key = km.getKey();
            int mods = glfwModifiers(km.getKeyModifier());
            switch (key.m_84868_()) {
                case MOUSE -> {
                    // EVENT_BUS.post returns true when the Pre event is cancelled, and the Post
                    // event is then skipped.
                    if (!MinecraftForge.EVENT_BUS.post(
                            new InputEvent.MouseButton.Pre(key.m_84873_(), action, mods))) {
                        MinecraftForge.EVENT_BUS.post(
                                new InputEvent.MouseButton.Post(key.m_84873_(), action, mods));
                    }
                }
                // A scancode-type key posts keyCode -1 and carries its value as the scancode.
                case SCANCODE -> MinecraftForge.EVENT_BUS.post(
                        new InputEvent.Key(GLFW.GLFW_KEY_UNKNOWN, key.m_84873_(), action, mods));
                default -> {
                    int code = key.m_84873_();
                    // Scancodes are looked up only for codes 32..348.
                    int scan = code >= GLFW.GLFW_KEY_SPACE && code <= GLFW.GLFW_KEY_LAST ? GLFW.glfwGetKeyScancode(code) : 0;
                    MinecraftForge.EVENT_BUS.post(
                            new InputEvent.Key(code, Math.max(scan, 0), action, mods));
                }
            }
        }

        @Override
        public void announce() {
            if (!onGameThread()) return;
            // keyCode -1 names no key.
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_UNKNOWN, 0, 0, 0));
        }

        /** Events are posted only on the game thread. */
        private static boolean onGameThread() {
            Minecraft mc = Minecraft.m_91087_();
            return mc != null && mc.m_18695_();
        }

        private static int glfwModifiers(KeyModifier modifier) {
            if (modifier == KeyModifier.CONTROL) return GLFW.GLFW_MOD_CONTROL;
            if (modifier == KeyModifier.SHIFT) return GLFW.GLFW_MOD_SHIFT;
            if (modifier == KeyModifier.ALT) return GLFW.GLFW_MOD_ALT;
            return 0;
        }
    }

    // ---------------------------------------------------------- tests

    public static void setPosterForTesting(Poster p) {
        // A null poster restores the Forge one, and all dispatch, pairing and failure state is
        // reset so each test starts blank.
        poster = p != null ? p : new ForgePoster();
        delivering = null;
        rawKey = NO_KEY;
        inDispatch = false;
        ADOPTED.clear();
        DOWN.clear();
        ASKED.clear();
        failures = 0;
        broken = false;
    }
}
