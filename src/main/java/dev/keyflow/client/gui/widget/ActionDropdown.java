/*
 * A modal picker that lets the user choose which action a gesture on one key should trigger. The
 * constructor fills allItems once from the client's key mappings and the ActionRegistry, and every
 * search change refilters it into visible. render recomputes the modal bounds each frame, and
 * mouseClicked and mouseScrolled hit-test against those stored bounds, so render must run before
 * input is handled. A second mode, set by addingCommand, swaps the list for a text prompt whose
 * saved command is registered and then passed to onSelected.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.action.ActionRegistry;
import dev.keyflow.action.built_in.HotbarSlotAction;
import dev.keyflow.action.built_in.MacroAction;
import dev.keyflow.action.built_in.NullAction;
import dev.keyflow.action.built_in.RunCommandAction;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.api.action.IAction;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Theme;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.input.InteractionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class ActionDropdown {

    /**
     * Vertical bands of the modal; the list gets what remains, e.g. modalH 240 leaves 240-34-26-18
     * = 162 px, about ten 16 px rows.
     */
    private static final int HEADER_H = 34;
    private static final int SEARCH_H = 26;
    private static final int FOOTER_H = 18;
    private static final int ITEM_H = 16;
    private static final int SEC_H  = 16;

    /**
     * onCancel runs on an outside click, the close button or Escape. onMacroBuilder may be
     * null, in which case no new-macro row is built and such clicks are ignored.
     */
    private final InteractionType gesture;
    private final int             keyCode;
    private final Consumer<IAction> onSelected;
    private final Runnable        onCancel;
    private final Runnable        onMacroBuilder;

    /**
     * Only ActionItem rows can be picked; headers and the two add rows are routed by type in
     * mouseClicked and keyPressed.
     */
    private sealed interface ListItem permits SectionHeader, ActionItem, AddCommandRow, AddMacroRow {}
    private record SectionHeader(String title, int color) implements ListItem {}
    private record ActionItem(IAction action, String label) implements ListItem {}
    private record AddCommandRow() implements ListItem {}
    private record AddMacroRow() implements ListItem {}

    /**
     * allItems is the full ordered list; visible is the filtered view that render, clicks and
     * scrolling all walk with the same itemHeight, so their row positions agree.
     */
    private final List<ListItem> allItems = new ArrayList<>();
    private final List<ListItem> visible  = new ArrayList<>();
    private String searchText = "";
    /**
     * Pixels the list is shifted up, kept between 0 and the visible height minus the list height
     * by mouseScrolled.
     */
    private int scrollOffset = 0;

    private boolean addingCommand = false;
    /**
     * The command prompt starts from "/" and is reset to "/" each time the new-command row is
     * clicked.
     */
    private final StringBuilder commandBuf = new StringBuilder("/");

    /**
     * Written only by render. Before the first render all are 0, so any click counts as outside
     * the modal and cancels.
     */
    private int modalX, modalY, modalW, modalH;

    public ActionDropdown(InteractionType gesture, int keyCode, ActionRegistry registry,
                          Consumer<IAction> onSelected, Runnable onCancel,
                          Runnable onMacroBuilder) {
        this.gesture        = gesture;
        this.keyCode        = keyCode;
        this.onSelected     = onSelected;
        this.onCancel       = onCancel;
        this.onMacroBuilder = onMacroBuilder;
        buildAllItems(registry);
        rebuildVisible();
    }

    /**
     * Drops the "Clear" header and every NullAction row, then refilters; it returns this so it can
     * be chained after the constructor.
     */
    public ActionDropdown withoutClear() {
        allItems.removeIf(i ->
                (i instanceof SectionHeader h && h.title().equals("Clear"))
                || (i instanceof ActionItem a && a.action() instanceof NullAction));
        rebuildVisible();
        return this;
    }

    /**
     * Section order is fixed: Clear, controls grouped by category, hotbar slots, commands, macros.
     * Within each registry section the order follows getAllActions.
     */
    private void buildAllItems(ActionRegistry registry) {
        allItems.add(new SectionHeader("Clear", 0));
        allItems.add(new ActionItem(NullAction.INSTANCE, "Remove the action"));

        Minecraft mc = Minecraft.m_91087_();
        // Without a client, options or mapping array the whole controls section is skipped and the
        // other sections still build.
        if (mc != null && mc.f_91066_ != null && mc.f_91066_.f_92059_ != null) {
            // LinkedHashMap keeps categories in the order their first mapping appears.
            Map<String, List<KeyMapping>> byCategory = new LinkedHashMap<>();
            for (KeyMapping km : mc.f_91066_.f_92059_) {
                String cat = Component.m_237115_(km.m_90858_()).getString();
                byCategory.computeIfAbsent(cat, k -> new ArrayList<>()).add(km);
            }
            for (var entry : byCategory.entrySet()) {
                allItems.add(new SectionHeader(entry.getKey(), 0));
                for (KeyMapping km : entry.getValue()) {
                    // The id and the translated label both come from m_90860_, so search can match
                    // either.
                    String id    = "keyflow:vanilla:" + km.m_90860_();
                    String label = Component.m_237115_(km.m_90860_()).getString();
                    allItems.add(new ActionItem(new VanillaKeyAction(id, km.m_90860_()), label));
                }
            }
        }

        // Hotbar rows are gathered first so their header is added only when at least one exists.
        List<ListItem> hotbar = new ArrayList<>();
        for (IAction a : registry.getAllActions()) {
            if (a instanceof HotbarSlotAction)
                hotbar.add(new ActionItem(a, a.getDisplayName()));
        }
        if (!hotbar.isEmpty()) {
            allItems.add(new SectionHeader("Hotbar slots", 0));
            allItems.addAll(hotbar);
        }

        // The Commands header is always present because the new-command row follows it even with
        // no commands.
        allItems.add(new SectionHeader("Commands", 0));
        for (IAction a : registry.getAllActions()) {
            if (a instanceof RunCommandAction)
                allItems.add(new ActionItem(a, a.getDisplayName()));
        }
        allItems.add(new AddCommandRow());

        List<ListItem> macros = new ArrayList<>();
        for (IAction a : registry.getAllActions()) {
            if (a instanceof MacroAction)
                macros.add(new ActionItem(a, a.getDisplayName()));
        }
        if (!macros.isEmpty()) {
            allItems.add(new SectionHeader("Macros", 0));
            allItems.addAll(macros);
        }
        // The Macros header is added exactly once, either with existing macros or alone above the
        // new-macro row.
        if (onMacroBuilder != null) {
            if (macros.isEmpty()) allItems.add(new SectionHeader("Macros", 0));
            allItems.add(new AddMacroRow());
        }
    }

    /**
     * With an empty filter everything is shown. Otherwise a header is held back and emitted only
     * before the first matching row of its section, so sections with no match disappear, and the
     * new-macro row is never shown while filtering.
     */
    private void rebuildVisible() {
        visible.clear();
        String filter = searchText.trim().toLowerCase(Locale.ROOT);
        if (filter.isEmpty()) {
            visible.addAll(allItems);
        } else {
            SectionHeader pendingHeader = null;
            for (ListItem item : allItems) {
                if (item instanceof SectionHeader sh) {
                    pendingHeader = sh;
                } else if (item instanceof ActionItem ai) {
                    // A row matches on its label or action id, and vanilla rows also on target
                    // mapping name and category name.
                    boolean matches = ai.label().toLowerCase(Locale.ROOT).contains(filter)
                            || ai.action().getId().toLowerCase(Locale.ROOT).contains(filter);
                    if (ai.action() instanceof VanillaKeyAction vka) {
                        matches |= vka.getTargetKeyMappingName().toLowerCase(Locale.ROOT).contains(filter);
                        matches |= vka.getCategoryName().toLowerCase(Locale.ROOT).contains(filter);
                    }
                    if (matches) {
                        if (pendingHeader != null) { visible.add(pendingHeader); pendingHeader = null; }
                        visible.add(ai);
                    }
                } else if (item instanceof AddCommandRow) {
                    // The test is reversed: the keyword must contain the filter, so "com" or "ad"
                    // shows the row but "commands" does not.
                    if ("command".contains(filter) || "add".contains(filter) || "/".contains(filter)) {
                        if (pendingHeader != null) { visible.add(pendingHeader); pendingHeader = null; }
                        visible.add(item);
                    }
                }
            }
        }
        // Reset so a shorter list cannot keep an offset past its end.
        scrollOffset = 0;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();

        // Capped at 340x240 with an 8 px margin and centred, e.g. a 300-wide screen gives modalW
        // 284 and modalX 8.
        modalW = Math.min(340, sw - 16);
        modalH = Math.min(240, sh - 16);
        modalX = (sw - modalW) / 2;
        modalY = (sh - modalH) / 2;

        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);

        Ui.scrim(gfx, sw, sh);
        Ui.beginOpen(gfx, "picker", sw / 2f, sh / 2f);
        Ui.window(gfx, modalX, modalY, modalW, modalH);

        // In prompt mode the header, search bar, list and footer are not drawn.
        if (addingCommand) {
            renderCommandPrompt(gfx, mouseX, mouseY);
        } else {
            renderHeader(gfx, mouseX, mouseY);
            renderSearchBar(gfx);
            renderList(gfx, mouseX, mouseY);
            renderFooter(gfx);
        }

        Ui.endOpen(gfx);
        gfx.m_280168_().m_85849_();
    }

    private void renderHeader(GuiGraphics gfx, int mouseX, int mouseY) {
        Ui.textBold(gfx, "Choose an action", modalX + 12, modalY + 9, Theme.TEXT);
        String sub = gestureLabel(gesture) + " on " + GestureBindingPanel.glfwKeyName(keyCode);
        Ui.textFit(gfx, sub, modalX + 12, modalY + 20, modalW - 50, Theme.TEXT_SECONDARY, false);
        Ui.iconButton(gfx, "picker#close", modalX + modalW - 26, modalY + 9,
                16.0F, Ui.Icon.CLOSE, mouseX, mouseY);
    }

    /**
     * Starts true so typing works at once; clicking outside the search band clears it and typing
     * sets it again.
     */
    private boolean searchFocused = true;

    private void renderSearchBar(GuiGraphics gfx) {
        int bx = modalX + 10, by = modalY + HEADER_H + 2, bw = modalW - 20, bh = SEARCH_H - 6;
        Ui.field(gfx, bx, by, bw, bh, searchFocused);
        Ui.icon(gfx, Ui.Icon.SEARCH, bx + 6, by + (bh - 8) / 2f, 8.0F, searchFocused ? Theme.TEXT_ACCENT : Theme.TEXT_MUTED);

        int tx = bx + 19, ty = by + (bh - 8) / 2;
        // The caret shows during alternate 500 ms periods.
        boolean blink = searchFocused && (System.currentTimeMillis() / 500) % 2 == 0;
        if (searchText.isEmpty()) {
            Ui.text(gfx, "Search actions…", tx, ty, Theme.TEXT_MUTED);
            if (blink) Ui.roundRect(gfx, tx - 1, ty - 1, 1.0F, 10.0F, 0.0F, Theme.ACCENT);
        } else {
            // Width is reduced by 40 to keep clear of the clear icon, which appears only with text
            // and matches the click zone in mouseClicked.
            String shown = Ui.fit(searchText, bw - 40, false);
            Ui.text(gfx, shown, tx, ty, -1);
            if (blink) Ui.roundRect(gfx, tx + Ui.width(shown) + 1, ty - 1, 1.0F, 10.0F, 0.0F, Theme.ACCENT);
            Ui.icon(gfx, Ui.Icon.CLOSE, bx + bw - 14, by + (bh - 7) / 2f, 7.0F, Theme.TEXT_MUTED);
        }
    }

    private void renderList(GuiGraphics gfx, int mouseX, int mouseY) {
        int listY = modalY + HEADER_H + SEARCH_H;
        // Clamped at 0 for very short screens; the paired calls below share the same listH > 0
        // guard so they are always made together.
        int listH = Math.max(0, modalH - HEADER_H - SEARCH_H - FOOTER_H);

        if (listH > 0) gfx.m_280588_(modalX + 2, listY, modalX + modalW - 2, listY + listH);
        int curY = listY - scrollOffset;
        for (ListItem item : visible) {
            int itemH = itemHeight(item);
            // Only rows overlapping the list band are drawn.
            if (curY + itemH >= listY && curY < listY + listH)
                renderListItem(gfx, mouseX, mouseY, item, curY, listY, listH);
            curY += itemH;
        }
        if (listH > 0) gfx.m_280618_();

        int totalH = visibleTotalHeight();
        if (totalH > listH && listH > 0) {
            // The thumb size follows the visible fraction. Example: listH 162, totalH 400 gives
            // thumbH 65 and maxOff 238; at offset 119 the thumb sits 97*119/238 = 48 px below
            // listY.
            int thumbH = Math.max(14, listH * listH / totalH);
            int maxOff = Math.max(1, totalH - listH);
            int thumbY = listY + (listH - thumbH) * Math.min(scrollOffset, maxOff) / maxOff;
            Ui.roundRect(gfx, modalX + modalW - 5, thumbY, 2.0F, thumbH, 1.0F, 0x26FFFFFF);
        }
    }

    /** Short tag shown at the right edge of an action row. */
    private static String kindOf(IAction a) {
        if (a instanceof VanillaKeyAction)   return "Control";
        if (a instanceof HotbarSlotAction)   return "Hotbar";
        if (a instanceof RunCommandAction)   return "Command";
        if (a instanceof MacroAction)        return "Macro";
        return "";
    }

    private void renderListItem(GuiGraphics gfx, int mouseX, int mouseY, ListItem item,
                                 int curY, int listY, int listH) {
        int x = modalX + 8, w = modalW - 16;
        // Hover also requires the pointer inside the list band, so rows scrolled partly out do not
        // highlight under the header or footer.
        boolean hov = Ui.hit(mouseX, mouseY, x, curY, w, 16.0F)
                && mouseY >= listY && mouseY < listY + listH;

        if (item instanceof SectionHeader sh) {
            Ui.label(gfx, sh.title(), x + 4, curY + 6);
            return;
        }

        // The hover id comes from the row's identity, so rows that compare equal as records still
        // get separate hover states.
        String id = "picker#" + System.identityHashCode(item);
        float t = Motion.hover(id, hov);
        if (t > 0) Ui.roundRect(gfx, x, curY, w, 16.0F, 4.0F, Ui.alpha(Theme.ACCENT_SELECTED, t));

        int ty = curY + 4;
        if (item instanceof ActionItem ai) {
            boolean clear = ai.action() instanceof NullAction;
            if (clear) Ui.icon(gfx, Ui.Icon.CLOSE, x + 5, curY + 4.5f, 7.0F, Theme.DANGER_TEXT);

            String kind = kindOf(ai.action());
            // Width for the kind tag is reserved from the label's fit width; clear rows also shift
            // the label 16 px for the icon and lose 10 px more.
            int kw = kind.isEmpty() ? 0 : Ui.width(kind) + 8;
            Ui.textFit(gfx, ai.label(), x + (clear ? 16 : 6), ty,
                    w - 12 - kw - (clear ? 10 : 0), clear ? Theme.DANGER_TEXT : Ui.lerp(Theme.TEXT, -1, t), false);
            if (!kind.isEmpty()) Ui.text(gfx, kind, x + w - kw + 2, ty, Theme.TEXT_MUTED);
        } else if (item instanceof AddCommandRow) {
            int c = Ui.lerp(Theme.TEXT_ACCENT, Theme.TEXT_ACCENT_STRONG, t);
            Ui.icon(gfx, Ui.Icon.PLUS, x + 5, curY + 4.5f, 7.0F, c);
            Ui.text(gfx, "New command…", x + 16, ty, c);
        } else if (item instanceof AddMacroRow) {
            int c = Ui.lerp(Theme.TEXT_ACCENT, Theme.TEXT_ACCENT_STRONG, t);
            Ui.icon(gfx, Ui.Icon.PLUS, x + 5, curY + 4.5f, 7.0F, c);
            Ui.text(gfx, "New macro…", x + 16, ty, c);
        }
    }

    private void renderFooter(GuiGraphics gfx) {
        int fy = modalY + modalH - FOOTER_H;
        Ui.divider(gfx, modalX + 10, fy, modalW - 20);
        String hint = searchFocused
                ? "Type to search · Enter picks the first · Esc to cancel"
                : "Click the search box to type · Esc to cancel";
        hint = Ui.fit(hint, modalW - 20, false);
        Ui.textCentered(gfx, hint, modalX + modalW / 2f, fy + 5, Theme.TEXT_MUTED, false);
    }

    private void renderCommandPrompt(GuiGraphics gfx, int mouseX, int mouseY) {
        int x = modalX + 12, w = modalW - 24;
        // Centres the 74 px block of title, hint, field and key hint.
        int y = modalY + (modalH - 74) / 2;
        Ui.textBold(gfx, "New command", x, y, Theme.TEXT);
        Ui.text(gfx, "Runs as if typed in chat, e.g. /home", x, y + 11, Theme.TEXT_SECONDARY);

        Ui.field(gfx, x, y + 26, w, 18.0F, true);
        boolean blink = (System.currentTimeMillis() / 500) % 2 == 0;
        String shown = Ui.fit(commandBuf.toString(), w - 14, false);
        Ui.text(gfx, shown, x + 6, y + 31, -1);
        if (blink) Ui.roundRect(gfx, x + 7 + Ui.width(shown), y + 30, 1.0F, 10.0F, 0.0F, Theme.ACCENT);

        Ui.text(gfx, "Enter to save · Esc to go back", x, y + 54, Theme.TEXT_MUTED);
    }

    /**
     * Always returns true, so every click is consumed. Checks run in order: outside cancels,
     * prompt mode swallows the rest, then the close button, the search band, and finally the list
     * rows.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (mouseX < modalX || mouseX >= modalX + modalW
                || mouseY < modalY || mouseY >= modalY + modalH) {
            onCancel.run();
            return true;
        }

        if (addingCommand) return true;

        if (Ui.hit(mouseX, mouseY, modalX + modalW - 26, modalY + 9, 16.0F, 16.0F)) {
            onCancel.run();
            return true;
        }

        int searchY = modalY + HEADER_H;
        if (mouseY >= searchY && mouseY < searchY + SEARCH_H) {
            searchFocused = true;
            // The rightmost 24 px of the search band clears the text, matching where the clear
            // icon is drawn.
            if (!searchText.isEmpty() && mouseX >= modalX + modalW - 24) {
                searchText = "";
                rebuildVisible();
            }
            return true;
        }
        // A click anywhere below the search band unfocuses it, even if it hits a header or empty
        // space.
        searchFocused = false;

        int listY = modalY + HEADER_H + SEARCH_H;
        int listH = modalH - HEADER_H - SEARCH_H - FOOTER_H;
        if (mouseY >= listY && mouseY < listY + listH) {
            int curY = listY - scrollOffset;
            for (ListItem item : visible) {
                int itemH = itemHeight(item);
                if (mouseY >= curY && mouseY < curY + itemH) {
                    // Clicking a section header does nothing.
                    if (item instanceof ActionItem ai) {
                        onSelected.accept(ai.action());
                        return true;
                    }
                    if (item instanceof AddCommandRow) {
                        addingCommand = true;
                        commandBuf.setLength(0);
                        commandBuf.append("/");
                        return true;
                    }
                    if (item instanceof AddMacroRow && onMacroBuilder != null) {
                        onMacroBuilder.run();
                        return true;
                    }
                }
                curY += itemH;
            }
        }
        return true;
    }

    /**
     * Always returns true, so keys never reach the screen underneath while the picker is open.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (addingCommand) {
            // Escape only leaves the prompt and returns to the list; the picker stays open.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { addingCommand = false; return true; }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                String cmd = commandBuf.toString().trim();
                // A lone "/" (trimmed length 1) is ignored and the prompt stays open.
                if (cmd.length() > 1) {
                    // The id comes from the command's hash, so saving the same text again replaces
                    // the registered action rather than adding another.
                    String id = "keyflow:cmd:" + cmd.hashCode();
                    RunCommandAction action = new RunCommandAction(id, cmd);
                    ActionRegistry.getInstance().registerOrReplace(action);
                    onSelected.accept(action);
                }
                return true;
            }
            // This can also delete the leading "/", leaving an empty buffer.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && commandBuf.length() > 0) {
                commandBuf.deleteCharAt(commandBuf.length() - 1);
                return true;
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { onCancel.run(); return true; }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Picks the first ActionItem in visible order, skipping headers and add rows; with
            // none, nothing happens.
            for (ListItem item : visible) {
                if (item instanceof ActionItem ai) { onSelected.accept(ai.action()); return true; }
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            // Passes a point inside the list so the bounds test in mouseScrolled succeeds; +1
            // scrolls up one 16 px step and -1 scrolls down.
            mouseScrolled(modalX + 10, modalY + HEADER_H + SEARCH_H + 10, 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            mouseScrolled(modalX + 10, modalY + HEADER_H + SEARCH_H + 10, -1);
            return true;
        }
        if (searchFocused && keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!searchText.isEmpty()) {
                searchText = searchText.substring(0, searchText.length() - 1);
                rebuildVisible();
            }
            return true;
        }
        return true;
    }

    public boolean charTyped(char ch, int modifiers) {
        if (addingCommand) {
            // Characters below 32 and 127 are rejected and reported as unhandled with false.
            if (ch >= 32 && ch != 127) { commandBuf.append(ch); return true; }
            return false;
        }
        if (ch >= 32 && ch != 127) {
            searchFocused = true;
            // Typing always refocuses the search, even after a click elsewhere unfocused it.
            searchText = searchText + ch;
            rebuildVisible();
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (addingCommand) return false;
        if (mouseX < modalX || mouseX >= modalX + modalW || mouseY < modalY || mouseY >= modalY + modalH)
            return false;
        int listH = modalH - HEADER_H - SEARCH_H - FOOTER_H;
        int totalH = visibleTotalHeight();
        int maxOff = Math.max(0, totalH - listH);
        // Each event moves exactly 16 px whatever the delta's size, e.g. an offset of 40 and delta
        // 3 gives 24, clamped to 0..maxOff.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int) Math.signum(delta) * 16, maxOff));
        return true;
    }

    private int itemHeight(ListItem item) {
        if (item instanceof SectionHeader) return SEC_H;
        return ITEM_H;
    }

    private int visibleTotalHeight() {
        int h = 0;
        for (ListItem item : visible) h += itemHeight(item);
        return h;
    }

    private static String gestureLabel(InteractionType t) {
        return switch (t) {
            case SINGLE_TAP    -> "Tap";
            case DOUBLE_TAP    -> "Double tap";
            case TRIPLE_TAP    -> "Triple tap";
            case QUAD_TAP      -> "Quadruple tap";
            case HOLD_SHORT    -> "Short hold";
            case HOLD_MEDIUM   -> "Medium hold";
            case HOLD_LONG     -> "Long hold";
            case HOLD_VERY_LONG -> "Very long hold";
            case SCROLL_UP     -> "Scroll up";
            case SCROLL_DOWN   -> "Scroll down";
            case COMBO         -> "Combo";
            // Any constant not listed shows its enum name.
            default            -> t.name();
        };
    }
}
