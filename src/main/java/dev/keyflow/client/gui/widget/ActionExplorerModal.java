/*
 * Builds a searchable, filterable list of every vanilla key mapping plus every other registered
 * action, draws it as a modal with a nested rebind dialog, and routes mouse, key, character and
 * scroll events back into that state. The constructor and refreshActionList fill allEntries from
 * the registries, and updateSearchFilter narrows them into filteredEntries by chip and query.
 * render lays out the modal and records clickable rectangles as Hit records, which mouseClicked
 * later replays. Opening the dialog sets rebindingEntry, which freezes the backdrop and diverts
 * all input until Save, Unbind, Cancel, Escape or an outside click clears it. Save and Unbind edit
 * the active BindingRegistry, sync vanilla keys, save the config and rebuild the list.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.ActionRegistry;
import dev.keyflow.action.built_in.NullAction;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.api.action.IAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

/**
 * The "Search actions" modal, drawn with {@link Ui} / {@link Motion}:
 * <ul>
 *   <li>A text-entry field (drawn with {@link Ui#field}), fed by
 *       {@code charTyped}/{@code keyPressed} one character at a time.</li>
 *   <li>Category chips that narrow the list, and a per-row Rebind button that
 *       opens a key/gesture dialog.</li>
 *   <li>{@link #mouseClicked} consumes every pointer event itself.</li>
 * </ul>
 * Search matches the action name, its category, the resolved owning mod, the
 * mapping name, and the current key/gesture a row is bound to.
 */
public final class ActionExplorerModal {

    /**
     * Used to look up existing vanilla-mapping actions, to take new VanillaKeyAction instances and
     * to list the actions for the custom rows.
     */
    private final ActionRegistry actionRegistry;
    /**
     * Run by the close icon, by a click outside the modal, and by Escape on an empty query.
     */
    private final Runnable onClose;
    /**
     * Given a key code to light up; it may be null, and every call site checks for that first.
     */
    private final java.util.function.Consumer<Integer> onHighlightKeyOnVirtualKeyboard;

    /**
     * One row of the list. currentBinding is a snapshot taken when refreshActionList ran, so it
     * stays stale until the list is rebuilt. mappingName is null for non-vanilla actions, which
     * also tells commitUnbind not to touch a vanilla mapping.
     */
    public record ActionEntry(
        IAction action,
        String mappingName,
        String displayName,
        String categoryName,
        String modName,
        KeyBinding currentBinding
    ) {}

    /**
     * The query text, capped at 40 characters by charTyped; it is trimmed and lowercased only when
     * filtering.
     */
    private final StringBuilder searchInput = new StringBuilder();
    /**
     * Every row, sorted by display name; refreshActionList rebuilds it in full.
     */
    private final List<ActionEntry> allEntries = new ArrayList<>();
    /**
     * The rows actually drawn, derived from allEntries and rebuilt on every query, chip or
     * registry change.
     */
    private final List<ActionEntry> filteredEntries = new ArrayList<>();
    /**
     * Index into CATEGORY_FILTERS. updateSearchFilter tests the numbers 1 to 5 directly, so the
     * array order must not change without updating it there; 0 applies no category test.
     */
    private int selectedFilterCategory = 0;
    private static final String[] CATEGORY_FILTERS = {
        "All", "Combat", "Movement", "Inventory", "Mods", "Unbound"
    };

    /**
     * Modal bounds, recomputed on each render and read by mouseClicked for the outside-click test
     * and by mouseScrolled for the list height.
     */
    private int modalX;
    private int modalY;
    private int modalW;
    private int modalH;
    /**
     * Pixels the list is scrolled by; clamped to 0..maxScroll in render and mouseScrolled, and
     * reset to 0 whenever the filter runs.
     */
    private int scrollOffset = 0;
    /**
     * Header height down to the top of the list. Together with FTR_H it sets the list height, e.g.
     * 340 − 70 − 22 = 248 for a full-size modal.
     */
    private static final int HDR_H = 70;
    private static final int FTR_H = 22;
    /**
     * Row pitch; each row is drawn 3 px shorter, leaving a gap between rows.
     */
    private static final int ROW_H = 22;

    // Direct gesture rebinding dialog
    private ActionEntry rebindingEntry = null;
    /**
     * -1 means no key yet and keeps Save disabled. Keyboard keys store their GLFW code, and a
     * mouse click on the key well stores -100 minus the button, e.g. -101 for button 1.
     */
    private int capturedKeyCode = -1;
    /**
     * Together with capturedModifiers, this is the gesture the dialog will save; each option
     * button sets both.
     */
    private InteractionType capturedGesture = InteractionType.SINGLE_TAP;
    private int capturedModifiers = 0;
    /**
     * Selects which row of the OPTION_ tables is shown: 0 taps, 1 holds, 2 modifiers.
     */
    private int rebindTab = 0;

    public ActionExplorerModal(ActionRegistry actionRegistry, Runnable onClose,
                               java.util.function.Consumer<Integer> onHighlightKeyOnVirtualKeyboard) {
        this.actionRegistry = actionRegistry;
        this.onClose = onClose;
        this.onHighlightKeyOnVirtualKeyboard = onHighlightKeyOnVirtualKeyboard;
        // Fills the list straight away, so the first render already has rows and a count.
        refreshActionList();
    }

    /**
     * Regenerates the list of searchable entries from all registered Minecraft KeyMappings
     * plus every other registered action.
     */
    public void refreshActionList() {
        // Rebuilt from scratch so that removed mappings or actions don't linger.
        allEntries.clear();
        Minecraft mc = Minecraft.m_91087_();
        BindingRegistry bindings = KeyFlowMod.getActiveBindings();

        // Skips the vanilla part when mc, mc.f_91066_ or its f_92059_ array is null, leaving only
        // custom rows.
        if (mc != null && mc.f_91066_ != null && mc.f_91066_.f_92059_ != null) {
            for (KeyMapping km : mc.f_91066_.f_92059_) {
                String mappingName = km.m_90860_();
                String actionId = "keyflow:vanilla:" + mappingName;
                // Each mapping is tied to an action id built from its name, so the same mapping
                // reuses the same action across refreshes.
                IAction action = actionRegistry.getAction(actionId);
                
                if (action == null) {
                    // Registers an action for any mapping that has none, so the row can be bound
                    // and later lookups by id find it.
                    action = new VanillaKeyAction(actionId, mappingName);
                    actionRegistry.registerOrReplace(action);
                }

                String dispName = VanillaKeybindClaimer.getActionDisplayName(mappingName);
                String catName = VanillaKeybindClaimer.getCategoryName(mappingName);
                String modName = resolveModNameFromCategory(km.m_90858_(), mappingName);

                // Finds the first binding whose VanillaKeyAction targets this mapping by name.
                // This is a linear scan per mapping, so the cost grows with mappings times
                // bindings.
                KeyBinding curBinding = null;
                if (bindings != null) {
                    for (KeyBinding b : bindings.getAllBindings()) {
                        if (b.getAction() instanceof VanillaKeyAction vka && mappingName.equals(vka.getTargetKeyMappingName())) {
                            curBinding = b;
                            break;
                        }
                    }
                }

                allEntries.add(new ActionEntry(action, mappingName, dispName, catName, modName, curBinding));
            }
        }

        // Add custom/non-vanilla actions
        for (IAction other : actionRegistry.getAllActions()) {
            // Vanilla actions already have rows from the loop above, and NullAction entries get no
            // row.
            if (!(other instanceof VanillaKeyAction) && !(other instanceof NullAction)) {
                KeyBinding curBinding = null;
                if (bindings != null) {
                    for (KeyBinding b : bindings.getAllBindings()) {
                        // Custom rows match bindings by action id rather than by mapping name.
                        if (b.getAction().getId().equals(other.getId())) {
                            curBinding = b;
                            break;
                        }
                    }
                }
                // Custom actions carry no mapping name, a fixed category and a fixed mod label, so
                // the Mods chip always keeps them.
                allEntries.add(new ActionEntry(other, null, other.getDisplayName(), "Custom Actions", "OmniKey", curBinding));
            }
        }

        // Sort fully alphabetically by action name (A-Z)
        allEntries.sort(Comparator.comparing(ActionEntry::displayName, String.CASE_INSENSITIVE_ORDER));

        // Applies the current query and chip to the fresh list and resets scrolling.
        updateSearchFilter();
    }

    /**
     * Resolves the owning mod name of an action. Checks known mod keybinding
     * patterns (Barrel Roll, Curios, ParCool, etc.) first, then falls back to
     * the mapping's category name.
     */
    public static String modNameOf(IAction action) {
        // Vanilla-family actions resolve through their target KeyMapping. If that is null, only
        // the mapping name feeds the pattern match.
        if (action instanceof VanillaKeyAction vka) {
            KeyMapping km = vka.getTargetKeyMapping();
            return modNameOf(km != null ? km.m_90858_() : null, vka.getTargetKeyMappingName());
        }
        // Any other action gets the same fixed label as the custom rows.
        return "OmniKey";
    }

    /** The resolved, human-readable owning mod for a vanilla-family key mapping. */
    public static String modNameOf(KeyMapping km) {
        return modNameOf(km.m_90858_(), km.m_90860_());
    }

    private static String modNameOf(String categoryKey, String mappingName) {
        return resolveModNameFromCategory(categoryKey, mappingName);
    }

    /**
     * Two-tier mod name detection:
     * 1. Check if the category key and mapping name match known mod-specific patterns.
     * 2. Fall back to the category name of the mapping.
     */
    private static String resolveModNameFromCategory(String categoryKey, String mappingName) {
        // Joins the category key and mapping name with a space and lowercases them with
        // Locale.ROOT, so the fragment tests below ignore case and a null part counts as empty.
        String combined = ((categoryKey != null ? categoryKey : "") + " " +
                           (mappingName != null ? mappingName : "")).toLowerCase(Locale.ROOT);

        // The groups are tested in order and the first hit wins, so a fragment in an earlier group
        // shadows later ones; for example, a name containing "trigger" resolves here even if it
        // also contains a later group's fragment.
        if (combined.contains("invincible") || combined.contains("dmc") || combined.contains("devil") ||
            combined.contains("judgement") || combined.contains("yamato") || combined.contains("rebellion") ||
            combined.contains("trigger")) {
            return "Devil Minecraft";
        }
        if (combined.contains("epicfight") || combined.contains("epic_fight") || combined.contains("epicskills") ||
            combined.contains("efn")) {
            return "Epic Fight";
        }
        if (combined.contains("curios") || combined.contains("curio")) {
            return "Curios";
        }
        if (combined.contains("parcool")) {
            return "ParCool";
        }
        if (combined.contains("barrel_roll") || combined.contains("barrelroll") || combined.contains("barrel")) {
            return "Do A Barrel Roll";
        }
        if (combined.contains("irons_spellbooks") || combined.contains("spellbooks")) {
            return "Iron's Spells";
        }
        if (combined.contains("mekanism")) {
            return "Mekanism";
        }
        if (combined.contains("jei") || combined.contains("justenoughitems")) {
            return "JEI";
        }
        if (combined.contains("xaero")) {
            return "Xaero's Maps";
        }
        if (combined.contains("controlling")) {
            return "Controlling";
        }
        if (combined.contains("keyflow") || combined.contains("omnikey")) {
            return "OmniKey";
        }

        // When no fragment matches, the row's mod column shows the mapping's category name
        // instead.
        return VanillaKeybindClaimer.getCategoryName(mappingName);
    }

    /**
     * Rebuilds filteredEntries from allEntries. The selected chip is tested first, then the query,
     * and an entry must pass both; an empty query keeps every entry the chip allows.
     */
    public void updateSearchFilter() {
        filteredEntries.clear();
        String query = searchInput.toString().trim().toLowerCase(Locale.ROOT);

        for (ActionEntry entry : allEntries) {
            // Each chip index maps to one predicate; index 4 keeps rows whose mod name isn't one
            // of the vanilla category names.
            if (selectedFilterCategory == 1 && !isCombatCategory(entry)) continue;
            if (selectedFilterCategory == 2 && !isMovementCategory(entry)) continue;
            if (selectedFilterCategory == 3 && !isInventoryCategory(entry)) continue;
            if (selectedFilterCategory == 4 && isVanillaCategory(entry)) continue;
            // The Unbound chip keeps rows with no binding at all as well as rows whose binding
            // reports itself unbound.
            if (selectedFilterCategory == 5 && entry.currentBinding() != null && !entry.currentBinding().isUnbound()) continue;

            if (query.isEmpty()) {
                filteredEntries.add(entry);
                continue;
            }

            // Unbound rows can be found by the word "unbound" and bound rows by their gesture
            // label, so typing a key name finds whatever uses that key.
            String bindingLabel = entry.currentBinding() != null
                    ? VanillaKeybindClaimer.formatGestureLabel(entry.currentBinding().getDescriptor()).toLowerCase(Locale.ROOT)
                    : "unbound";

            if (entry.displayName().toLowerCase(Locale.ROOT).contains(query) ||
                entry.categoryName().toLowerCase(Locale.ROOT).contains(query) ||
                entry.modName().toLowerCase(Locale.ROOT).contains(query) ||
                (entry.mappingName() != null && entry.mappingName().toLowerCase(Locale.ROOT).contains(query)) ||
                bindingLabel.contains(query)) {
                filteredEntries.add(entry);
            }
        }

        // A new result set starts at the top; render clamps the offset anyway.
        scrollOffset = 0;

        // Keyboard-driven search: if the query matched a bound action, light up
        // its key on the virtual keyboard.
        if (!query.isEmpty() && onHighlightKeyOnVirtualKeyboard != null) {
            // Only the first bound match in sorted order is highlighted; with no bound match the
            // highlight is cleared (key code 0, as on close).
            int keyCode = 0;
            for (ActionEntry e : filteredEntries) {
                if (e.currentBinding() != null && !e.currentBinding().isUnbound()) {
                    keyCode = e.currentBinding().getDescriptor().getKeyCode();
                    break;
                }
            }
            onHighlightKeyOnVirtualKeyboard.accept(keyCode);
        }
    }

    /**
     * Substring tests over the joined category, name, mod and mapping text, so any word that
     * merely contains a fragment counts.
     */
    private boolean isCombatCategory(ActionEntry e) {
        String s = (e.categoryName() + " " + e.displayName() + " " + e.modName() + " " +
            (e.mappingName() != null ? e.mappingName() : "")).toLowerCase(Locale.ROOT);
        return s.contains("combat") || s.contains("attack") || s.contains("fight") ||
            s.contains("sword") || s.contains("weapon") || s.contains("magic") ||
            s.contains("skill") || s.contains("ability") || s.contains("spell") ||
            s.contains("trigger") || s.contains("guard") || s.contains("parry") ||
            s.contains("dodge") || s.contains("strike") || s.contains("slash") ||
            s.contains("shoot") || s.contains("target") || s.contains("devil") ||
            s.contains("dmc") || s.contains("form") || s.contains("combo") ||
            s.contains("special") || s.contains("ultimate") || s.contains("charge") ||
            s.contains("cast");
    }

    /**
     * Uses the same joined text as the combat test. Because matching is by substring, a row can
     * pass several chips; e.g. text containing "backpack" passes here through "back" and also
     * passes the inventory test.
     */
    private boolean isMovementCategory(ActionEntry e) {
        String s = (e.categoryName() + " " + e.displayName() + " " + e.modName() + " " +
            (e.mappingName() != null ? e.mappingName() : "")).toLowerCase(Locale.ROOT);
        return s.contains("movement") || s.contains("walk") || s.contains("sprint") ||
            s.contains("jump") || s.contains("sneak") || s.contains("crouch") ||
            s.contains("roll") || s.contains("parkour") || s.contains("crawl") ||
            s.contains("slide") || s.contains("fly") || s.contains("thrust") ||
            s.contains("dash") || s.contains("glide") || s.contains("vault") ||
            s.contains("climb") || s.contains("forward") || s.contains("back") ||
            s.contains("left") || s.contains("right") || s.contains("strafe") ||
            s.contains("barrel");
    }

    /**
     * Uses the same substring approach over the same joined text as the other chip tests.
     */
    private boolean isInventoryCategory(ActionEntry e) {
        String s = (e.categoryName() + " " + e.displayName() + " " + e.modName() + " " +
            (e.mappingName() != null ? e.mappingName() : "")).toLowerCase(Locale.ROOT);
        return s.contains("inventory") || s.contains("item") || s.contains("hotbar") ||
            s.contains("drop") || s.contains("curios") || s.contains("curio") ||
            s.contains("backpack") || s.contains("storage") || s.contains("chest") ||
            s.contains("swap") || s.contains("pick") || s.contains("offhand") ||
            s.contains("mainhand") || s.contains("craft") || s.contains("container");
    }

    /**
     * Makes exact comparisons against the mod column, which for unmatched mappings is the category
     * name from VanillaKeybindClaimer, so only rows whose category resolved to one of these four
     * names count as vanilla.
     */
    private boolean isVanillaCategory(ActionEntry e) {
        String m = e.modName().toLowerCase(Locale.ROOT);
        return m.equals("minecraft") || m.equals("general") ||
               m.equals("movement") || m.equals("gameplay");
    }

    /**
     * A clickable rectangle recorded while drawing; a null action marks the dialog's key well,
     * which mouseClicked handles specially.
     */
    private record Hit(float x, float y, float w, float h, Runnable action) {}

    /**
     * Rebuilt every frame by render and renderEntry, so clicks always use the most recently drawn
     * layout.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> dialogHits = new ArrayList<>();
    /**
     * Dialog bounds from the last dialog render, used to treat clicks outside it as a cancel.
     */
    private float[] dialogRect = new float[4];
    /**
     * Width of the mod column; render computes it from the filtered entries and renderEntry reads
     * it.
     */
    private int modColW;

    /**
     * Draws the frame in layer order: scrim, modal window, header, search field, chips, clipped
     * rows, scroll thumb, footer, and finally the rebind dialog so it sits on top.
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();

        // While the rebinding dialog is open the backdrop is frozen: hover
        // highlights and pressed states are suppressed.
        boolean dialog = rebindingEntry != null;
        // Passing -1 coordinates makes every hover test in the backdrop fail.
        int mx = dialog ? -1 : mouseX;
        int my = dialog ? -1 : mouseY;

        hits.clear();
        // Capped at 480 by 340, kept 8 px inside each screen edge, then centred; e.g. with sw 400
        // the modal is 384 wide at x 8.
        modalW = Math.min(480, sw - 16);
        modalH = Math.min(340, sh - 16);
        modalX = (sw - modalW) / 2;
        modalY = (sh - modalH) / 2;

        Ui.scrim(gfx, sw, sh);

        // Open animation about the screen centre.
        Ui.beginOpen(gfx, "explorer", sw / 2f, sh / 2f);
        Ui.window(gfx, modalX, modalY, modalW, modalH);

        // Header
        int x = modalX + 12;
        int w = modalW - 24;
        Ui.textBold(gfx, "Search actions", x, modalY + 10, 0xFFE8ECF4);
        String count = filteredEntries.size() + (filteredEntries.size() == 1 ? " action" : " actions");
        Ui.text(gfx, count, x + Ui.widthBold("Search actions") + 8, modalY + 10, 0xFF8A92A3);
        Ui.iconButton(gfx, "ex#close", modalX + modalW - 28, modalY + 7, 16, Ui.Icon.CLOSE, mx, my);
        // Added first, so it loses to any later overlapping hit, because mouseClicked walks hits
        // from the end.
        hits.add(new Hit(modalX + modalW - 28, modalY + 7, 16, 16, onClose));

        // Focused text-entry field with a blinking caret.
        int fy = modalY + 26;
        Ui.field(gfx, x, fy, w, 18, true);
        Ui.icon(gfx, Ui.Icon.SEARCH, x + 6, fy + 5, 8, 0xFF9DBCFF);
        // Flips every 500 ms; the caret is hidden while the dialog is open.
        boolean blink = (System.currentTimeMillis() / 500) % 2 == 0;
        if (searchInput.length() == 0) {
            Ui.textFit(gfx, "A mod, an action, or a key (e.g. Curios, sprint, G)", x + 19, fy + 5, w - 26, 0xFF8A92A3, false);
            if (blink && !dialog) Ui.roundRect(gfx, x + 18, fy + 4, 1, 10, 0, 0xFF4F8BFF);
        } else {
            String shown = Ui.fit(searchInput.toString(), w - 30, false);
            Ui.text(gfx, shown, x + 19, fy + 5, 0xFFFFFFFF);
            // The caret follows the fitted text, so it stays at the visible end even when the
            // query is truncated.
            if (blink && !dialog) Ui.roundRect(gfx, x + 20 + Ui.width(shown), fy + 4, 1, 10, 0, 0xFF4F8BFF);
        }

        // Category chips.
        float cx = x;
        int cy = fy + 24;
        for (int i = 0; i < CATEGORY_FILTERS.length; i++) {
            String name = CATEGORY_FILTERS[i];
            float cw = Ui.chipWidth(name) + 4;
            // The loop stops at the first chip that would overflow the row, so that chip and any
            // after it are neither drawn nor clickable.
            if (cx + cw > x + w) break;
            boolean sel = selectedFilterCategory == i;
            boolean hov = Ui.hit(mx, my, cx, cy, cw, 13);
            float t = Motion.hover("ex#chip#" + i, hov);
            Ui.glass(gfx, cx, cy, cw, 13, 6.5f, sel ? 0xFF3A6FE0 : Ui.lerp(0x0AFFFFFF, 0x16FFFFFF, t), sel ? 0xFF5C8DF0 : 0x14FFFFFF);
            Ui.text(gfx, name, cx + 6, cy + 3, sel ? 0xFFFFFFFF : Ui.lerp(0xFFA9B1C2, 0xFFE8ECF4, t));
            final int idx = i;
            // Choosing a chip re-runs the filter at once, which also resets scrolling.
            hits.add(new Hit(cx, cy, cw, 13, () -> { selectedFilterCategory = idx; updateSearchFilter(); }));
            cx += cw + 4;
        }

        // Row list (clipped to the area between the header and footer).
        int listY = modalY + HDR_H;
        int listH = modalH - HDR_H - FTR_H;
        int totalH = filteredEntries.size() * ROW_H;
        // Example: 30 rows give 660 px against a 248 px list, so the offset can range from 0 to
        // 412.
        int maxScroll = Math.max(0, totalH - listH);
        // Clamps because a filter, size or window change may have shrunk the list since the last
        // frame.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));

        // Column width for the mod name, based on the longest label, capped so a
        // long name can't take over the row.
        modColW = 0;
        for (ActionEntry e : filteredEntries) modColW = Math.max(modColW, Ui.width(e.modName()));
        // E.g. w = 456 caps the column at 100 px.
        modColW = Math.min(modColW, (int) (w * 0.22f));

        gfx.m_280588_(modalX + 4, listY, modalX + modalW - 4, listY + listH);
        int curY = listY - scrollOffset;
        for (ActionEntry entry : filteredEntries) {
            // Only rows that overlap the list area are drawn, but curY still advances for every
            // row so that positions stay correct.
            if (curY + ROW_H >= listY && curY <= listY + listH) {
                renderEntry(gfx, entry, x, curY, w, listY, listH, mx, my);
            }
            curY += ROW_H;
        }
        gfx.m_280618_();

        // Scroll indicator.
        if (maxScroll > 0) {
            // Thumb height is proportional to the visible share, with a 14 px floor. With the
            // numbers above it is 248·248/660 = 93 px, and at offset 206 it sits 155·206/412 = 77
            // px below the list top.
            int thumbH = Math.max(14, listH * listH / totalH);
            int thumbY = listY + (listH - thumbH) * scrollOffset / maxScroll;
            Ui.roundRect(gfx, modalX + modalW - 6, thumbY, 2, thumbH, 1, 0x26FFFFFF);
        }

        if (filteredEntries.isEmpty()) {
            Ui.textCentered(gfx, "Nothing matches", modalX + modalW / 2f, listY + 20, 0xFFA9B1C2, true);
        }

        // Footer.
        int fty = modalY + modalH - FTR_H;
        Ui.divider(gfx, x, fty, w);
        Ui.textFit(gfx, "Rebind sets an action's key and gesture · click a row to find its key", x, fty + 8, w, 0xFF8A92A3, false);

        Ui.endOpen(gfx);

        // Drawn after Ui.endOpen closes the backdrop's open block, and given the real mouse
        // position rather than the suppressed one.
        if (dialog) renderDirectRebindDialog(gfx, mc, mouseX, mouseY);
    }

    /**
     * Draws one row from right to left: the Rebind button, then the binding chip just left of it,
     * then the mod and name in the remaining space. It also records the row's two hit areas.
     */
    private void renderEntry(GuiGraphics gfx, ActionEntry entry, int x, int y, int w, int listY, int listH, int mx, int my) {
        int rh = ROW_H - 3;
        // True only when the whole row is inside the list, with 1 px of slack; partly clipped rows
        // get no hit areas, so their hidden parts can't be clicked.
        boolean inList = y >= listY - 1 && y + rh <= listY + listH + 1;
        // Hover also requires the pointer to be inside the list, so a row scrolled under the
        // header doesn't light up.
        boolean hov = Ui.hit(mx, my, x, y, w, rh) && my >= listY && my < listY + listH;
        // The hover animation is keyed by action id, so each action keeps its own fade state
        // across frames and scrolling.
        float t = Motion.hover("ex#row#" + entry.action().getId(), hov);
        Ui.roundRect(gfx, x, y, w, rh, 5, Ui.lerp(0x0AFFFFFF, 0x16FFFFFF, t));

        // Right side: a compact Rebind button, with the current binding chip
        // right-aligned just before it.
        float bw = Ui.width("Rebind") + 18;
        float bx = x + w - bw - 4;
        Ui.button(gfx, "ex#rb#" + entry.action().getId(), bx, y + 3, bw, rh - 6, "Rebind", Ui.Kind.SECONDARY, mx, my);
        if (inList) hits.add(new Hit(bx, y + 3, bw, rh - 6, () -> openDirectRebind(entry)));

        boolean bound = entry.currentBinding() != null && !entry.currentBinding().isUnbound();
        String bind = bound
                ? VanillaKeybindClaimer.formatGestureLabel(entry.currentBinding().getDescriptor())
                : "Unbound";
        float chipW = Ui.chipWidth(bind);
        // The chip is right-aligned 6 px left of the button, so its position depends on the width
        // of its label.
        float chipX = bx - 6 - chipW;
        Ui.chip(gfx, bind, chipX, y + (rh - 11) / 2f, bound ? 0x1F4F8BFF : 0x0AFFFFFF, bound ? 0x594F8BFF : 0x14FFFFFF, bound ? 0xFFC9D8FF : 0xFF8A92A3);

        // Grayed mod column, then the action name to the right of it. The name is
        // clipped to the space left before the chip.
        int modW = modColW;
        Ui.textFit(gfx, entry.modName(), x + 8, y + (rh - 8) / 2f, modW + 1, 0xFF8A92A3, false);
        // The name gets whatever width remains between the mod column and the chip, minus 6 px.
        Ui.textFit(gfx, entry.displayName(), x + 8 + modW + 8, y + (rh - 8) / 2f, (int) (chipX - (x + modW + 16) - 6), 0xFFE8ECF4, false);

        // Clicking the row's label (the mod/name/binding area) highlights
        // the bound key on the virtual keyboard.
        if (inList) {
            // This area stops at the chip's left edge, so it never overlaps the Rebind button. A
            // click on an unbound row does nothing but is still consumed.
            hits.add(new Hit(x, y, chipX - x, rh, () -> {
                if (bound && onHighlightKeyOnVirtualKeyboard != null) {
                    onHighlightKeyOnVirtualKeyboard.accept(entry.currentBinding().getDescriptor().getKeyCode());
                }
            }));
        }
    }

    /**
     * The three OPTION_ tables are parallel and indexed [rebindTab][option], so the label, gesture
     * and modifier value at the same position describe one choice.
     */
    private static final String[][] OPTION_LABELS = {
        { "Tap", "Double tap", "Triple tap", "Quadruple tap" },
        { "Short hold", "Medium hold", "Long hold", "Very long hold" },
        { "Shift + key", "Ctrl + key", "Alt + key", "Ctrl + Shift + key" }
    };
    private static final InteractionType[][] OPTION_TYPES = {
        { InteractionType.SINGLE_TAP, InteractionType.DOUBLE_TAP, InteractionType.TRIPLE_TAP, InteractionType.QUAD_TAP },
        { InteractionType.HOLD_SHORT, InteractionType.HOLD_MEDIUM, InteractionType.HOLD_LONG, InteractionType.HOLD_VERY_LONG },
        { InteractionType.SINGLE_TAP, InteractionType.SINGLE_TAP, InteractionType.SINGLE_TAP, InteractionType.SINGLE_TAP }
    };
    /**
     * Only the modifier row sets modifier values; they follow the labels as flags, with 3 being 1
     * | 2 for Ctrl + Shift.
     */
    private static final int[][] OPTION_MODS = {
        { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 2, 4, 3 }
    };

    /**
     * Draws the dialog over the modal with its own scrim and rebuilds dialogHits, the only hits
     * mouseClicked consults while the dialog is open.
     */
    private void renderDirectRebindDialog(GuiGraphics gfx, Minecraft mc, int mouseX, int mouseY) {
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        dialogHits.clear();

        // Sized like the modal: at most 320 by 196 and 8 px from the screen edges, centred and
        // rounded to whole pixels.
        float dw = Math.min(320, sw - 16);
        float dh = Math.min(196, sh - 16);
        float dx = Math.round((sw - dw) / 2f);
        float dy = Math.round((sh - dh) / 2f);
        // Stored for mouseClicked's outside-click test.
        dialogRect = new float[] { dx, dy, dw, dh };

        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0, 0, 200);
        Ui.scrim(gfx, sw, sh);
        Ui.beginOpen(gfx, "ex#rebind", sw / 2f, sh / 2f);
        Ui.window(gfx, dx, dy, dw, dh);

        float x = dx + 12;
        float w = dw - 24;

        Ui.textFit(gfx, "Rebind “" + rebindingEntry.displayName() + "”", x, dy + 10, (int) w, 0xFFE8ECF4, true);
        Ui.textFit(gfx, rebindingEntry.modName(), x, dy + 21, (int) w, 0xFF8A92A3, false);

        // Key capture well.
        float ky = dy + 36;
        boolean waiting = capturedKeyCode == -1;
        Ui.glass(gfx, x, ky, w, 22, 5, waiting ? Ui.alpha(0xFF4F8BFF, 0.06f) : 0x1F4F8BFF, waiting ? 0x594F8BFF : 0xFF6FA0FF);
        String keyText = waiting ? "Press a key, or click here for a mouse button"
                : "Key: " + GestureBindingPanel.glfwKeyName(capturedKeyCode);
        Ui.textCentered(gfx, Ui.fit(keyText, (int) w - 10, !waiting), x + w / 2f, ky + 7, waiting ? 0xFF9DBCFF : 0xFFFFFFFF, !waiting);
        // The key well's hit has no action; mouseClicked recognises the null and captures the
        // clicked mouse button instead.
        dialogHits.add(new Hit(x, ky, w, 22, null));

        // Gesture tabs.
        String[] tabs = { "Taps", "Holds", "Modifiers" };
        float ty = ky + 30;
        Ui.segmented(gfx, "ex#rbtab", x, ty, 16, tabs, rebindTab, mouseX, mouseY);
        int[] segW = Ui.segmentWidths(tabs);
        // Tab hit boxes start 2 px in and step by each segment width plus 1 px, so clicks line up
        // only while this matches how Ui.segmented lays out the tabs.
        float off = x + 2;
        for (int i = 0; i < tabs.length; i++) {
            int idx = i;
            dialogHits.add(new Hit(off, ty, segW[i], 16, () -> rebindTab = idx));
            off += segW[i] + 1;
        }

        float optionsTop = ty + 22;
        float optW = (w - 6) / 2f;
        // Four options sit in a 2×2 grid, where i % 2 picks the column and i / 2 the row; e.g.
        // with w = 296, optW is 145 and option 3 sits at x + 151, 20 px below the first row.
        for (int i = 0; i < 4; i++) {
            float optX = x + (i % 2) * (optW + 6);
            float optY = optionsTop + (i / 2) * 20;
            final InteractionType it = OPTION_TYPES[rebindTab][i];
            final int mods = OPTION_MODS[rebindTab][i];
            // An option is selected only when both gesture and modifiers match, so a binding with
            // modifiers shows nothing selected on the Taps tab.
            boolean sel = capturedGesture == it && capturedModifiers == mods;
            boolean hov = Ui.hit(mouseX, mouseY, optX, optY, optW, 17);
            float t = Motion.hover("ex#opt#" + rebindTab + "#" + i, hov);
            Ui.glass(gfx, optX, optY, optW, 17, 5, sel ? 0x4D4F8BFF : Ui.lerp(0x0AFFFFFF, 0x16FFFFFF, t), sel ? 0xFF6FA0FF : 0x14FFFFFF);
            Ui.textFit(gfx, OPTION_LABELS[rebindTab][i], optX + 7, optY + 5, (int) optW - 12, sel ? 0xFFFFFFFF : 0xFFA9B1C2, sel);
            // Each option sets both fields, so picking a tap or a hold clears the modifiers, and
            // picking a modifier option resets the gesture to a single tap.
            dialogHits.add(new Hit(optX, optY, optW, 17, () -> {
                capturedGesture = it;
                capturedModifiers = mods;
            }));
        }

        // Actions.
        float by = dy + dh - 12 - 18;
        float uw = Ui.width("Unbind") + 20;
        Ui.button(gfx, "ex#unbind", x, by, uw, 18, "Unbind", Ui.Kind.DANGER, mouseX, mouseY);
        dialogHits.add(new Hit(x, by, uw, 18, this::commitUnbind));

        float saveW = Ui.widthBold("Save") + 28;
        float saveX = x + w - saveW;
        // Without a captured key, Save is drawn greyed and gets no hit, so it cannot be clicked.
        if (waiting) {
            Ui.glass(gfx, saveX, by, saveW, 18, 5, 0x0AFFFFFF, 0x14FFFFFF);
            Ui.textCentered(gfx, "Save", saveX + saveW / 2f, by + 5, 0xFF8A92A3, true);
        } else {
            Ui.button(gfx, "ex#save", saveX, by, saveW, 18, "Save", Ui.Kind.PRIMARY, mouseX, mouseY);
            dialogHits.add(new Hit(saveX, by, saveW, 18, this::commitRebind));
        }

        float cw = Ui.width("Cancel") + 20;
        Ui.button(gfx, "ex#cancel", saveX - 6 - cw, by, cw, 18, "Cancel", Ui.Kind.SECONDARY, mouseX, mouseY);
        // Cancel only closes the dialog; the captured values stay in place until the next
        // openDirectRebind overwrites them.
        dialogHits.add(new Hit(saveX - 6 - cw, by, cw, 18, () -> rebindingEntry = null));

        Ui.endOpen(gfx);
        gfx.m_280168_().m_85849_();
    }

    // ── Input ───────────────────────────────────────────────────────────────

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The dialog gets exclusive pointer control while it is open.
        if (rebindingEntry != null) {
            // Walks the dialog hits newest first and runs the first one under the pointer.
            for (int i = dialogHits.size() - 1; i >= 0; i--) {
                Hit h = dialogHits.get(i);
                if (Ui.hit(mouseX, mouseY, h.x(), h.y(), h.w(), h.h())) {
                    // Using -100 minus the button keeps mouse buttons apart from keyboard codes
                    // and from the -1 "nothing yet" value; button 0 becomes -100.
                    if (h.action() == null) capturedKeyCode = -100 - button; // key well
                    else h.action().run();
                    return true;
                }
            }
            // A click outside the dialog cancels it, like a modal's scrim.
            if (!Ui.hit(mouseX, mouseY, dialogRect[0], dialogRect[1], dialogRect[2], dialogRect[3])) {
                rebindingEntry = null;
            }
            // Clicks on empty parts of the dialog are consumed without effect.
            return true;
        }

        // Pointer events never fall through: a click outside the modal closes it, and every path
        // returns true.
        if (!Ui.hit(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
            onClose.run();
            return true;
        }
        // Newest first, so hits recorded later in the frame win where rectangles overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (Ui.hit(mouseX, mouseY, h.x(), h.y(), h.w(), h.h())) {
                h.action().run();
                return true;
            }
        }
        return true;
    }

    /**
     * Seeds the dialog from the row's current binding, or from an empty single-tap state, then
     * opens the tab that shows that gesture.
     */
    private void openDirectRebind(ActionEntry entry) {
        rebindingEntry = entry;
        if (entry.currentBinding() != null && !entry.currentBinding().isUnbound()) {
            capturedKeyCode = entry.currentBinding().getDescriptor().getKeyCode();
            capturedGesture = entry.currentBinding().getDescriptor().getInteractionType();
            // The dialog binds one key, so a combo is seeded as a single tap on its lowest key.
            if (capturedGesture == InteractionType.COMBO) capturedGesture = InteractionType.SINGLE_TAP;
            capturedModifiers = entry.currentBinding().getDescriptor().getModifiers();
        } else {
            capturedKeyCode = -1;
            capturedGesture = InteractionType.SINGLE_TAP;
            capturedModifiers = 0;
        }
        
        // Modifiers take priority over gesture when choosing the tab; e.g. a double tap with
        // modifier 2 opens the Modifiers tab, where no option appears selected.
        if (capturedModifiers != 0) {
            rebindTab = 2;
        } else if (capturedGesture == InteractionType.HOLD_SHORT || capturedGesture == InteractionType.HOLD_MEDIUM ||
                   capturedGesture == InteractionType.HOLD_LONG || capturedGesture == InteractionType.HOLD_VERY_LONG) {
            rebindTab = 1;
        } else {
            rebindTab = 0;
        }
    }

    /**
     * Replaces every binding of this action with one new binding, then syncs vanilla mappings,
     * saves the profile and rebuilds the list.
     */
    private void commitRebind() {
        // Refuses a commit with nothing captured, matching the disabled Save button.
        if (rebindingEntry == null || capturedKeyCode == -1) return;
        BindingRegistry registry = KeyFlowMod.getActiveBindings();
        if (registry != null) {
            // Unbind existing key to make way for direct new assignment
            for (KeyBinding b : new ArrayList<>(registry.getAllBindings())) {
                if (b.getAction().getId().equals(rebindingEntry.action().getId())) {
                    registry.remove(b.getDescriptor(), b.getAction().getId());
                }
            }

            InputDescriptor newDesc = new InputDescriptor(capturedKeyCode, capturedModifiers, capturedGesture);
            // Added after the removals, so this is the only binding left for the action.
            registry.addBinding(new KeyBinding(newDesc, rebindingEntry.action()));
            // Runs after the registry edits so the sync sees the final bindings.
            VanillaKeybindClaimer.getInstance().sync(registry);
            ConfigSerializer.save(KeyFlowMod.getProfileManager());
        }
        rebindingEntry = null;
        refreshActionList();
    }

    /**
     * Removes every binding for the action — both the OmniKey binding and, for
     * a vanilla-family action, its underlying vanilla key — in one step.
     */
    private void commitUnbind() {
        // Performs the same removal as commitRebind without adding a new binding.
        if (rebindingEntry == null) return;
        BindingRegistry registry = KeyFlowMod.getActiveBindings();
        if (registry != null) {
            for (KeyBinding b : new ArrayList<>(registry.getAllBindings())) {
                if (b.getAction().getId().equals(rebindingEntry.action().getId())) {
                    registry.remove(b.getDescriptor(), b.getAction().getId());
                }
            }
            // Only vanilla-family rows carry a mapping name, so custom actions skip this step.
            if (rebindingEntry.mappingName() != null) {
                VanillaKeybindClaimer.getInstance().unbindKeyMappingPermanently(rebindingEntry.mappingName(), registry);
            }
            VanillaKeybindClaimer.getInstance().sync(registry);
            ConfigSerializer.save(KeyFlowMod.getProfileManager());
        }
        rebindingEntry = null;
        // Rebuilds the rows so this one now shows as Unbound.
        refreshActionList();
    }

    /**
     * While the dialog is open every key is captured except Escape, which cancels; even Backspace
     * becomes the captured key.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (rebindingEntry != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                rebindingEntry = null;
            } else {
                capturedKeyCode = keyCode;
            }
            return true;
        }

        // Escape clears the query (or closes when empty); Backspace edits the query.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // The first Escape clears a non-empty query, and a second one closes the modal.
            if (searchInput.length() > 0) { searchInput.setLength(0); updateSearchFilter(); }
            else onClose.run();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && searchInput.length() > 0) {
            searchInput.deleteCharAt(searchInput.length() - 1);
            updateSearchFilter();
            return true;
        }
        // Other keys are left unhandled.
        return false;
    }

    public boolean charTyped(char ch, int modifiers) {
        // Typed characters are ignored while the dialog is open, so capturing a key doesn't also
        // edit the query.
        if (rebindingEntry != null) return false;
        // Accepts printable characters only, skipping control codes below 32 and DEL, up to 40
        // characters.
        if (ch >= 32 && ch != 127 && searchInput.length() < 40) {
            searchInput.append(ch);
            updateSearchFilter();
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Scrolling is swallowed while the dialog is open.
        if (rebindingEntry != null) return true;
        // Uses modalH from the last render, so the list height matches the one render used.
        int listH = modalH - HDR_H - FTR_H;
        int totalH = filteredEntries.size() * ROW_H;
        int maxScroll = Math.max(0, totalH - listH);
        if (maxScroll > 0) {
            // Moves 30 px per scroll unit, with a positive delta scrolling toward the top; e.g.
            // offset 100 with delta 1 becomes 70, clamped to 0..maxScroll.
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - (delta * 30)));
            return true;
        }
        // Returns false when the list fits, leaving the scroll unhandled.
        return false;
    }
}
