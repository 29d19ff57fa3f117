/*
 * Holds the timestamps and text of four independent HUD elements: the action or toggle toast, the
 * profile-switch toast, the active-bindings key list and the armor/notice toast. Callers record an
 * event through a notify method, which stamps the current wall-clock time. The renderer then polls
 * each frame for whether an element is active, its alpha and its text. Each element is fully
 * visible for its hold time and then fades linearly over a shared 500 ms. A time of -1 means the
 * element was never shown or has been cleared.
 */
package dev.keyflow.hud;

import dev.keyflow.api.action.IAction;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.input.InputDescriptor;

/**
 * Singleton state for the OmniKey HUD notifications: the action/toggle toast,
 * the profile toast, the active-bindings key list and the armor/notice toast.
 *
 * <p>{@link HudRenderer} reads this state each frame.
 */
public final class HudOverlay {

    /**
     * The single instance is created when the class loads; the constructor is private, so every
     * caller shares this state.
     */
    private static final HudOverlay INSTANCE = new HudOverlay();

    /** Time in milliseconds an action notification stays fully visible. */
    static final long ACTION_DISPLAY_MS = 2500L;

    /** Time in milliseconds a profile toast stays fully visible. */
    static final long PROFILE_DISPLAY_MS = 2000L;

    /** Fade-out duration in milliseconds. */
    static final long FADE_DURATION_MS  = 500L;

    private HudOverlay() {}

    public static HudOverlay getInstance() {
        return INSTANCE;
    }

    /**
     * Null means no gesture line; the toggle notification sets it that way.
     */
    private InputDescriptor lastDescriptor;
    private String lastActionName;
    /**
     * -1 marks a toast that has never fired, so isActionActive returns false before the first
     * notification.
     */
    private long lastActionTime = -1L;

    /** Toggle-state notification: action name plus ON/OFF indicator. */
    private String toggleNotificationName;
    private boolean toggleNotificationState;
    private long toggleNotificationTime = -1L;

    /** Profile-switch toast: name of newly active profile. */
    private String profileNotificationName;

    private long profileNotificationTime = -1L;

    /** Whether the profile toast was triggered by an Omni Switch press. */
    private boolean profileNotificationOmni;

    /**
     * Records a successful action for display. Replaces any previous pending
     * toast; there is no queue.
     *
     * @param descriptor the InputDescriptor that triggered the action
     * @param action     the action instance that fired (used for its display name)
     */
    public void notifyAction(final InputDescriptor descriptor, final IAction action) {
        this.lastDescriptor  = descriptor;
        // The display name is read once, at notify time, so a later rename of the action does not
        // change a toast already showing.
        this.lastActionName  = action.getDisplayName();
        this.lastActionTime  = System.currentTimeMillis();
    }

    /**
     * Records a toggle-state notification showing whether the named action is now ON or OFF.
     * The string passed in draws as the second line of the action toast.
     *
     * @param actionName the toggle action's display name (e.g. "Fly Toggle")
     * @param isOn       current active state — true = ON, false = OFF
     */
    public void notifyToggleState(final String actionName, final boolean isOn) {
        // Writes to the same fields as notifyAction, so a toggle replaces any pending action
        // toast, shown for example as "Fly Toggle [ON]".
        this.lastActionName = actionName + (isOn ? " [ON]" : " [OFF]");
        this.lastDescriptor = null; // no gesture row
        this.lastActionTime = System.currentTimeMillis();
    }

    /**
     * Shows a profile-switch toast for {@link #PROFILE_DISPLAY_MS} with a
     * {@link #FADE_DURATION_MS} fade-out.
     *
     * @param profileDisplayName the newly active profile's display name
     */
    public void notifyProfileToast(final String profileDisplayName) {
        notifyProfileToast(profileDisplayName, false);
    }

    /**
     * Shows a profile-switch toast, distinguishing an Omni Switch from a plain switch.
     *
     * @param profileDisplayName the newly active profile's display name
     * @param omniSwitch         {@code true} if this follows an Omni Switch
     */
    public void notifyProfileToast(final String profileDisplayName, final boolean omniSwitch) {
        // A newer profile toast replaces the previous one and restarts its timer.
        this.profileNotificationName = profileDisplayName;
        this.profileNotificationOmni = omniSwitch;
        this.profileNotificationTime = System.currentTimeMillis();
    }

    /** True when the active profile toast was triggered by an Omni Switch press. */
    public boolean isProfileToastOmniSwitch() {
        return this.profileNotificationOmni;
    }

    public boolean isActionActive() {
        // The active window is hold plus fade, 2500 + 500 = 3000 ms after the action.
        if (this.lastActionTime < 0L) {
            return false;
        }
        // Check that elapsed time is within total display + fade window.
        return (System.currentTimeMillis() - this.lastActionTime) < (ACTION_DISPLAY_MS + FADE_DURATION_MS);
    }

    /**
     * Returns the alpha value for the current frame (0.0–1.0).
     */
    public float getActionAlpha() {
        // Because this checks the active window first, the fade below stays above 0 and the result
        // never goes negative.
        if (!isActionActive()) {
            return 0.0f;
        }
        final long elapsed = System.currentTimeMillis() - this.lastActionTime;
        if (elapsed < ACTION_DISPLAY_MS) {
            return 1.0f;
        }
        // Fade out during the FADE_DURATION_MS window.
        final long fadeElapsed = elapsed - ACTION_DISPLAY_MS;
        // At 2750 ms elapsed the fade has run 250 of 500 ms, so alpha is 1 - 0.5 = 0.5.
        return 1.0f - (fadeElapsed / (float) FADE_DURATION_MS);
    }

    /** Returns a human-readable description of the last triggered gesture, or empty string. */
    public String getGestureLabel() {
        // A toggle notification clears the descriptor, so its toast has no gesture line.
        if (this.lastDescriptor == null) {
            return "";
        }
        // Combos use their own formatter and skip the modifier and key logic below.
        if (this.lastDescriptor.isCombo()) {
            return VanillaKeybindClaimer.formatGestureLabel(this.lastDescriptor);
        }
        // A switch expression over the enum with no default must cover every constant, so adding
        // an interaction type without a label here will not compile.
        final String base = switch (this.lastDescriptor.getInteractionType()) {
            case SINGLE_TAP -> "Tap";
            case DOUBLE_TAP -> "Double tap";
            case TRIPLE_TAP -> "Triple tap";
            case QUAD_TAP -> "Quadruple tap";
            case HOLD_SHORT -> "Short hold";
            case HOLD_MEDIUM -> "Medium hold";
            case HOLD_LONG -> "Long hold";
            case HOLD_VERY_LONG -> "Very long hold";
            case RELEASE -> "Release";
            case SCROLL_UP -> "Scroll up";
            case SCROLL_DOWN -> "Scroll down";
            case COMBO -> "Combo";
        };
        // Modifier prefix: bit 2 = Ctrl, bit 4 = Alt, bit 1 = Shift.
        final int mods = this.lastDescriptor.getModifiers();
        final StringBuilder sb = new StringBuilder();
        // The checks run in the order Ctrl, Alt, Shift regardless of bit order, so a modifier mask
        // of 3 gives "Ctrl + Shift + ".
        if ((mods & InputDescriptor.MOD_CTRL) != 0) sb.append("Ctrl + ");
        if ((mods & InputDescriptor.MOD_ALT) != 0) sb.append("Alt + ");
        if ((mods & InputDescriptor.MOD_SHIFT) != 0) sb.append("Shift + ");
        // Lowercase the base when modifiers are present, e.g. "Ctrl + tap".
        sb.append(sb.length() > 0 ? base.toLowerCase(java.util.Locale.ROOT) : base);
        if (!this.lastDescriptor.getInteractionType().isScroll()) {
            // Append the key name on a leading space — scroll gestures have no key.
            sb.append(' ').append(VanillaKeybindClaimer.keyName(this.lastDescriptor.getKeyCode()));
        }
        // For example "Ctrl + double tap" plus the key name, or "Alt + scroll up" with no key.
        return sb.toString();
    }

    /** Returns the display name of the last triggered action, or empty string. */
    public String getActionName() {
        // Never returns null, so the renderer can measure and draw the name directly.
        return this.lastActionName != null ? this.lastActionName : "";
    }

    /* ---- Active-bindings key list ---- */

    /** Total ms the key list stays fully visible before the fade-out begins. */
    static final long KEY_LIST_DISPLAY_MS = 6000L;

    private String keyListTitle;

    /**
     * Starts as an empty immutable list, so the isEmpty check in getKeyListAlpha is safe before
     * any notification.
     */
    private java.util.List<String[]> keyListRows = java.util.List.of();

    /**
     * -1 means hidden; clearKeyList resets only this value and leaves the rows in place.
     */
    private long keyListTime = -1L;

    /** Default ms the armor/notice toast stays fully visible before the fade-out begins. */
    static final long ARMOR_DISPLAY_MS = 3_000L;

    /**
     * Shows the active-bindings key list. It stays fully visible for
     * {@link #KEY_LIST_DISPLAY_MS} and then fades out over {@link #FADE_DURATION_MS};
     * {@link #clearKeyList()} hides it immediately.
     *
     * @param title   e.g. {@code "Active: Survival"}
     * @param display {@code [key, action]} pairs (already resolved to display names)
     */
    public void notifyKeyList(final String title, final java.util.List<String[]> display) {
        this.keyListTitle = title;
        // List.copyOf makes an unmodifiable copy and throws on a null element; the row arrays
        // inside are still shared with the caller.
        this.keyListRows = java.util.List.copyOf(display);
        this.keyListTime = System.currentTimeMillis();
    }

    /** Clears the key list immediately. */
    public void clearKeyList() {
        // Clearing only the time is enough, since getKeyListAlpha then returns 0.
        this.keyListTime = -1L;
    }

    /** 1 while fully visible, fading to 0 over {@link #FADE_DURATION_MS}; 0 once faded out. */
    public float getKeyListAlpha() {
        // An empty row list counts as hidden, which also lets the renderer read the first row
        // without a bounds check.
        if (this.keyListTime < 0L || this.keyListRows.isEmpty()) {
            return 0.0f;
        }
        final long elapsed = System.currentTimeMillis() - this.keyListTime;
        if (elapsed < KEY_LIST_DISPLAY_MS) {
            return 1.0f;
        }
        // At 6250 ms elapsed the alpha is 1 - 250/500 = 0.5; past 6500 ms the clamp holds it at 0
        // instead of going negative.
        return Math.max(0.0f, 1.0f - (elapsed - KEY_LIST_DISPLAY_MS) / (float) FADE_DURATION_MS);
    }

    public String getKeyListTitle() {
        return this.keyListTitle != null ? this.keyListTitle : "";
    }

    public java.util.List<String[]> getKeyListRows() {
        // Returns the stored unmodifiable list itself, not a copy.
        return this.keyListRows;
    }

    /** Armor/notice toast state. */
    private long armorTime = -1L;
    /**
     * The armor toast and the generic notice share these fields, so a notice replaces a pending
     * armor toast and the other way round.
     */
    private String armorTitle, armorText;
    private boolean armorWarning;

    public void notifyArmorToast(final String title, final String text, final boolean warning) {
        // Uses the default 3000 ms hold; the hold time is stored per notification, so it also
        // resets any longer time set by a previous notice.
        notifyNotice(title, text, warning, ARMOR_DISPLAY_MS);
    }

    /** Like {@link #notifyArmorToast} but with a caller-chosen hold time. */
    public void notifyNotice(final String title, final String text,
                             final boolean warning, final long displayMs) {
        // The hold time is stored along with the text, so the alpha and active checks use the
        // duration of the notice currently showing.
        this.armorTitle = title;
        this.armorText = text;
        this.armorWarning = warning;
        this.armorDisplayMs = displayMs;
        this.armorTime = System.currentTimeMillis();
    }
    /** Current hold time for the toast — defaults to {@link #ARMOR_DISPLAY_MS}, overridable via {@link #notifyNotice}. */
    private long armorDisplayMs = ARMOR_DISPLAY_MS;

    public boolean isArmorToastActive() {
        // With a 5000 ms notice the toast stays active until 5500 ms have passed.
        return this.armorTime >= 0L && System.currentTimeMillis() - this.armorTime < this.armorDisplayMs + FADE_DURATION_MS;
    }

    /** 1 while readable, fading to 0 over {@link #FADE_DURATION_MS}. */
    public float getArmorToastAlpha() {
        if (!isArmorToastActive()) return 0.0f;
        final long elapsed = System.currentTimeMillis() - this.armorTime;
        // Inside the active window, 3250 ms into a default toast gives 1 - 250/500 = 0.5.
        return elapsed < this.armorDisplayMs ? 1.0f : 1.0f - (elapsed - this.armorDisplayMs) / (float) FADE_DURATION_MS;
    }

    public String getArmorTitle() { return this.armorTitle != null ? this.armorTitle : ""; }
    public String getArmorText() { return this.armorText != null ? this.armorText : ""; }
    public boolean isArmorWarning() { return this.armorWarning; }

    /**
     * The active window is 2000 + 500 = 2500 ms after the switch.
     */
    public boolean isProfileToastActive() {
        if (this.profileNotificationTime < 0L) {
            return false;
        }
        return ((System.currentTimeMillis() - this.profileNotificationTime) < (PROFILE_DISPLAY_MS + FADE_DURATION_MS));
    }

    public float getProfileToastAlpha() {
        if (!isProfileToastActive()) {
            return 0.0f;
        }
        final long elapsed = System.currentTimeMillis() - this.profileNotificationTime;
        if (elapsed < PROFILE_DISPLAY_MS) {
            return 1.0f;
        }
        final long fadeElapsed = elapsed - PROFILE_DISPLAY_MS;
        // At 2100 ms elapsed the alpha is 1 - 100/500 = 0.8.
        return 1.0f - (fadeElapsed / (float) FADE_DURATION_MS);
    }

    public String getProfileToastName() {
        return this.profileNotificationName != null ? this.profileNotificationName : "";
    }
}
