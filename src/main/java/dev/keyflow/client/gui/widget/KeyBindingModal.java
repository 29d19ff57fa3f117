/*
 * Draws and drives a modal editor for every binding on one key code. Each call to render rebuilds
 * the layout and records three lists for the last drawn frame: clickable rectangles (hits), drop
 * targets (drops) and tab rectangles. The mouse and key handlers then act on those lists. Every
 * edit goes through the active BindingRegistry, then VanillaKeybindClaimer is synced where
 * mappings may change, and the profile manager is saved. The action picker, the key capture prompt
 * and the combo recorder take all input while open and draw over the window. A drag starts when a
 * click lands on an inspector row and ends on the next mouse release.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.ActionRegistry;
import dev.keyflow.action.built_in.HotbarSlotAction;
import dev.keyflow.action.built_in.MacroAction;
import dev.keyflow.action.built_in.NullAction;
import dev.keyflow.action.built_in.RunCommandAction;
import dev.keyflow.action.built_in.ToggleAction;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.api.action.IAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.binding.KeyInspection;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;
import dev.keyflow.input.KeyOwnership;
import dev.keyflow.timing.TimingConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The editor window for one key: what is bound to each of its gestures, what
 * else in Controls uses it, and ways to move, add or clear those bindings.
 *
 * <p>Four tabs carry what is on the key: taps, holds, combos and the modifier
 * chords. Actions in the inspector at the top can be picked up and dropped on
 * a gesture row to move them there.
 */
public final class KeyBindingModal {

    /**
     * Gesture rows in display order, each tied to a tab index: 0 for taps, 1 for holds and 3 for
     * the modifier chords. No row has tab 2, because the combo tab is built from the registry
     * instead. As the labels show, the modifier is a bit mask: 1 Shift, 2 Ctrl, 4 Alt, and 3 for
     * Ctrl with Shift. Every chord row is a single tap.
     */
    public static final List<Row> ROWS = List.of(
        new Row(InteractionType.SINGLE_TAP, 0, "Tap", 0),
        new Row(InteractionType.DOUBLE_TAP, 0, "Double tap", 0),
        new Row(InteractionType.TRIPLE_TAP, 0, "Triple tap", 0),
        new Row(InteractionType.QUAD_TAP, 0, "Quadruple tap", 0),
        new Row(InteractionType.HOLD_SHORT, 0, "Short hold", 1),
        new Row(InteractionType.HOLD_MEDIUM, 0, "Medium hold", 1),
        new Row(InteractionType.HOLD_LONG, 0, "Long hold", 1),
        new Row(InteractionType.HOLD_VERY_LONG, 0, "Very long hold", 1),
        new Row(InteractionType.SINGLE_TAP, InputDescriptor.MOD_SHIFT, "Shift + key", 3),
        new Row(InteractionType.SINGLE_TAP, InputDescriptor.MOD_CTRL, "Ctrl + key", 3),
        new Row(InteractionType.SINGLE_TAP, InputDescriptor.MOD_ALT, "Alt + key", 3),
        new Row(InteractionType.SINGLE_TAP, InputDescriptor.MOD_CTRL | InputDescriptor.MOD_SHIFT, "Ctrl + Shift + key", 3)
    );

    /**
     * The gesture and modifier mask build this row's InputDescriptor together with keyCode; the
     * label is drawn in the first column and tabIndex picks the tab.
     */
    public record Row(InteractionType type, int modifiers, String label, int tabIndex) {}

    /**
     * The Scroll cap's rows, in place of {@link #ROWS}: the wheel's two gestures, which the input
     * engine sends as -10 for up and -11 for down.
     */
    private static final List<Row> SCROLL_ROWS = List.of(
        new Row(InteractionType.SCROLL_UP, 0, "Scroll Up", 0),
        new Row(InteractionType.SCROLL_DOWN, 0, "Scroll Down", 0)
    );

    /**
     * An action being dragged: either a bound action or a vanilla key mapping,
     * exactly one of them non-null. A mapping becomes a
     * {@link VanillaKeyAction} when it is dropped (see {@link #drop}).
     */
    public record DraggedAction(IAction action, KeyMapping keyMapping, String displayName) {}

    /**
     * Tab indices. They must match Row.tabIndex and the label order in renderTabs, and
     * mouseDragged relies on tabRects being filled in this same order.
     */
    private static final int TAB_TAPS = 0;
    private static final int TAB_HOLDS = 1;
    private static final int TAB_COMBOS = 2;
    private static final int TAB_MODS = 3;

    /**
     * Shared Motion key: the open animation begins in render and is marked closed by the wrapped
     * onClose.
     */
    private static final String OPEN_ID = "keymodal";
    /**
     * Layout metrics in GUI pixels; the fixed height sum in render and the scroll steps in
     * mouseScrolled are built from them.
     */
    private static final int PAD = 10;
    private static final int ROW_H = 18;
    private static final int ROW_GAP = 3;
    private static final int INSPECT_ROW_H = 15;
    /**
     * The inspector shows at most this many rows before it scrolls.
     */
    private static final int INSPECT_ROWS_SHOWN = 3;

    private final int keyCode;
    private final String keyName;
    private final Runnable onClose;

    /**
     * State kept between frames. Both scroll values are clamped again on every render, because the
     * content can shrink in the meantime.
     */
    private int activeTab = TAB_TAPS;
    private int inspectorScroll = 0;
    private int listScroll = 0;
    /**
     * Time until which a second Reset click confirms; its starting value of 0 leaves the button
     * disarmed.
     */
    private long resetArmedUntil;

    /**
     * Each input handler checks comboRecorder first, then keyCap, then picker, so that is the
     * order of precedence if more than one is open.
     */
    private ActionDropdown picker = null;
    private KeyCapturePicker keyCap = null;
    private ComboRecorder comboRecorder = null;
    /** The macro builder opened from the picker's "New macro" row; null while closed. */
    private MacroBuilderModal macroBuilder = null;
    /**
     * Set by a click on an inspector row; every mouse release clears it.
     */
    private DraggedAction draggedAction = null;

    /**
     * Inspector filter text, capped at 40 characters by charTyped. swallowSlash marks that "/" has
     * just focused the field, so the character it also produces is dropped.
     */
    private final StringBuilder filter = new StringBuilder();
    private boolean filterFocused;
    private boolean swallowSlash;

    /** Mod names, cached per action id. */
    private final Map<String, String> modNames = new HashMap<>();

    /**
     * A clickable rectangle and what it runs; filled during render and searched from the end in
     * mouseClicked.
     */
    private record Hit(float x, float y, float w, float h, Runnable action) {}
    /** A list row that accepts a dragged action; addsToExisting stacks it instead of replacing. */
    private record Drop(float x, float y, float w, float h, InputDescriptor desc, boolean addsToExisting) {}

    /**
     * Rebuilt from scratch on every render, so clicks and drops always act on the layout of the
     * last drawn frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Drop> drops = new ArrayList<>();
    /**
     * Tab rectangles as {x, y, w, h}, in tab index order, read by mouseDragged.
     */
    private final List<float[]> tabRects = new ArrayList<>();

    /**
     * Window bounds set in render; mouseClicked closes the window on a click outside them.
     */
    private float dx, dy, dw, dh;
    /**
     * Inspector viewport, set in renderInspector; mouseScrolled uses it to decide which area a
     * wheel event scrolls.
     */
    private float inspX, inspY, inspW, inspH;
    /** Bounds of the tabbed gesture list, which scrolls on its own. */
    private float listX, listY, listW, listH;
    /**
     * Greatest scroll offsets. They are zero when the content fits, which also turns off wheel
     * scrolling for that area.
     */
    private int inspMaxScroll, listMaxScroll;

    public KeyBindingModal(int keyCode, Runnable onClose) {
        this.keyCode = keyCode;
        this.keyName = GestureBindingPanel.glfwKeyName(keyCode);
        /* Closing always ends the open animation before the caller's callback. */
        this.onClose = () -> { Motion.closed(OPEN_ID); onClose.run(); };
    }

    public KeyBindingModal(int keyCode) {
        this(keyCode, () -> {});
    }

    public int getKeyCode() {
        return keyCode;
    }

    /**
     * Builds the inspection from the active bindings and the client's key mapping array. Null is
     * passed instead of the array when the client or its options object is missing. It runs on
     * every render, so the inspector follows edits at once.
     */
    private KeyInspection.Result inspect() {
        Minecraft mc = Minecraft.m_91087_();
        return KeyInspection.of(
            KeyFlowMod.getActiveBindings(),
            mc != null && mc.f_91066_ != null ? mc.f_91066_.f_92059_ : null,
            keyCode);
    }

    // ── Headers' controls ─────────────────────────────────────────────────────

    /** Stores the key's ownership mode on the active profile and saves. */
    private void setMode(KeyOwnership.Mode mode) {
        // Without an active registry nothing is changed or saved.
        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        if (reg == null) return;
        reg.setKeyMode(keyCode, mode);
        ConfigSerializer.save(KeyFlowMod.getProfileManager());
    }

    /** Flips between firing on release and on reach, for every binding of the hold gesture. */
    private void toggleHoldTrigger(InputDescriptor desc) {
        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        if (reg == null) return;
        // Iterates a copy because each binding is removed and re-added inside the loop. Each
        // binding flips on its own, so a gesture whose bindings disagree keeps disagreeing, only
        // swapped.
        for (KeyBinding b : new ArrayList<>(reg.getBindings(desc))) {
            KeyBinding.HoldTrigger next = b.getHoldTrigger()
                == KeyBinding.HoldTrigger.ON_RELEASE
                    ? KeyBinding.HoldTrigger.ON_REACH
                    : KeyBinding.HoldTrigger.ON_RELEASE;
            // The binding is replaced rather than changed: it is removed by its action id, then
            // the copy from withHoldTrigger is added.
            reg.remove(desc, b.getAction().getId());
            reg.addBinding(b.withHoldTrigger(next));
        }
        ConfigSerializer.save(KeyFlowMod.getProfileManager());
    }

    /** The bound combos that include this key, without duplicates. */
    private List<InputDescriptor> combosOnKey(BindingRegistry reg) {
        // Without a registry the result is empty, so the combo tab then shows only its add row.
        List<InputDescriptor> out = new ArrayList<>();
        if (reg == null) return out;
        for (KeyBinding b : reg.getAllBindings()) {
            InputDescriptor d = b.getDescriptor();
            // Unbound entries are skipped. The contains check keeps the first occurrence and the
            // registry's order, at the cost of one linear scan per binding.
            if (!b.isUnbound() && d.isCombo() && d.involves(keyCode) && !out.contains(d)) out.add(d);
        }
        return out;
    }

    /** Minecraft's own key categories; mappings outside them come from mods. */
    private static final Set<String> VANILLA_CATEGORIES = Set.of(
        "key.categories.movement", "key.categories.gameplay", "key.categories.inventory",
        "key.categories.creative", "key.categories.multiplayer", "key.categories.ui",
        "key.categories.misc");
    /** Set while rendering, drawn at the end of the footer. */
    private List<String> pendingTooltip;

    /** Short label for the kind of action, shown in its slot. */
    private static String kindOf(IAction action) {
        // A vanilla key action counts as "Mod" only when its mapping is known and its category is
        // outside VANILLA_CATEGORIES; a missing mapping falls back to "Minecraft". Other known
        // types get fixed labels, and anything else is "Action".
        if (action instanceof VanillaKeyAction vka) {
            KeyMapping km = vka.getTargetKeyMapping();
            if (km != null && !VANILLA_CATEGORIES.contains(km.m_90858_())) return "Mod";
            return "Minecraft";
        }
        if (action instanceof RunCommandAction) return "Command";
        if (action instanceof MacroAction) return "Macro";
        if (action instanceof ToggleAction) return "Toggle";
        if (action instanceof HotbarSlotAction) return "Hotbar";
        return "Action";
    }

    // ── Render ────────────────────────────────────────────────────────────────

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        /* While a sub-screen is open the window below ignores the mouse. */
        boolean overlay = picker != null || keyCap != null || comboRecorder != null || macroBuilder != null;
        // Passing -1 puts the pointer outside every rectangle, so nothing under a sub-screen shows
        // a hover highlight. The sub-screens still get the real coordinates further down.
        int mx = overlay ? -1 : mouseX, my = overlay ? -1 : mouseY;
        // The lists are cleared before any section draws, because each section adds its own
        // entries as it lays itself out.
        hits.clear();
        drops.clear();
        tabRects.clear();

        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        KeyInspection.Result inspection = inspect();
        List<String> note = noteFor(inspection, reg, activeTab);

        // The width is capped at 440 and kept 8 px from each screen edge.
        dw = Math.min(440, sw - 16);
        int inspRows = inspection.rows();
        int inspVisible = Math.min(inspRows, INSPECT_ROWS_SHOWN) * INSPECT_ROW_H;
        // The inspector block is a 12 px heading, the visible rows and PAD. For example, five rows
        // show 3 × 15 = 45 px, giving 12 + 45 + 10 = 67. With no rows the whole block, heading
        // included, is dropped.
        int inspBlock = inspRows == 0 ? 0 : 12 + inspVisible + PAD;
        int noteH = noteHeight(note);
        /* The body is sized for the tallest tab, so the window keeps its
         * height when the tab changes. */
        int fixed = PAD + 24 + 10 + inspBlock + 18 + 8 + PAD + 18 + PAD;
        // With PAD 10 and no inspector, fixed is 10 + 24 + 10 + 18 + 8 + 10 + 18 + 10 = 108: top
        // padding, header, the gap under it, tabs, the gap under them, the gap under the list, the
        // footer and the bottom padding.
        int body = 0;
        for (int t = TAB_TAPS; t <= TAB_MODS; t++) {
            int tabNote = noteHeight(noteFor(inspection, reg, t));
            // A tab needs rows × 21 − 3 px, plus its note and an 8 px gap when it has one; four
            // tap rows give 4 × 21 − 3 = 81. The combo tab counts its add row, so with no combos
            // it needs only 18 px plus its note.
            body = Math.max(body, listRowCount(reg, t) * (ROW_H + ROW_GAP) - ROW_GAP
                + (tabNote > 0 ? tabNote + 8 : 0));
        }
        // Capped at the screen height less 16 px.
        dh = Math.min(fixed + body, sh - 16);
        /* When the ideal needs more room than the screen has, the list is what
         * scrolls, so the note is never what gets pushed off the bottom. */
        listH = Math.max(ROW_H, dh - fixed - (noteH > 0 ? noteH + 8 : 0));
        // dh is recomputed from listH so the parts add up exactly. If the hold note wraps to two
        // lines (30 px), the ideal is 108 + 81 + 38 = 227. On the taps tab, which has no note, the
        // list then takes all 119 px instead of the window shrinking. The ROW_H floor on listH can
        // make the window taller than the screen allows.
        dh = fixed + listH + (noteH > 0 ? noteH + 8 : 0);

        /* Whole pixels for the window position. */
        dx = Math.round((sw - dw) / 2.0f);
        dy = Math.round((sh - dh) / 2.0f);

        // y walks down the window: each section is drawn at y, and y then advances by that
        // section's height, in the same order as the sum in fixed.
        float y = dy + PAD;

        Ui.scrim(g, sw, sh);
        Ui.beginOpen(g, OPEN_ID, sw / 2.0f, sh / 2.0f);
        Ui.window(g, dx, dy, dw, dh);

        renderHeader(g, reg, inspection, y, mx, my);
        y += 24 + PAD;

        if (inspRows > 0) {
            // The block height comes from the unfiltered row count, so typing in the filter never
            // resizes the window; only the rows shown are filtered.
            renderInspector(g, filtered(inspection), y, inspVisible, mx, my);
            y += inspBlock;
        }

        renderTabs(g, reg, y, mx, my);
        y += 18 + 8;

        renderList(g, reg, y, mx, my);
        y += listH + 8;

        if (noteH > 0) {
            renderNote(g, note, y, noteH);
            y += noteH + 8;
        }
        // The footer is anchored to the window's bottom edge rather than following y.
        renderFooter(g, dy + dh - PAD - 18, mx, my);

        Ui.endOpen(g);

        /* Sub-screens draw outside the open animation, over everything. */
        if (picker != null) picker.render(g, mouseX, mouseY, partialTick);
        if (keyCap != null) keyCap.render(g, mc);
        if (comboRecorder != null) comboRecorder.render(g, mc);
        if (macroBuilder != null) macroBuilder.render(g, mouseX, mouseY, partialTick);

        // The drag label is drawn in a pushed pose raised to z 300, so it floats over the window.
        // It follows the real mouse position, not mx and my.
        if (draggedAction != null) {
            String label = "Move: " + draggedAction.displayName();
            int lw = Ui.width(label) + 14;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 300);
            Ui.glass(g, mouseX + 8, mouseY + 8, lw, 14, 7, 0xFF3A6FE0, 0xFF5C8DF0);
            Ui.text(g, label, mouseX + 15, mouseY + 11, 0xFFFFFFFF);
            g.m_280168_().m_85849_();
        }
    }

    // ── Sections ──────────────────────────────────────────────────────────────

    /** Key cap, title and summary, the ownership mode control and the close button. */
    private void renderHeader(GuiGraphics g, BindingRegistry reg,
                              KeyInspection.Result r, float y, int mx, int my) {
        float x = dx + PAD;

        // The key cap is at least 22 px wide, otherwise the bold name plus 10.
        int capW = Math.max(22, Ui.widthBold(keyName) + 10);
        Ui.glass(g, x, y, capW, 22, 5, 0x1F4F8BFF, 0x594F8BFF);
        Ui.textCentered(g, keyName, x + capW / 2.0f, y + 7, 0xFFFFFFFF, true);

        float right = dx + dw - PAD;
        float cx = right - 16;
        Ui.iconButton(g, "km#close", cx, y + 3, 16, Ui.Icon.CLOSE, mx, my);
        // Close runs the wrapped onClose, which also ends the open animation.
        hits.add(new Hit(cx, y + 3, 16, 16, onClose));

        /* Mode control: short labels when the full ones do not fit, and left
         * out when even those do not. */
        KeyOwnership.Mode stored = reg != null ? reg.getKeyMode(keyCode)
            : KeyOwnership.Mode.AUTO;
        String[] full = {"Auto", "Passthrough", "Exclusive"};
        String[] shortL = {"Auto", "Pass", "Excl"};
        float textX = x + capW + 8;
        // roomForMode keeps 70 px for the title. The control is drawn only if it still leaves at
        // least 40 px; otherwise the title takes the whole width up to the close button.
        float roomForMode = cx - 6 - textX - 70;
        String[] labels = Ui.segmentedWidth(full) <= roomForMode ? full : shortL;
        int segW = Ui.segmentedWidth(labels);
        if (segW <= cx - 6 - textX - 40) {
            float sx = cx - 6 - segW;
            // The returned index is the hovered segment, used below to choose the tooltip.
            int over = Ui.segmented(g, "km#mode", sx, y + 3, 16, labels,
                stored.ordinal(), mx, my);
            // One hit per segment: the i-th segment sets the i-th Mode constant. The labels must
            // therefore follow the enum's declaration order, the same order stored.ordinal() uses
            // to mark the selected segment. Offsets start at 2 and add each segment's width plus
            // 1.
            for (int i = 0; i < 3; i++) {
                KeyOwnership.Mode m = KeyOwnership.Mode.values()[i];
                int[] ws = Ui.segmentWidths(labels);
                float off = 2;
                for (int k = 0; k < i; k++) off += ws[k] + 1;
                hits.add(new Hit(sx + off, y + 3, ws[i], 16, () -> setMode(m)));
            }
            if (over == 0) {
                // The Auto tooltip names the mode that KeyOwnership.defaultMode gives this key:
                // Passthrough, or Exclusive for anything else.
                KeyOwnership.Mode def = KeyOwnership.defaultMode(reg, keyCode);
                pendingTooltip = List.of("Auto",
                    "Here: " + (def == KeyOwnership.Mode.PASSTHROUGH
                        ? "Passthrough" : "Exclusive"),
                    "From what the key's actions are");
            } else if (over == 1) {
                pendingTooltip = List.of("Passthrough",
                    "Minecraft gets the key at once;", "gestures fire as well");
            } else if (over == 2) {
                pendingTooltip = List.of("Exclusive",
                    "A tap waits to see if it becomes",
                    "a double tap or a hold");
            }
            // right becomes the left edge of the mode control, so the title and summary get right
            // − 8 − textX.
            right = sx;
        } else {
            right = cx;
        }

        int textW = (int) (right - 8 - textX);
        Ui.textFit(g, "Configure " + keyName, textX, y + 2, textW, 0xFFE8ECF4, true);
        int actions = r.active().size();
        String summary = actions + (actions == 1 ? " action" : " actions");
        boolean conflict = r.hasConflicts();
        // The tail starts where the summary ends and gets what room is left; its colour turns
        // amber when something competes for the key.
        String tail = conflict ? " \u00b7 something competes for it" : " \u00b7 no conflicts";
        int sw = Ui.width(summary);
        Ui.text(g, summary, textX, y + 13, 0xFFA9B1C2);
        Ui.textFit(g, tail, textX + sw, y + 13,
            Math.max(0, textW - sw), conflict ? 0xFFFFD08A : 0xFF8A92A3, false);
    }

    private void renderInspector(GuiGraphics g, KeyInspection.Result r,
                                 float y, int visibleH, int mx, int my) {
        float x = dx + PAD;
        float w = dw - PAD * 2;
        boolean conflict = r.hasConflicts();
        // The filter field is at most 150 px or 45% of the row width.
        float fieldW = Math.min(150f, w * 0.45f);
        String label = conflict ? "On this key \u2014 something competes"
            : "On this key";
        int labelW = Ui.widthBold(label.toUpperCase(java.util.Locale.ROOT));
        /* The long label falls back to the short one when it would run into
         * the filter field. */
        if (labelW + 14 > w - fieldW - 8) label = "On this key";
        Ui.label(g, label, x, y);
        // The info icon is placed after whichever label was kept, measured in upper case as it is
        // drawn.
        if (conflict) {
            Ui.icon(g, Ui.Icon.INFO,
                x + Ui.widthBold(label.toUpperCase(java.util.Locale.ROOT)) + 4, y, 8, 0xFFFFD08A);
        }
        renderFilterField(g, x + w - fieldW, y - 3, fieldW, mx, my);
        y += 12;

        // When the filter leaves nothing, a message takes the rows' place. The area keeps the
        // height render gave it from the unfiltered count.
        if (r.rows() == 0) {
            Ui.textFit(g, "Nothing on this key matches \u201c" + filter + "\u201d",
                x + 4, y + 3, (int) w - 8, 0xFF8A92A3, false);
        }

        inspX = x;
        inspY = y;
        inspW = w;
        inspH = visibleH;
        // For example, five rows make 75 px; with 45 px visible, the greatest scroll is 30, which
        // two wheel notches of 15 px reach.
        int total = r.rows() * INSPECT_ROW_H;
        inspMaxScroll = Math.max(0, total - visibleH);
        inspectorScroll = Math.max(0, Math.min(inspectorScroll, inspMaxScroll));

        g.m_280588_((int) x, (int) y, (int) (x + w), (int) (y + visibleH));
        // Rows start above the viewport by the scroll offset. Only rows that overlap the viewport
        // are drawn, but every row advances ry so positions stay consistent. The order is active
        // bindings, then other mappings, then moved mappings.
        float ry = y - inspectorScroll;
        for (KeyBinding b : r.active()) {
            if (ry + INSPECT_ROW_H > y && ry < y + visibleH) inspectorRow(g, b, x, ry, w, mx, my, y, visibleH);
            ry += INSPECT_ROW_H;
        }
        for (KeyMapping km : r.others()) {
            if (ry + INSPECT_ROW_H > y && ry < y + visibleH) sharedRow(g, km, x, ry, w, mx, my, y, visibleH);
            ry += INSPECT_ROW_H;
        }
        /* Mappings Controls puts on this key that the profile moved or removed. */
        for (KeyInspection.Moved m : r.moved()) {
            if (ry + INSPECT_ROW_H > y && ry < y + visibleH) {
                // An empty now list means the profile removed the mapping; otherwise every gesture
                // it now sits on is listed.
                String where = m.now().isEmpty()
                    ? "removed in this profile"
                    : "now on " + String.join(", ", m.now().stream()
                        .map(VanillaKeybindClaimer::formatGestureLabel).toList());
                Ui.icon(g, Ui.Icon.CHEVRON_RIGHT, x + 4, ry + 3, 7, 0xFF8A92A3);
                Ui.textFit(g, Component.m_237115_(m.mapping().m_90860_()).getString()
                        + " \u2014 " + where,
                    x + 15, ry + 3, (int) w - 20, 0xFF8A92A3, false);
            }
            ry += INSPECT_ROW_H;
        }
        g.m_280618_();
    }

    /**
     * True when a row lies wholly inside the viewport, with 1 px of slack. Only such rows get
     * click actions, so a half-hidden row cannot be clicked past the clip edge.
     */
    private boolean visible(float ry, float top, float h) {
        return ry >= top - 1 && ry + INSPECT_ROW_H - 2 <= top + h + 1;
    }

    /**
     * One bound action on the key: its gesture, its name and mod, and icons
     * to clear it, pin it and, outside combos, move it to another key.
     */
    private void inspectorRow(GuiGraphics g, KeyBinding b,
                              float x, float ry, float w, int mx, int my, float top, float h) {
        boolean combo = b.getDescriptor().isCombo();
        // Hover also needs the pointer inside the viewport, so a row scrolled under the clip edge
        // does not light up.
        boolean hov = Ui.hit(mx, my, x, ry, w, INSPECT_ROW_H - 2)
            && my >= top && my < top + h;
        // Ids combine descriptor and action id, so each row's hover fade runs on its own.
        float t = Motion.hover("km#ins#" + b.getDescriptor() + b.getAction().getId(), hov);
        Ui.roundRect(g, x, ry, w, INSPECT_ROW_H - 2, 3, Ui.lerp(0x0AFFFFFF, 0x16FFFFFF, t));

        String gesture = VanillaKeybindClaimer.formatGestureLabel(b.getDescriptor());
        // The gesture label is capped at 35% of the row so the name keeps room.
        int gw = Math.min(Ui.widthBold(gesture), (int) (w * 0.35f));
        Ui.textFit(g, gesture, x + 5, ry + 3, gw + 1, 0xFFC9D8FF, true);

        // Icons are placed right to left: each helper draws 12 px left of the edge it gets and
        // returns its own left edge minus 2 for the next one.
        float bx = x + w - 3;
        bx = smallIcon(g, "km#ins#clear#" + b.getDescriptor() + b.getAction().getId(),
            Ui.Icon.TRASH, bx, ry, mx, my,
            visible(ry, top, h) ? () -> performUnbind(b) : null, 0xFFFFB4B4);
        bx = pinIcon(g, b, bx, ry, mx, my, visible(ry, top, h));
        // Combos get no move icon; rebindBinding builds the new descriptor from a single key code.
        if (!combo) {
            bx = smallIcon(g, "km#ins#rebind#" + b.getDescriptor() + b.getAction().getId(),
                Ui.Icon.KEYBOARD, bx, ry, mx, my, visible(ry, top, h) ? () ->
                    keyCap = new KeyCapturePicker("Move \u201c" + b.getAction().getDisplayName() + "\u201d to\u2026",
                        newKey -> rebindBinding(b, newKey)) : null, 0xFFA9B1C2);
        }

        nameAndMod(g, b.getAction().getDisplayName(), modName(b.getAction()),
            x + 5 + gw + 8, ry + 3, bx - (x + 5 + gw + 8) - 4);

        /* Clicking the row picks the action up to drag it onto a gesture; the
         * icons are added first and keep their own clicks. */
        if (visible(ry, top, h)) {
            // The row's hit ends at bx, the leftmost icon's edge, so the row and icon rectangles
            // never overlap.
            hits.add(new Hit(x, ry, bx - x, INSPECT_ROW_H - 2,
                () -> draggedAction = new DraggedAction(b.getAction(), null,
                    b.getAction().getDisplayName())));
        }
    }

    /** A key mapping from Controls that also uses this key, with unbind and rebind icons. */
    private void sharedRow(GuiGraphics g, KeyMapping km,
                           float x, float ry, float w, int mx, int my, float top, float h) {
        // The shown name is the translated name key of the mapping.
        String name = Component.m_237115_(km.m_90860_()).getString();
        // Amber glass sets competing Controls mappings apart from the profile's own bindings.
        Ui.glass(g, x, ry, w, INSPECT_ROW_H - 2, 3, 0x1FFFB020, 0x59FFB020);
        String tag = "Also here";
        int tw = Ui.widthBold(tag);
        Ui.textBold(g, tag, x + 5, ry + 3, 0xFFFFD08A);

        float bx = x + w - 3;
        boolean vis = visible(ry, top, h);
        bx = smallIcon(g, "km#sh#clear#" + km.m_90860_(), Ui.Icon.TRASH, bx, ry, mx, my,
            vis ? () -> performVanillaUnbind(km) : null, 0xFFFFB4B4);
        bx = smallIcon(g, "km#sh#rebind#" + km.m_90860_(), Ui.Icon.KEYBOARD, bx, ry, mx, my, vis ? () ->
            keyCap = new KeyCapturePicker("Move \u201c" + name + "\u201d to\u2026",
                newKey -> rebindMapping(km, newKey)) : null, 0xFFA9B1C2);

        // The name and mod get what is left between the tag and the icons.
        nameAndMod(g, name, ActionExplorerModal.modNameOf(km),
            x + 5 + tw + 8, ry + 3, bx - (x + tw + 13) - 4);

        /* Clicking the row picks the mapping up to drag it onto a gesture. */
        if (vis) {
            // The dragged record carries only the mapping; drop turns it into a VanillaKeyAction.
            hits.add(new Hit(x, ry, bx - x, INSPECT_ROW_H - 2,
                () -> draggedAction = new DraggedAction(null, km, name)));
        }
    }

    private float smallIcon(GuiGraphics g, String id, Ui.Icon icon, float right, float ry,
                            int mx, int my, Runnable action, int hoverColor) {
        // A 12 px icon ending at right. Its background shows only while the hover fade is above
        // zero. A null action draws the icon without a click target, which is how rows not wholly
        // visible are made inert.
        float x = right - 12;
        boolean hov = Ui.hit(mx, my, x, ry, 12, INSPECT_ROW_H - 2);
        float t = Motion.hover(id, hov);
        if (t > 0) Ui.roundRect(g, x, ry + 0.5f, 12, 12, 3, Ui.alpha(0x26FFFFFF, t));
        Ui.icon(g, icon, x + 2.5f, ry + 3, 7, Ui.lerp(0xFF8A92A3, hoverColor, t));
        if (action != null) hits.add(new Hit(x, ry, 12, INSPECT_ROW_H - 2, action));
        return x - 2;
    }

    /** Toggles whether the binding is pinned to the screen while this profile is on. */
    private float pinIcon(GuiGraphics g, KeyBinding b, float right, float ry,
                          int mx, int my, boolean clickable) {
        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        if (reg == null) return right;
        // The pin state is read while drawing; the click lambda captures this value and stores its
        // negation.
        boolean pinned = reg.isPinned(b.getDescriptor(), b.getAction().getId());
        float x = right - 12;
        // Hover, and so the tooltip, is only possible when the row is clickable.
        boolean hov = clickable && Ui.hit(mx, my, x, ry, 12, INSPECT_ROW_H - 2);
        float t = Motion.hover("km#ins#pin#" + b.getDescriptor() + b.getAction().getId(), hov);
        if (t > 0) Ui.roundRect(g, x, ry + 0.5f, 12, 12, 3, Ui.alpha(0x26FFFFFF, t));
        int rest = pinned ? 0xFFC9D8FF : 0xFF8A92A3;
        Ui.icon(g, Ui.Icon.PIN, x + 2.5f, ry + 3, 7, Ui.lerp(rest, 0xFFC9D8FF, t));
        if (hov) pendingTooltip = pinned
            ? List.of("Pinned", "Shown on screen while this profile is on", "Click to unpin")
            : List.of("Pin to screen", "Show this binding on screen while", "this profile is on");
        if (clickable) {
            hits.add(new Hit(x, ry, 12, INSPECT_ROW_H - 2, () -> {
                reg.setPinned(b.getDescriptor(), b.getAction().getId(), !pinned);
                ConfigSerializer.save(KeyFlowMod.getProfileManager());
            }));
        }
        return x - 2;
    }

    /**
     * The name, then the mod it comes from in a quieter colour, after a small
     * gap. On a narrow row or without a mod only the name is drawn.
     */
    private static void nameAndMod(GuiGraphics g, String name, String mod,
                                   float x, float y, float room) {
        // With no room nothing is drawn at all.
        if (room <= 0) return;
        int nw = Ui.width(name);
        int sep = 6;
        int mw = mod == null || mod.isEmpty() ? 0 : Ui.width(mod);
        if (mw == 0 || room < 40) {
            Ui.textFit(g, name, x, y, (int) room, 0xFFE8ECF4, false);
            return;
        }
        // Both fit: the name gets its full width. Otherwise it gets the larger of 60% of the room
        // and what the mod leaves. With room 70, name 50 and mod 30, 86 > 70, so nameRoom =
        // max(42, 34) = 42. The mod then starts at x + 48 with 22 px.
        float nameRoom = nw + sep + mw <= room ? nw : Math.max(room * 0.6f, room - mw - sep);
        Ui.textFit(g, name, x, y, (int) nameRoom, 0xFFE8ECF4, false);
        float mx = x + Math.min(nw, nameRoom) + sep;
        // The mod is drawn only when more than 12 px remain for it.
        if (x + room - mx > 12) {
            Ui.textFit(g, mod, mx, y, (int) (x + room - mx), 0xFF8A92A3, false);
        }
    }

    private String modName(IAction action) {
        // Computed once per action id and reused across frames for the life of the window.
        return modNames.computeIfAbsent(action.getId(),
            id -> ActionExplorerModal.modNameOf(action));
    }

    /** The inspection narrowed to the rows that match the filter. */
    private KeyInspection.Result filtered(KeyInspection.Result r) {
        // Trimmed and lower-cased once here; an empty query returns the inspection unchanged.
        String q = filter.toString().trim().toLowerCase(java.util.Locale.ROOT);
        if (q.isEmpty()) return r;
        List<KeyBinding> active = new ArrayList<>();
        for (KeyBinding b : r.active()) {
            // An active binding matches on its name, its mod, its gesture label, or, for vanilla
            // key actions, the mapping's category name.
            if (matchesFilter(q, b.getAction().getDisplayName(), modName(b.getAction()),
                    VanillaKeybindClaimer.formatGestureLabel(b.getDescriptor()),
                    b.getAction() instanceof VanillaKeyAction v
                        ? VanillaKeybindClaimer.getCategoryName(v.getTargetKeyMappingName())
                        : null)) active.add(b);
        }
        List<KeyMapping> others = new ArrayList<>();
        for (KeyMapping km : r.others()) {
            if (matchesFilter(q, Component.m_237115_(km.m_90860_()).getString(),
                    ActionExplorerModal.modNameOf(km),
                    Component.m_237115_(km.m_90858_()).getString())) others.add(km);
        }
        List<KeyInspection.Moved> moved = new ArrayList<>();
        for (KeyInspection.Moved m : r.moved()) {
            if (matchesFilter(q, Component.m_237115_(m.mapping().m_90860_()).getString(),
                    ActionExplorerModal.modNameOf(m.mapping()),
                    Component.m_237115_(m.mapping().m_90858_()).getString())) moved.add(m);
        }
        // Clashes are passed through as they are; only the three row lists are narrowed.
        return new KeyInspection.Result(active, others, moved, r.clashes());
    }

    public static boolean matchesFilter(String query, String... texts) {
        // A null or blank query matches everything, and null texts are skipped. Matching is a
        // case-insensitive substring test: "inv" matches "Open Inventory".
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        if (q.isEmpty()) return true;
        for (String t : texts) if (t != null && t.toLowerCase(java.util.Locale.ROOT).contains(q)) return true;
        return false;
    }

    private void renderFilterField(GuiGraphics g, float x, float y, float w, int mx, int my) {
        int h = 13;
        Ui.field(g, x, y, w, h, filterFocused);
        Ui.icon(g, Ui.Icon.SEARCH, x + 4, y + 3, 7, filterFocused ? 0xFF9DBCFF : 0xFF8A92A3);
        float tx = x + 14;
        // The room leaves 14 px for the search icon, plus 14 for the clear button when there is
        // text, or 4 otherwise.
        float room = w - 14 - (filter.length() > 0 ? 14 : 4);
        // The caret shows in alternate 500 ms halves while the field has focus.
        boolean blink = filterFocused && System.currentTimeMillis() / 500L % 2 == 0;
        if (filter.length() == 0) {
            Ui.textFit(g, filterFocused ? "" : "Filter: action or mod", tx, y + 3,
                (int) room, 0xFF8A92A3, false);
            if (blink) Ui.roundRect(g, tx, y + 2, 1, 9, 0, 0xFF4F8BFF);
        } else {
            // The text is shortened to fit, and the caret is placed right after what is shown.
            String shown = Ui.fit(filter.toString(), (int) room - 2, false);
            Ui.text(g, shown, tx, y + 3, 0xFFFFFFFF);
            if (blink) Ui.roundRect(g, tx + Ui.width(shown) + 1, y + 2, 1, 9, 0, 0xFF4F8BFF);
            float cx = x + w - 13;
            boolean hov = Ui.hit(mx, my, cx, y, 13, h);
            Ui.icon(g, Ui.Icon.CLOSE, cx + 3, y + 3, 7,
                hov ? 0xFFE8ECF4 : 0xFF8A92A3);
            hits.add(new Hit(cx, y, 13, h, this::clearFilter));
        }
        // The field's own hit is 13 px narrower when the clear button is present, so clicks on the
        // clear button are never taken by it.
        hits.add(new Hit(x, y, w - (filter.length() > 0 ? 13 : 0), h,
            () -> filterFocused = true));
    }

    private void clearFilter() {
        // Clearing also drops focus and scrolls the inspector to its top, since the row count
        // changes.
        filter.setLength(0);
        filterFocused = false;
        inspectorScroll = 0;
    }

    /**
     * The four tabs. Combos wear a count chip when there are any, and the
     * modifier tab takes a shorter label when the row is too narrow.
     */
    private void renderTabs(GuiGraphics g, BindingRegistry reg, float y, int mx, int my) {
        float x = dx + PAD;
        float w = dw - PAD * 2;
        int combos = combosOnKey(reg).size();
        String[] labels = {"Taps", "Holds", "Combos", "Shift / Ctrl / Alt"};
        // Total width of all tabs, each label plus 16 px of padding, plus the combo chip. If that
        // exceeds the row, only the fourth label is shortened.
        int total = 0;
        for (String l : labels) total += Ui.widthBold(l) + 16;
        if (combos > 0) total += Ui.chipWidth(String.valueOf(combos)) + 3;
        if (total > w) labels[3] = "Modifiers";
        Ui.divider(g, x, y + 17, w);
        float tx = x;
        for (int i = 0; i < labels.length; i++) {
            boolean sel = i == activeTab;
            float tw = Ui.widthBold(labels[i]) + 16
                + (i == TAB_COMBOS && combos > 0 ? Ui.chipWidth(String.valueOf(combos)) + 3 : 0);
            boolean hov = Ui.hit(mx, my, tx, y, tw, 18);
            float t = Motion.hover("km#tab#" + i, hov);
            int color = sel ? 0xFFFFFFFF : Ui.lerp(0xFFA9B1C2, 0xFFE8ECF4, t);
            // The selected label is bold, and the chip's x uses the matching width so it stays
            // beside the drawn label.
            if (sel) Ui.textBold(g, labels[i], tx + 8, y + 4, color);
            else Ui.text(g, labels[i], tx + 8, y + 4, color);
            if (i == TAB_COMBOS && combos > 0) {
                Ui.chip(g, String.valueOf(combos),
                    tx + 8 + (sel ? Ui.widthBold(labels[i]) : Ui.width(labels[i])) + 3,
                    y + 3, 0x334F8BFF, 0, 0xFFC9D8FF);
            }
            if (sel) Ui.roundRect(g, tx + 4, y + 16, tw - 8, 2, 1, 0xFF4F8BFF);
            int idx = i;
            // Changing tab resets the list scroll, since tabs differ in length.
            hits.add(new Hit(tx, y, tw, 18, () -> {
                activeTab = idx;
                listScroll = 0;
            }));
            // Kept in index order so mouseDragged can use the position as the tab index.
            tabRects.add(new float[]{tx, y, tw, 18});
            tx += tw;
        }
    }

    private int listRowCount(BindingRegistry reg, int tab) {
        // The combo tab has one row per bound combo plus the add row.
        if (tab == TAB_COMBOS) return combosOnKey(reg).size() + 1;
        int n = 0;
        for (Row r : rows()) if (r.tabIndex() == tab) n++;
        return n;
    }

    private void renderList(GuiGraphics g, BindingRegistry reg, float y, int mx, int my) {
        listX = dx + PAD;
        listY = y;
        listW = dw - PAD * 2;
        // For example, four combos give 5 × 21 − 3 = 102 px; with listH 81 the greatest scroll is
        // 21.
        int full = listRowCount(reg, activeTab) * (ROW_H + ROW_GAP) - ROW_GAP;
        listMaxScroll = Math.max(0, (int) (full - listH));
        listScroll = Math.max(0, Math.min(listScroll, listMaxScroll));

        g.m_280588_((int) listX - 1, (int) listY - 1, (int) (listX + listW) + 1, (int) (listY + listH) + 1);
        float ry = listY - listScroll;

        if (activeTab == TAB_COMBOS) {
            for (InputDescriptor combo : combosOnKey(reg)) {
                comboRow(g, reg, combo, ry, mx, my);
                ry += ROW_H + ROW_GAP;
            }
            // The add row always comes last, after every combo.
            addComboRow(g, ry, mx, my);
        } else {
            for (Row row : rows()) {
                if (row.tabIndex() != activeTab) continue;
                gestureRow(g, reg, row, ry, mx, my);
                ry += ROW_H + ROW_GAP;
            }
        }

        g.m_280618_();

        /* Scrollbar, drawn outside the clip beside the list. */
        if (listMaxScroll > 0) {
            // The bar's share of the track is listH over the full height. With listH 81 and max
            // 21, frac ≈ 0.79, so the bar is about 64 px and moves through about 17 px as
            // listScroll goes from 0 to 21.
            float frac = listH / (listH + listMaxScroll);
            float barH = Math.max(8, listH * frac);
            float barY = listY + (listH - barH) * ((float) listScroll / listMaxScroll);
            Ui.roundRect(g, listX + listW + 3, barY, 2, barH, 1, 0x26FFFFFF);
        }
    }

    /** The Scroll cap offers its wheel gestures; every other key the gesture rows. */
    private List<Row> rows() {
        return keyCode == InputDescriptor.KEY_SCROLL_UP ? SCROLL_ROWS : ROWS;
    }

    private boolean inList(float ry) {
        // Like visible, but for list rows of ROW_H: only rows wholly in the viewport, with 1 px of
        // slack, take clicks and drops.
        return ry >= listY - 1 && ry + ROW_H <= listY + listH + 1;
    }

    /** One gesture row: its label, the clear, add and hold-trigger controls, and the action slot. */
    private void gestureRow(GuiGraphics g, BindingRegistry reg, Row row,
                            float ry, int mx, int my) {
        // Built from this key, the row's modifiers and its gesture; used both for lookups and as
        // the drop target.
        InputDescriptor desc = new InputDescriptor(
            row.type() == InteractionType.SCROLL_DOWN ? InputDescriptor.KEY_SCROLL_DOWN : keyCode, row.modifiers(), row.type());
        List<KeyBinding> all = reg != null ? reg.getBindings(desc) : Collections.emptyList();
        // A gesture whose first entry is an unbound marker shows as empty.
        boolean bound = !all.isEmpty() && !all.get(0).isUnbound();
        // The highlight follows the pointer while dragging. Under a sub-screen mx and my are −1,
        // so it never shows there.
        boolean dropTarget = draggedAction != null && Ui.hit(mx, my, listX, ry, listW, ROW_H);
        boolean clickable = inList(ry);
        // The label column is at most 96 px or 26% of the row; the action slot starts right after
        // it.
        float labelW = Math.min(96f, listW * 0.26f);

        if (dropTarget) Ui.glass(g, listX, ry, listW, ROW_H, 5, 0x1F4F8BFF, 0xFF6FA0FF);
        else if (bound) Ui.glass(g, listX, ry, listW, ROW_H, 5, 0x0AFFFFFF, 0x14FFFFFF);
        else Ui.slot(g, listX, ry, listW, ROW_H, 5);
        Ui.textFit(g, row.label(), listX + 8, ry + 5, (int) labelW - 8,
            bound ? 0xFFA9B1C2 : 0xFF8A92A3, false);
        // Only wholly visible rows accept drops. Single-tap rows, chord rows included because they
        // are single taps, stack the dropped action; every other gesture replaces what is there.
        if (clickable) drops.add(new Drop(listX, ry, listW, ROW_H, desc, row.type() == InteractionType.SINGLE_TAP));

        float right = listX + listW - 3;
        // Clear removes every binding on the gesture, iterating a copy because each removal
        // changes the registry.
        if (bound) {
            right = rowIcon(g, "km#row#clear#" + desc, Ui.Icon.CLOSE, right, ry, mx, my,
                clickable ? () -> { for (KeyBinding b : new ArrayList<>(all)) performUnbind(b); } : null, 0xFFFFB4B4);
        }
        /* Only a single tap can stack a second action. */
        if (row.type() == InteractionType.SINGLE_TAP && bound) {
            right = rowIcon(g, "km#row#add#" + desc, Ui.Icon.PLUS, right, ry, mx, my,
                clickable ? () -> openPicker(row.type(), desc, true) : null, 0xFFC9D8FF);
        }

        /* A bound hold shows when it fires, and a click switches it. */
        if (bound && row.type().isHold()) {
            // The trigger shown is the first binding's; a click flips every binding on the gesture
            // through toggleHoldTrigger.
            boolean onReach = all.get(0).getHoldTrigger()
                == KeyBinding.HoldTrigger.ON_REACH;
            String label = onReach ? "on reach" : "on release";
            float cw = Ui.chipWidth(label);
            float cx = right - cw;
            boolean hov = Ui.hit(mx, my, cx, ry + 3.5f, cw, 11);
            Ui.chip(g, label, cx, ry + 3.5f, hov ? 0x22FFFFFF : 0x16FFFFFF,
                0x14FFFFFF, onReach ? 0xFFFFD08A : 0xFF9DBCFF);
            if (hov) pendingTooltip = List.of(onReach ? "Fires on reach" : "Fires on release",
                onReach ? "When the hold bar fills" : "When you let go after holding",
                "Click to switch");
            if (clickable) hits.add(new Hit(cx, ry + 3.5f, cw, 11, () -> toggleHoldTrigger(desc)));
            right = cx - 4;
        }

        /* The action slot takes what is left of the row. */
        float sx = listX + labelW;
        float swid = right - sx - 2;
        actionSlot(g, "km#slot#" + desc, all, bound, sx, ry + 2, swid, 14, mx, my);
        // A click on the slot opens the picker in replace mode; the plus icon opens it in add
        // mode.
        if (clickable) hits.add(new Hit(sx, ry + 2, swid, 14, () -> openPicker(row.type(), desc, false)));
    }

    /**
     * The slot with the bound actions, led by their kind and followed by the
     * mod when it fits, or an add prompt when nothing is bound.
     */
    private void actionSlot(GuiGraphics g, String id, List<KeyBinding> all, boolean bound,
                            float x, float y, float w, float h, int mx, int my) {
        boolean hov = Ui.hit(mx, my, x, y, w, h);
        float t = Motion.hover(id, hov);
        if (bound) {
            Ui.glass(g, x, y, w, h, 4, Ui.lerp(0x1F4F8BFF, 0x334F8BFF, t), 0x594F8BFF);
            /* The kind is drawn at three quarters size, when the slot is wide enough. */
            String kind = kindOf(all.get(0).getAction()).toUpperCase(java.util.Locale.ROOT);
            float s = 0.75f;
            int kw = Math.round(Ui.widthBold(kind) * s);
            // The kind is shown only when the slot is wider than its scaled width plus 60 px.
            boolean showKind = w > kw + 60;
            float tx = x + 6;
            if (showKind) {
                g.m_280168_().m_85836_();
                // The pose is pushed, moved to the text position and scaled to 0.75, then popped,
                // so the scale does not reach later drawing.
                g.m_280168_().m_252880_(tx, y + (h - 6) / 2, 0);
                g.m_280168_().m_85841_(s, s, 1);
                Ui.textBold(g, kind, 0, 0, 0xFF9DBCFF);
                g.m_280168_().m_85849_();
                tx += kw + 6;
            }

            StringBuilder sb = new StringBuilder();
            for (KeyBinding b : all) {
                if (sb.length() > 0) sb.append(" + ");
                sb.append(b.getAction().getDisplayName());
            }
            String text = sb.toString();
            float room = (x + w) - tx - 6;
            // Stacked names are joined with " + ". The mod is offered only for a single binding.
            String mod = all.size() == 1 ? modName(all.get(0).getAction()) : null;
            // When name and mod both fit they are drawn in full; otherwise only the names are
            // drawn, shortened to the room.
            if (mod != null && Ui.width(text) + 6 + Ui.width(mod) <= room) {
                Ui.text(g, text, tx, y + (h - 8) / 2, 0xFFFFFFFF);
                Ui.text(g, mod, tx + Ui.width(text) + 6, y + (h - 8) / 2, Ui.alpha(0xFFFFFFFF, 0.55f));
            } else {
                Ui.textFit(g, text, tx, y + (h - 8) / 2, (int) room, 0xFFFFFFFF, false);
            }
        } else {
            if (t > 0) Ui.roundRect(g, x, y, w, h, 4, Ui.alpha(0x16FFFFFF, t));
            int c = Ui.lerp(0xFF8A92A3, 0xFFE8ECF4, t);
            Ui.icon(g, Ui.Icon.PLUS, x + 5, y + (h - 7) / 2, 7, c);
            Ui.text(g, "Add an action", x + 16, y + (h - 8) / 2, c);
        }
    }

    private float rowIcon(GuiGraphics g, String id, Ui.Icon icon, float right, float ry,
                          int mx, int my, Runnable action, int hoverColor) {
        // A 14 px icon 2 px below the row top, with the same right-to-left return convention as
        // smallIcon.
        float x = right - 14;
        boolean hov = Ui.hit(mx, my, x, ry + 2, 14, 14);
        float t = Motion.hover(id, hov);
        if (t > 0) Ui.roundRect(g, x, ry + 2, 14, 14, 3, Ui.alpha(0x26FFFFFF, t));
        Ui.icon(g, icon, x + 3.5f, ry + 5.5f, 7, Ui.lerp(0xFF8A92A3, hoverColor, t));
        if (action != null) hits.add(new Hit(x, ry + 2, 14, 14, action));
        return x - 2;
    }

    /** One bound combo that includes this key, marked with the link glyph. */
    private void comboRow(GuiGraphics g, BindingRegistry reg, InputDescriptor combo,
                          float ry, int mx, int my) {
        // reg is not null here: without a registry combosOnKey returns nothing, so no combo row is
        // drawn.
        List<KeyBinding> all = reg.getBindings(combo);
        boolean clickable = inList(ry);
        boolean dropTarget = draggedAction != null && Ui.hit(mx, my, listX, ry, listW, ROW_H);
        float labelW = Math.min(96f, listW * 0.26f);

        if (dropTarget) Ui.glass(g, listX, ry, listW, ROW_H, 5, 0x1F4F8BFF, 0xFF6FA0FF);
        else Ui.glass(g, listX, ry, listW, ROW_H, 5, 0x0AFFFFFF, 0x14FFFFFF);
        Ui.icon(g, Ui.Icon.LINK, listX + 7, ry + 5.5f, 7, 0xFF9DBCFF);
        Ui.textFit(g, VanillaKeybindClaimer.formatGestureLabel(combo),
            listX + 18, ry + 5, (int) labelW - 20, 0xFFC9D8FF, true);
        // Combos always replace on drop.
        if (clickable) drops.add(new Drop(listX, ry, listW, ROW_H, combo, false));

        float right = rowIcon(g, "km#combo#clear#" + combo, Ui.Icon.CLOSE, listX + listW - 3,
            ry, mx, my, clickable ? () -> {
                for (KeyBinding b : new ArrayList<>(all)) performUnbind(b);
            } : null, 0xFFFFB4B4);

        float sx = listX + labelW;
        float sw = right - sx - 2;
        // Unlike gesture rows, a combo counts as bound whenever it has any binding.
        actionSlot(g, "km#combo#slot#" + combo, all, !all.isEmpty(), sx, ry + 2, sw, 14, mx, my);
        // Clicking the slot opens the picker for this combo, which then replaces its action.
        if (clickable) hits.add(new Hit(sx, ry + 2, sw, 14, () -> pickComboAction(combo)));
    }

    private void addComboRow(GuiGraphics g, float ry, int mx, int my) {
        boolean hov = Ui.hit(mx, my, listX, ry, listW, ROW_H);
        float t = Motion.hover("km#combo#add", hov);
        Ui.roundRect(g, listX, ry, listW, ROW_H, 5, Ui.alpha(0x16FFFFFF, t));
        Ui.slot(g, listX, ry, listW, ROW_H, 5);
        int c = Ui.lerp(0xFF9DBCFF, 0xFFC9D8FF, t);
        Ui.icon(g, Ui.Icon.PLUS, listX + 8, ry + 5.5f, 7, c);
        // The label is shortened to the row width less 26 px, leaving room for the plus icon.
        Ui.textFit(g, "Add combo  (" + keyName + " + other keys, pressed together)",
            listX + 20, ry + 5, (int) listW - 26, c, false);
        /* The keys are recorded first, then the action is picked. */
        if (inList(ry)) hits.add(new Hit(listX, ry, listW, ROW_H,
            () -> comboRecorder = new ComboRecorder(keyCode, this::pickComboAction)));
    }

    // ── Note ──────────────────────────────────────────────────────────────────

    /** Height of the note box, zero when there is no note. */
    private static int noteHeight(List<String> note) {
        return note.isEmpty() ? 0 : note.size() * 10 + PAD;
    }

    private List<String> noteFor(KeyInspection.Result r, BindingRegistry reg, int tab) {
        String text = null;
        // A moved mapping takes priority over the tab notes on every tab, and only the first is
        // described, so it also sets every tab's height in render.
        if (!r.moved().isEmpty()) {
            KeyInspection.Moved m = r.moved().get(0);
            String name = Component.m_237115_(m.mapping().m_90860_()).getString();
            text = m.now().isEmpty()
                ? name + " is on " + keyName + " in Controls, but this profile removed it,"
                    + " so " + keyName + " won't trigger it."
                : name + " is on " + keyName + " in Controls, but this profile moved it to "
                    + VanillaKeybindClaimer.formatGestureLabel(m.now().get(0))
                    + ", so " + keyName + " alone won't trigger it.";
        } else if (tab == TAB_COMBOS) {
            // The combo window is read from TimingConfig on each call, so the note follows a
            // changed setting.
            text = "Only the combo fires. Keys in a combo wait "
                + TimingConfig.getComboWindowMs()
                + " ms to see if it is coming, then work as normal.";
        } else if (tab == TAB_HOLDS) {
            text = "A hold fires when its bar fills or when you let go, as each row says."
                + " Releasing before the first bar is a tap.";
        }
        if (text == null) return List.of();
        // The wrap width repeats dw's formula less padding and 28 px for the icon column. render
        // calls noteFor before dw is assigned, which is why it cannot read dw.
        return Ui.wrap(text, Math.min(440, Minecraft.m_91087_().m_91268_().m_85445_() - 16) - PAD * 2 - 28);
    }

    private void renderNote(GuiGraphics g, List<String> lines, float y, int h) {
        float x = dx + PAD;
        float w = dw - PAD * 2;
        Ui.glass(g, x, y, w, h, 5, 0x0AFFFFFF, 0x14FFFFFF);
        Ui.icon(g, Ui.Icon.INFO, x + 7, y + 5, 9, 0xFF9DBCFF);
        for (int i = 0; i < lines.size(); i++)
            Ui.text(g, lines.get(i), x + 22, y + 6 + i * 10, 0xFFA9B1C2);
    }

    // ── Footer ────────────────────────────────────────────────────────────────

    /**
     * Reset (a second click within three seconds confirms it), the drag hint
     * and Done.
     */
    private void renderFooter(GuiGraphics g, float y, int mx, int my) {
        float x = dx + PAD;
        // Armed while the clock read by Util.m_137550_() is below resetArmedUntil.
        boolean armed = Util.m_137550_() < resetArmedUntil;
        String resetLabel = armed ? "Click to confirm" : "Reset key";
        // The width is fixed to the longer label, so the button keeps its width when armed.
        float rw = Ui.width("Click to confirm") + 16;
        if (armed) {
            Ui.glass(g, x, y, rw, 18, 5, 0x4DFF6B6B, 0x4DFF7878);
            Ui.textCentered(g, resetLabel, x + rw / 2f, y + 5, 0xFFFFFFFF, false);
        } else if (Ui.button(g, "km#reset", x, y, rw, 18, resetLabel,
                Ui.Kind.DANGER, mx, my)) {
            pendingTooltip = List.of("Reset key",
                "Put " + keyName + " back to what Controls gives it",
                "and remove everything else on it");
        }
        // The first click arms until 3000 after it; a second click before then disarms and resets.
        // A click at t arms until t + 3000; a click at t + 1000 resets, while one at t + 4000 only
        // arms again.
        hits.add(new Hit(x, y, rw, 18, () -> {
            if (Util.m_137550_() < resetArmedUntil) {
                resetArmedUntil = 0;
                performResetKey();
            } else {
                resetArmedUntil = Util.m_137550_() + 3000;
            }
        }));

        float doneW = Ui.widthBold("Done") + 28;
        float doneX = dx + dw - PAD - doneW;
        Ui.button(g, "km#done", doneX, y, doneW, 18, "Done", Ui.Kind.PRIMARY, mx, my);
        hits.add(new Hit(doneX, y, doneW, 18, onClose));

        /* The hint sits between the two buttons, shortened or left out when it does not fit. */
        String hint = "Drag an action onto another gesture to move it";
        // If the hint fits the room between the buttons it is shown; otherwise the shorter text is
        // tried, and if that does not fit either, no hint is drawn.
        float room = doneX - (x + rw) - 16;
        if (Ui.width(hint) > room) hint = "Drag to move an action";
        if (Ui.width(hint) <= room)
            Ui.textCentered(g, hint, (x + rw + doneX) / 2, y + 5, 0xFF8A92A3, false);

        /* Tooltip last, so it is drawn over the footer. */
        if (pendingTooltip != null && picker == null && keyCap == null
                && comboRecorder == null && draggedAction == null) {
            Ui.tooltip(g, pendingTooltip, mx, my);
        }
        // Cleared each frame, so a tooltip shows only while something keeps setting it.
        pendingTooltip = null;
    }

    // ── Sub-screens and actions ───────────────────────────────────────────────

    private void openPicker(InteractionType type, InputDescriptor desc, boolean add) {
        // The registry is captured here; the callback writes to the one active when the picker
        // opened.
        BindingRegistry registry = KeyFlowMod.getActiveBindings();
        ActionRegistry actionRegistry = KeyFlowMod.getActionRegistry();
        Consumer<IAction> bind = action -> {
            if (registry != null) {
                // NullAction is the clear choice. In replace mode it unbinds everything on the
                // gesture; in add mode it does nothing.
                if (action instanceof NullAction) {
                    if (!add) for (KeyBinding b : new ArrayList<>(registry.getBindings(desc))) performUnbind(b);
                } else {
                    /* A vanilla mapping is bound in one place only: choosing it
                     * here takes it from wherever else it was bound. */
                    moveMappingHere(registry, action);
                    // Add mode stacks the action; replace mode removes everything on the gesture
                    // first.
                    if (add) registry.addBinding(new KeyBinding(desc, action));
                    else { registry.removeAll(desc); registry.setBinding(new KeyBinding(desc, action)); }
                    VanillaKeybindClaimer.getInstance().sync(KeyFlowMod.getActiveBindings());
                    ConfigSerializer.save(KeyFlowMod.getProfileManager());
                }
            }
            picker = null;
        };
        picker = new ActionDropdown(type, keyCode, actionRegistry, bind, () -> picker = null,
            () -> openMacroBuilder(bind));
        // The clear option is hidden when adding, or when there is nothing to clear.
        if (add || registry == null || registry.getBindings(desc).isEmpty()) picker.withoutClear();
    }

    /** For a vanilla key action, removes the other bindings of the same mapping. */
    private static void moveMappingHere(BindingRegistry registry, IAction action) {
        // Only vanilla key actions are affected, and a copy is walked because removal changes the
        // registry's list.
        if (action instanceof VanillaKeyAction vka) {
            String target = vka.getTargetKeyMappingName();
            for (KeyBinding existing : new ArrayList<>(registry.getAllBindings())) {
                if (existing.getAction() instanceof VanillaKeyAction e
                        && target.equals(e.getTargetKeyMappingName())) {
                    registry.remove(existing.getDescriptor(), action.getId());
                }
            }
        }
    }

    /** Opens the action picker for a recorded or existing combo. */
    private void pickComboAction(InputDescriptor combo) {
        // The recorder closes before the picker opens, so a finished recording leads straight to
        // choosing its action.
        comboRecorder = null;
        BindingRegistry registry = KeyFlowMod.getActiveBindings();
        Consumer<IAction> bind = action -> {
            if (registry != null) {
                if (action instanceof NullAction) {
                    for (KeyBinding b : new ArrayList<>(registry.getBindings(combo))) performUnbind(b);
                } else {
                    moveMappingHere(registry, action);
                    // A combo always holds one action: everything on it is removed before the new
                    // one is set.
                    registry.removeAll(combo);
                    registry.setBinding(new KeyBinding(combo, action));
                    VanillaKeybindClaimer.getInstance().sync(KeyFlowMod.getActiveBindings());
                    ConfigSerializer.save(KeyFlowMod.getProfileManager());
                }
            }
            picker = null;
        };
        picker = new ActionDropdown(InteractionType.COMBO, keyCode,
            KeyFlowMod.getActionRegistry(), bind, () -> picker = null, () -> openMacroBuilder(bind));
        // As in openPicker, the clear option is hidden when the combo has nothing bound.
        if (registry == null || registry.getBindings(combo).isEmpty()) picker.withoutClear();
    }

    /**
     * Replaces the picker with the macro builder; a saved macro is bound to the row as a picked
     * action would be.
     */
    private void openMacroBuilder(Consumer<IAction> bind) {
        picker = null;
        macroBuilder = new MacroBuilderModal(KeyFlowMod.getActionRegistry(), macro -> {
            macroBuilder = null;
            bind.accept(macro);
        }, () -> macroBuilder = null);
    }

    /**
     * Moves a binding to another key with the same modifiers and gesture; for
     * a vanilla key action the mapping's key in Controls moves with it.
     */
    private void rebindBinding(KeyBinding target, int newKeyCode) {
        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        // The capture prompt closes first, so it closes even when there is no registry.
        keyCap = null;
        if (reg == null) return;
        Minecraft mc = Minecraft.m_91087_();

        reg.remove(target.getDescriptor(), target.getAction().getId());
        // Modifiers, gesture, label, priority and hold trigger are kept and only the key changes: a
        // Shift double tap on this key becomes a Shift double tap on newKeyCode.
        InputDescriptor moved = new InputDescriptor(newKeyCode,
            target.getDescriptor().getModifiers(),
            target.getDescriptor().getInteractionType());
        reg.addBinding(new KeyBinding(moved, target.getAction(), target.getLabel(),
            target.getPriority(), target.getExplicitHoldTrigger()));

        if (target.getAction() instanceof VanillaKeyAction vka
                && mc.f_91066_ != null && mc.f_91066_.f_92059_ != null) {
            // The Controls mapping whose name matches gets the new key; the loop stops at the
            // first match.
            for (KeyMapping km : mc.f_91066_.f_92059_) {
                if (km.m_90860_().equals(vka.getTargetKeyMappingName())) {
                    km.m_90848_(VanillaKeybindClaimer.getInputKeyForDescriptorCode(newKeyCode));
                    VanillaKeybindClaimer.safeResetMapping();
                    mc.f_91066_.m_92169_();
                    break;
                }
            }
        }
        // The claimer acknowledges the changed vanilla keys before it syncs, and the profile is
        // saved last.
        VanillaKeybindClaimer.getInstance().acknowledgeVanillaKeys(reg);
        VanillaKeybindClaimer.getInstance().sync(reg);
        ConfigSerializer.save(KeyFlowMod.getProfileManager());
    }

    private void rebindMapping(KeyMapping km, int newKeyCode) {
        keyCap = null;
        Minecraft mc = Minecraft.m_91087_();
        // The mapping moves in Controls first. A single-tap binding on the new key is then added,
        // with an id of the same form drop builds.
        km.m_90848_(VanillaKeybindClaimer.getInputKeyForDescriptorCode(newKeyCode));
        VanillaKeybindClaimer.safeResetMapping();
        if (mc.f_91066_ != null) mc.f_91066_.m_92169_();

        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        if (reg != null) {
            InputDescriptor desc = new InputDescriptor(newKeyCode, 0, InteractionType.SINGLE_TAP);
            reg.addBinding(new KeyBinding(desc,
                new VanillaKeyAction("keyflow:vanilla:" + km.m_90860_(), km.m_90860_())));
            VanillaKeybindClaimer.getInstance().acknowledgeVanillaKeys(reg);
            VanillaKeybindClaimer.getInstance().sync(reg);
            ConfigSerializer.save(KeyFlowMod.getProfileManager());
        }
    }

    private void performUnbind(KeyBinding b) {
        BindingRegistry registry = KeyFlowMod.getActiveBindings();
        if (registry == null) return;
        // Only this action leaves this descriptor; other actions stacked on it stay.
        registry.remove(b.getDescriptor(), b.getAction().getId());
        VanillaKeybindClaimer.getInstance().sync(registry);
        ConfigSerializer.save(KeyFlowMod.getProfileManager());
    }

    private void performVanillaUnbind(KeyMapping km) {
        VanillaKeybindClaimer.getInstance().unbindKeyMappingPermanently(km.m_90860_(), KeyFlowMod.getActiveBindings());
    }

    /** Puts this key back to what Controls gives it and removes what the profile added. */
    private void performResetKey() {
        BindingRegistry registry = KeyFlowMod.getActiveBindings();
        if (registry == null) return;
        // Same order as the other edits: change, sync, then save.
        VanillaKeybindClaimer.getInstance().resetKey(registry, keyCode);
        VanillaKeybindClaimer.getInstance().sync(registry);
        ConfigSerializer.save(KeyFlowMod.getProfileManager());
    }

    /**
     * Binds the dragged action to the target gesture, adding to it or
     * replacing what is there, after removing the action from wherever else
     * it was bound.
     */
    private void drop(DraggedAction dragged, Drop target) {
        BindingRegistry registry = KeyFlowMod.getActiveBindings();
        if (registry == null) return;

        IAction action = dragged.action();
        // A dragged mapping becomes a vanilla key action with the same id form rebindMapping uses.
        if (action == null && dragged.keyMapping() != null) {
            String name = dragged.keyMapping().m_90860_();
            action = new VanillaKeyAction("keyflow:vanilla:" + name, name);
        }
        // A drag with no usable action, or with NullAction, does nothing.
        if (action == null || action instanceof NullAction) return;

        // Dragging moves rather than copies. A vanilla action leaves the other places that mapping
        // is bound; any other action leaves every descriptor carrying its id. A command on the tap
        // row dropped on the hold row is removed from the tap and then bound to the hold.
        if (action instanceof VanillaKeyAction) {
            moveMappingHere(registry, action);
        } else {
            String id = action.getId();
            for (KeyBinding existing : new ArrayList<>(registry.getAllBindings())) {
                if (existing.getAction().getId().equals(id))
                    registry.remove(existing.getDescriptor(), id);
            }
        }
        // Single-tap targets stack the action; other targets are emptied first.
        if (target.addsToExisting()) registry.addBinding(new KeyBinding(target.desc(), action));
        else { registry.removeAll(target.desc()); registry.setBinding(new KeyBinding(target.desc(), action)); }
        VanillaKeybindClaimer.getInstance().sync(KeyFlowMod.getActiveBindings());
        ConfigSerializer.save(KeyFlowMod.getProfileManager());
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    public boolean mouseClicked(double mx, double my, int button) {
        // Sub-screens are asked in precedence order and each one consumes the click.
        if (macroBuilder != null) {
            macroBuilder.mouseClicked(mx, my, button);
            return true;
        }
        if (comboRecorder != null) {
            /* A click adds the mouse button to the combo, unless it hits Cancel. */
            if (comboRecorder.cancelHit(mx, my)) comboRecorder = null;
            else comboRecorder.press(-100 - button, ComboRecorder.heldModifiers());
            return true;
        }
        if (keyCap != null) {
            if (keyCap.cancelHit(mx, my)) {
                keyCap = null;
            } else if (keyCap.inside(mx, my)) {
                keyCap.confirm(-100 - button);
            } else {
                /* A click outside the card cancels. */
                keyCap = null;
            }
            return true;
        }
        if (picker != null) {
            picker.mouseClicked(mx, my, button);
            return true;
        }
        // A click outside the window closes it before any hit is checked.
        if (!Ui.hit(mx, my, dx, dy, dw, dh)) {
            onClose.run();
            return true;
        }
        // Inside the window, only the left button acts; the others are swallowed.
        if (button != 0) return true;
        /* Any click on the window unfocuses the filter; clicking the field focuses it again. */
        filterFocused = false;
        // Searched from the end, so where rectangles overlap, the one added last during render
        // wins. A click on an inspector row only picks the action up; the next release decides
        // where it lands.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (Ui.hit(mx, my, h.x(), h.y(), h.w(), h.h())) {
                h.action().run();
                return true;
            }
        }
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        // Only a drag in progress uses the drag event; otherwise false leaves it to the caller.
        if (draggedAction == null) return false;
        /* Dragging over a tab switches to it, so every gesture row can be reached. */
        for (int i = 0; i < tabRects.size(); i++) {
            float[] r = tabRects.get(i);
            // Uses the tab rectangles of the last frame; the next render then lays out the new
            // tab's rows as drop targets.
            if (Ui.hit(mouseX, mouseY, r[0], r[1], r[2], r[3])) activeTab = i;
        }
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (comboRecorder != null) {
            comboRecorder.release(-100 - button);
            return true;
        }
        // A release with no drag is left to the caller.
        if (draggedAction == null) return false;
        DraggedAction dragged = draggedAction;
        // The drag is cleared before dropping, so a release outside every target simply cancels
        // it.
        draggedAction = null;
        // The first drop rectangle under the pointer, from the last frame, takes the action.
        for (Drop d : drops) {
            if (Ui.hit(mouseX, mouseY, d.x(), d.y(), d.w(), d.h())) {
                drop(dragged, d);
                break;
            }
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // The picker gets the wheel first, then the inspector, then the list. One notch of 1 moves
        // the inspector 15 px or the list 21 px, clamped to the greatest scroll. The event is
        // always consumed.
        if (macroBuilder != null) return macroBuilder.mouseScrolled(mouseX, mouseY, amount);
        if (picker != null) return picker.mouseScrolled(mouseX, mouseY, amount);
        if (Ui.hit(mouseX, mouseY, inspX, inspY, inspW, inspH) && inspMaxScroll > 0) {
            inspectorScroll = (int) Math.max(0, Math.min(inspMaxScroll, inspectorScroll - amount * INSPECT_ROW_H));
            return true;
        }
        if (Ui.hit(mouseX, mouseY, listX, listY, listW, listH) && listMaxScroll > 0) {
            listScroll = (int) Math.max(0, Math.min(listMaxScroll, listScroll - amount * (ROW_H + ROW_GAP)));
            return true;
        }
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (macroBuilder != null) return macroBuilder.keyPressed(keyCode, scanCode, modifiers);
        if (comboRecorder != null) {
            // Escape cancels the recording; any other key joins it with its GLFW modifier bits.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) comboRecorder = null;
            else comboRecorder.press(keyCode, modifiers);
            return true;
        }
        if (keyCap != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) keyCap = null;
            else keyCap.confirm(keyCode);
            return true;
        }
        // An open picker decides whether it consumed the key.
        if (picker != null) return picker.keyPressed(keyCode, scanCode, modifiers);
        /* Escape clears the filter before it closes the window. */
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (filter.length() > 0) clearFilter();
            else onClose.run();
            return true;
        }
        if (filterFocused) {
            // While the field has focus, Enter and Tab release it and Backspace edits it. Text
            // arrives through charTyped, and every other key is swallowed.
            switch (keyCode) {
                case GLFW.GLFW_KEY_ENTER -> filterFocused = false;
                case GLFW.GLFW_KEY_TAB -> filterFocused = false;
                case GLFW.GLFW_KEY_KP_ENTER -> filterFocused = false;
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    // Ctrl+Backspace empties the field; plain Backspace removes one character.
                    // Either way the inspector returns to its top.
                    if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0)
                        filter.setLength(0);
                    else if (filter.length() > 0)
                        filter.setLength(filter.length() - 1);
                    inspectorScroll = 0;
                }
                default -> { /* swallowed while the field has the keyboard */ }
            }
            return true;
        }
        /* "/" or Ctrl+F focuses the filter. */
        if (keyCode == GLFW.GLFW_KEY_SLASH
                || (keyCode == GLFW.GLFW_KEY_F
                    && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0)) {
            // swallowSlash is set only for "/", whose typed character arrives next through
            // charTyped.
            filterFocused = true;
            swallowSlash = keyCode == GLFW.GLFW_KEY_SLASH;
            return true;
        }
        // Other keys are left to the caller.
        return false;
    }

    public boolean keyReleased(int keyCode) {
        // Key releases only matter to the combo recorder.
        if (comboRecorder != null) { comboRecorder.release(keyCode); return true; }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        // The recorder and the capture prompt take no text.
        if (comboRecorder != null) return true;
        if (keyCap != null) return true;
        if (macroBuilder != null) return macroBuilder.charTyped(codePoint, modifiers);
        if (picker != null) return picker.charTyped(codePoint, modifiers);
        /* The "/" that focused the filter is not typed into it. */
        if (swallowSlash) {
            swallowSlash = false;
            // One-shot: the flag is cleared by the next character whether or not it is "/".
            if (codePoint == '/') return true;
        }
        // Input is refused when the field lacks focus, for control characters, and once 40
        // characters are reached. false leaves the character to the caller.
        if (!filterFocused || codePoint < ' ' || filter.length() >= 40) return false;
        filter.append(codePoint);
        inspectorScroll = 0;
        return true;
    }

    // ── Overlays ──────────────────────────────────────────────────────────────

    /**
     * Draws a centred card over everything and leaves the pose pushed; the
     * caller pops it when done.
     */
    private static float[] overlayCard(GuiGraphics g, Minecraft mc, float w, float h) {
        // The pose is pushed and raised to z 350, above the drag label's 300, and the card is
        // centred on whole pixels. The caller's render pops the pose.
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 350.0F);
        Ui.scrim(g, sw, sh);
        float x = Math.round((sw - w) / 2.0f);
        float y = Math.round((sh - h) / 2.0f);
        Ui.window(g, x, y, w, h);
        return new float[]{x, y, w, h};
    }

    /**
     * Records one combo: every key that goes down joins the set, and the
     * combo is reported once all of them are released.
     */
    static final class ComboRecorder {
        private final int ownKey;
        private final Consumer<InputDescriptor> onRecorded;
        /**
         * down holds the keys held now, in press order; recorded is the sorted chord that will be
         * reported.
         */
        private final Set<Integer> down = new LinkedHashSet<>();
        private final Set<Integer> recorded = new java.util.TreeSet<>();
        /**
         * Modifier bits from the press that last set recorded, masked to the three used bits.
         */
        private int mods;
        /** Shown when a press or release was refused. */
        private String message;
        /**
         * All zeros until the first render, so before that cancelHit never matches.
         */
        private float[] cancel = new float[4];

        ComboRecorder(int ownKey, Consumer<InputDescriptor> onRecorded) {
            this.ownKey = ownKey;
            this.onRecorded = onRecorded;
        }

        /**
         * The same bits as the row modifiers: 1, 2 and 4, which the chord labels call Shift, Ctrl
         * and Alt.
         */
        static int heldModifiers() {
            int m = 0;
            if (Screen.m_96638_()) m |= InputDescriptor.MOD_SHIFT;
            if (Screen.m_96637_()) m |= InputDescriptor.MOD_CTRL;
            if (Screen.m_96639_()) m |= InputDescriptor.MOD_ALT;
            return m;
        }

        boolean cancelHit(double mx, double my) {
            return Ui.hit(mx, my, cancel[0], cancel[1], cancel[2], cancel[3]);
        }

        void press(int key, int glfwMods) {
            // Keys that InputDescriptor.canBeComboMember rejects are ignored entirely.
            if (!InputDescriptor.canBeComboMember(key)) return;
            // The first press after everything was released starts a fresh recording.
            if (down.isEmpty()) { recorded.clear(); message = null; }
            down.add(key);
            // A fourth key sets the message and leaves recorded as it was. It stays in down, so
            // its release is still tracked.
            if (down.size() > InputDescriptor.MAX_COMBO_MEMBERS) {
                message = "At most 3 keys";
                return;
            }
            // recorded follows down only while down is at least as large. With A, B and C held,
            // recorded is {A, B, C}. Releasing C and pressing D gives down {A, B, D} of size 3, so
            // recorded becomes {A, B, D}. Releasing keys alone never shrinks it.
            if (down.size() >= recorded.size()) {
                /* Growing: another key came down, so the recorded set follows. */
                recorded.clear();
                recorded.addAll(down);
                mods = glfwMods & 7;
            }
        }

        void release(int key) {
            // Unknown keys are ignored, and nothing is reported until the last held key goes up.
            if (!down.remove(key) || !down.isEmpty()) return;
            // A single key is refused with a message, and the next press starts over.
            if (recorded.size() < 2) {
                message = "A combo needs two or more keys held together";
                recorded.clear();
                return;
            }
            // The chord is reported in sorted key order because recorded is a TreeSet.
            onRecorded.accept(InputDescriptor.combo(
                recorded.stream().mapToInt(Integer::intValue).toArray(), mods));
        }

        void render(GuiGraphics g, Minecraft mc) {
            float[] c = overlayCard(g, mc,
                Math.min(300, mc.m_91268_().m_85445_() - 16), 124);
            float x = c[0];
            float y = c[1];
            float w = c[2];

            Ui.textBold(g, "New combo", x + 12, y + 10, 0xFFE8ECF4);
            Ui.text(g, "Press up to 3 keys or mouse buttons together", x + 12, y + 21, 0xFFA9B1C2);

            // While one to three keys are held they are shown live; otherwise the recorded chord
            // is shown.
            Set<Integer> shown = !down.isEmpty() && down.size()
                <= InputDescriptor.MAX_COMBO_MEMBERS ? down : recorded;
            List<String> names = new ArrayList<>();
            for (int k : new java.util.TreeSet<>(shown))
                names.add(VanillaKeybindClaimer.keyName(k));

            // The prefix lists Ctrl, then Alt, then Shift, from the recorded bits.
            String prefix = ((mods & InputDescriptor.MOD_CTRL) != 0 ? "Ctrl + " : "")
                + ((mods & InputDescriptor.MOD_ALT) != 0 ? "Alt + " : "")
                + ((mods & InputDescriptor.MOD_SHIFT) != 0 ? "Shift + " : "");

            float boxY = y + 36;
            float boxH = 50;
            Ui.glass(g, x + 12, boxY, w - 24, boxH, 6, Ui.alpha(0xFF4F8BFF, 0.06f), 0x594F8BFF);

            // One empty slot follows the names until there are three, with never fewer than two
            // slots: 0 names give 2 slots, 1 gives 2, 2 give 3 and 3 give 3.
            int slots = Math.max(2, Math.min(InputDescriptor.MAX_COMBO_MEMBERS,
                names.size() + (names.size() < InputDescriptor.MAX_COMBO_MEMBERS ? 1 : 0)));
            float capH = 26;
            float gap = 14;
            float[] capW = new float[slots];
            float total = Ui.width(prefix);
            for (int i = 0; i < slots; i++) {
                capW[i] = i < names.size() ? Math.max(capH, Ui.widthBold(names.get(i)) + 14) : capH;
                total += capW[i] + (i > 0 ? gap : 0);
            }
            // The row of prefix, caps and gaps is centred in the card.
            float kx = x + (w - total) / 2;
            float ky = boxY + 7;
            if (!prefix.isEmpty()) {
                Ui.text(g, prefix, kx, ky + 9, 0xFFC9D8FF);
                kx += Ui.width(prefix);
            }
            for (int i = 0; i < slots; i++) {
                if (i > 0) {
                    Ui.textCentered(g, "+", kx + gap / 2f, ky + 9,
                        i < names.size() ? 0xFF9DBCFF : 0xFF8A92A3, true);
                    kx += gap;
                }
                if (i < names.size()) {
                    Ui.glass(g, kx, ky, capW[i], capH, 5, 0x4D4F8BFF, 0xFF6FA0FF);
                    Ui.textCentered(g, names.get(i), kx + capW[i] / 2f, ky + 9, 0xFFFFFFFF, true);
                } else {
                    Ui.slot(g, kx, ky, capW[i], capH, 5);
                }
                kx += capW[i];
            }

            // The hint is, in order: the refusal message, an example while nothing is held,
            // "Recorded" once everything is up, or a prompt to let go.
            String hint = message != null ? message
                : names.isEmpty() ? "e.g. " + VanillaKeybindClaimer.keyName(ownKey)
                    + (ownKey == GLFW.GLFW_KEY_F ? " + G" : " + F")
                : down.isEmpty() ? "Recorded" : "Let go to choose the action";
            Ui.textCentered(g, hint, x + w / 2f, boxY + boxH - 13,
                message != null ? 0xFFFFB4B4 : 0xFFA9B1C2, false);

            float bw = Ui.width("Cancel") + 20;
            // Cancel is placed from the card's fixed 124 px height, at y + 96 and 16 px tall.
            // Passing −1 mouse coordinates keeps it unhighlighted.
            cancel = new float[]{x + w - 12 - bw, y + 124 - 12 - 18 + 2, bw, 16};
            Ui.button(g, "km#rec#cancel", cancel[0], cancel[1], bw, cancel[3], "Cancel", Ui.Kind.SECONDARY, -1.0, -1.0);
            Ui.text(g, "Esc to cancel", x + 12, cancel[1] + 4, 0xFF8A92A3);
            // Pops the pose pushed by overlayCard.
            g.m_280168_().m_85849_();
        }
    }

    /** Prompt that captures one key, or a mouse button clicked inside the card. */
    private static final class KeyCapturePicker {

        private final String title;
        private final java.util.function.IntConsumer onCapture;

        private float[] cancel = new float[4];
        /**
         * Zero until the first render. A click before then fails inside, so mouseClicked treats it
         * as outside and cancels.
         */
        private float[] card = new float[4];

        KeyCapturePicker(String title, java.util.function.IntConsumer onCapture) {
            this.title = title;
            this.onCapture = onCapture;
        }

        void confirm(int glfwKey) {
            // Keys arrive as GLFW codes and mouse buttons as −100 − button; the callbacks given by
            // the window close the prompt.
            onCapture.accept(glfwKey);
        }

        boolean cancelHit(double mx, double my) {
            return Ui.hit(mx, my, cancel[0], cancel[1], cancel[2], cancel[3]);
        }

        boolean inside(double mx, double my) {
            return Ui.hit(mx, my, card[0], card[1], card[2], card[3]);
        }

        void render(GuiGraphics g, Minecraft mc) {
            float[] c = overlayCard(g, mc, Math.min(260, mc.m_91268_().m_85445_() - 16), 70);
            // Kept so inside can tell clicks on the card from clicks around it.
            card = c;
            float x = c[0];
            float y = c[1];
            float w = c[2];

            Ui.textFit(g, title, x + 12, y + 10, (int) w - 24, 0xFFE8ECF4, true);
            Ui.text(g, "Press a key, or click here for a mouse button", x + 12, y + 22, 0xFFA9B1C2);

            float bw = Ui.width("Cancel") + 20;
            // Cancel sits at y + 44 on the 70 px card.
            cancel = new float[]{x + w - 12 - bw, y + 70 - 10 - 18 + 2, bw, 16};
            Ui.button(g, "km#cap#cancel", cancel[0], cancel[1], bw, cancel[3], "Cancel",
                Ui.Kind.SECONDARY, -1.0, -1.0);
            Ui.text(g, "Esc to cancel", x + 12, cancel[1] + 4, 0xFF8A92A3);
            // Pops the pose pushed by overlayCard.
            g.m_280168_().m_85849_();
        }
    }
}
