/*
 * Edits the automatic switch-in rule of one profile inside a modal drawn over another screen. Each
 * render call lays out the title, the All/Any combiner, up to six condition rows, a live match
 * preview and a suggestion list. While drawing, it records each clickable rectangle with its
 * action in the hits list, and mouseClicked replays that list, so a click acts on the layout of
 * the last frame. Typing edits the focused row's text in place. buildRule turns the non-blank rows
 * into an AutoRule, and onSaved receives either that rule or null when there are no conditions.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.profile.AutoProfileSwitcher;
import dev.keyflow.profile.AutoRule;
import dev.keyflow.profile.DiscoveryRegistry;
import dev.keyflow.profile.GameContext;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;
import org.lwjgl.glfw.GLFW;

public final class RuleEditorModal {

    /**
     * Layout constants in GUI pixels: outer padding, the vertical step between condition rows, the
     * cap on rows that hides the Add button, and the width of each row's type selector.
     */
    private static final int PAD = 12;
    private static final int ROW_H = 20;
    private static final int MAX_CONDITIONS = 6;
    private static final int TYPE_W = 90;

    private final Profile profile;
    private final ProfileManager profileManager;
    private final Consumer<AutoRule> onSaved;
    private final Runnable onCancel;

    /**
     * Working copies of the rule being edited, only handed out through onSaved. focused indexes
     * into rows and is kept in range by every path that shrinks or cycles rows.
     */
    private AutoRule.Combiner combiner;
    private final List<Row> rows = new ArrayList<>();
    private int focused = 0;
    /**
     * One-shot notice shown in red in place of the focused row's validation problem; every click
     * inside the modal clears it.
     */
    private String message;

    /**
     * Suggestions cached for the type in suggestionsFor, so the registry is queried only when the
     * focused row's type changes, not every frame.
     */
    private List<String> suggestions = List.of();
    private AutoRule.Type suggestionsFor;
    private int scrollOffset = 0;

    /**
     * Geometry recorded during render and read by the mouse handlers; listH of zero disables
     * clicks on the suggestion list.
     */
    private int modalX;
    private int modalY;
    private int modalW;
    private int modalH;
    private int rowsY;
    private int addY;
    private int listX;
    private int listY;
    private int listW;
    private int listH;

    public RuleEditorModal(Profile profile, ProfileManager profileManager,
                           Consumer<AutoRule> onSaved, Runnable onCancel) {
        // Starts from the profile's current rule when it has one, otherwise an All rule, and
        // always leaves at least one row (an empty held-item row) so there is something to type
        // into.
        this.profile = profile;
        this.profileManager = profileManager;
        this.onSaved = onSaved;
        this.onCancel = onCancel;

        AutoRule existing = profile.getAutoRule();
        this.combiner = existing != null ? existing.getCombiner() : AutoRule.Combiner.ALL;
        if (existing != null) {
            for (AutoRule.Condition c : existing.getConditions()) {
                rows.add(new Row(c.type(), c.value(), c.hand()));
            }
        }
        if (rows.isEmpty()) {
            rows.add(new Row(AutoRule.Type.HELD_ITEM, "", AutoRule.Hand.MAIN));
        }
    }

    /**
     * Editable form of one condition; type and hand change in place and value is a StringBuilder
     * edited directly by key and click handlers.
     */
    private static final class Row {
        AutoRule.Type type;
        final StringBuilder value;
        AutoRule.Hand hand;
        Row(AutoRule.Type type, String value, AutoRule.Hand hand) {
            this.type = type;
            this.value = new StringBuilder(value);
            this.hand = hand;
        }

        AutoRule.Condition toCondition() {
            return new AutoRule.Condition(type, value.toString(), hand);
        }

        boolean isHeld() {
            return type == AutoRule.Type.HELD_ITEM || type == AutoRule.Type.HELD_ITEM_TAG;
        }
    }

    /**
     * A clickable rectangle from the last render; the action receives the mouse button so the type
     * selector can tell left from right clicks.
     */
    private record Hit(float x, float y, float w, float h, IntConsumer action) {
    }

    private final List<Hit> hits = new ArrayList<>();
    private List<String> tooltip;

    /**
     * Adds a hit whose action ignores which mouse button was pressed.
     */
    private void hit(float x, float y, float w, float h, Runnable action) {
        hits.add(new Hit(x, y, w, h, button -> action.run()));
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();

        // Hits and tooltip are rebuilt from scratch each frame, so stale rectangles from a resized
        // window or removed row never linger.
        hits.clear();
        tooltip = null;
        // The modal is at most 430 by 310 and keeps an 8-pixel margin on each side of small
        // screens, then is centred.
        modalW = Math.min(430, sw - 16);
        modalH = Math.min(310, sh - 16);
        modalX = (sw - modalW) / 2;
        modalY = (sh - modalH) / 2;

        Ui.scrim(g, sw, sh);
        Ui.beginOpen(g, "rules", sw / 2f, sh / 2f);
        Ui.window(g, modalX, modalY, modalW, modalH);

        int y = modalY + PAD;
        Ui.icon(g, Ui.Icon.BOLT, modalX + PAD, y, 9f, 0xFF9DBCFF);
        // The order controls are drawn first so their width is known; the title is then fitted
        // into what remains to its left.
        int orderW = renderOrder(g, mouseX, mouseY, y - 3);
        Ui.textFit(g, "Omni Switch: " + profile.getDisplayName(),
                modalX + PAD + 14, y, modalW - PAD * 2 - 18 - orderW, 0xFFE8ECF4, true);
        y += 18;

        String pre = "Switch in when";
        Ui.text(g, pre, modalX + PAD, y + 4, 0xFFA9B1C2);
        float combX = modalX + PAD + Ui.width(pre) + 6;
        String[] comb = {"All", "Any"};
        Ui.segmented(g, "rules#comb", combX, y, 16f, comb,
                combiner == AutoRule.Combiner.ALL ? 0 : 1, mouseX, mouseY);
        int[] segW = Ui.segmentWidths(comb);
        // The All and Any segments get separate hit rectangles offset by the segment widths, so
        // clicking either just sets the combiner; nothing is saved until Save.
        hit(combX + 2, y, segW[0], 16, () -> combiner = AutoRule.Combiner.ALL);
        hit(combX + 3 + segW[0], y, segW[1], 16, () -> combiner = AutoRule.Combiner.ANY);
        Ui.text(g, "of these match:", combX + Ui.segmentedWidth(comb) + 6f, y + 4, 0xFFA9B1C2);
        y += 22;

        rowsY = y;
        for (int i = 0; i < rows.size(); i++) {
            renderRow(g, mouseX, mouseY, i, y);
            y += ROW_H;
        }
        addY = y;
        // Hidden once six rows exist. A new row copies the last row's type with an empty value and
        // takes focus, so repeated adds of the same kind need no type cycling.
        if (rows.size() < MAX_CONDITIONS) {
            float aw = Ui.width("Add condition") + 24;
            Ui.button(g, "rules#add", modalX + PAD, y, aw, 14f, "Add condition",
                    Ui.Icon.PLUS, Ui.Kind.GHOST, mouseX, mouseY);
            hit(modalX + PAD, y, aw, 14, () -> {
                rows.add(new Row(rows.get(rows.size() - 1).type, "", AutoRule.Hand.MAIN));
                focused = rows.size() - 1;
            });
        }
        y += 20;

        GameContext ctx = currentContext();
        // Preview uses the same buildRule as saving, so blank rows are ignored here too;
        // draft.isEmpty() means every row is blank.
        AutoRule draft = buildRule();
        if (draft.isEmpty()) {
            Ui.text(g, "No conditions: this profile won't switch in by itself",
                    modalX + PAD, y, 0xFF8A92A3);
        } else if (ctx == null) {
            Ui.text(g, "Join a world to see whether this matches",
                    modalX + PAD, y, 0xFF8A92A3);
        } else if (draft.matches(ctx)) {
            Ui.icon(g, Ui.Icon.CHECK, modalX + PAD, y, 8f, 0xFF9DBCFF);
            Ui.textFit(g, "Matches right now (" + draft.reason(ctx) + ")",
                    modalX + PAD + 12, y, modalW - PAD * 2 - 12, 0xFFC9D8FF, false);
        } else {
            Ui.icon(g, Ui.Icon.CLOSE, modalX + PAD, y, 8f, 0xFF8A92A3);
            Ui.text(g, "Doesn't match right now", modalX + PAD + 12, y, 0xFFA9B1C2);
        }
        y += 12;
        String info = message;
        // An explicit message wins; otherwise the focused row's validation problem, if any, is
        // shown on the same line.
        if (info == null && focused >= 0 && focused < rows.size()) {
            info = problem(rows.get(focused).toCondition());
        }
        if (info != null) {
            Ui.textFit(g, info, modalX + PAD, y, modalW - PAD * 2, 0xFFFFB4B4, false);
        }
        y += 14;

        renderSuggestions(g, mouseX, mouseY, y);

        // The footer sits 18 pixels high at the bottom padding; Remove rule sits 6 pixels left of
        // Save and reports null exactly as saving an empty rule does.
        int ftrY = modalY + modalH - PAD - 18;
        float saveW = Ui.widthBold("Save") + 28;
        float saveX = modalX + modalW - PAD - saveW;
        Ui.button(g, "rules#save", saveX, ftrY, saveW, 18f, "Save", Ui.Kind.PRIMARY, mouseX, mouseY);
        hit(saveX, ftrY, saveW, 18, this::save);
        float remW = Ui.width("Remove rule") + 20;
        Ui.button(g, "rules#remove", saveX - 6f - remW, ftrY, remW, 18f, "Remove rule", Ui.Kind.DANGER, mouseX, mouseY);
        hit(saveX - 6f - remW, ftrY, remW, 18, () -> onSaved.accept(null));
        // The key hint is squeezed into whatever width is left left of the two footer buttons.
        Ui.textFit(g, "Esc cancel · Tab next row", modalX + PAD, ftrY + 5,
                (int) (saveX - PAD - remW - modalX - PAD), 0xFF8A92A3, false);

        // Drawn last so it lies over every other element of the modal.
        if (tooltip != null) {
            Ui.tooltip(g, tooltip, mouseX, mouseY);
        }
        Ui.endOpen(g);
    }

    /**
     * Draws the priority label and, when the profile is in the auto order, up and down buttons at
     * the top right; returns the width it used so the caller can shrink the title. Example:
     * position 2 of 5 shows "Priority 2 of 5".
     */
    private int renderOrder(GuiGraphics g, int mouseX, int mouseY, int y) {
        List<String> order = profileManager.getAutoOrder();
        int idx = order.indexOf(profile.getId());
        String label = idx < 0 ? "Not in the order yet" : "Priority " + (idx + 1) + " of " + order.size();
        int right = modalX + modalW - PAD;
        int w = Ui.width(label);
        if (idx >= 0) {
            // The down button sits flush right and the up button 16 pixels to its left; the label
            // ends 6 pixels before the up button.
            int dx = right - 14;
            int ux = dx - 16;
            Ui.iconButton(g, "rules#down", dx, y, 14f, Ui.Icon.CHEVRON_DOWN, mouseX, mouseY);
            boolean hov = Ui.hit(mouseX, mouseY, ux, y, 14f, 14f);
            Ui.glass(g, ux, y, 14f, 14f, 5f, hov ? 0x16FFFFFF : 0x0AFFFFFF, 0x14FFFFFF);
            // "Up" button: the down chevron turned by 180 degrees
            Ui.icon(g, Ui.Icon.CHEVRON_DOWN, ux + 3.5f, y + 3.5f, 7f, hov ? 0xFFE8ECF4 : 0xFFA9B1C2, 180f);
            // Up moves the profile one place earlier (-1), down one place later (+1); the manager
            // applies the move.
            hit(ux, y, 14, 14, () -> profileManager.moveAutoProfile(profile.getId(), -1));
            hit(dx, y, 14, 14, () -> profileManager.moveAutoProfile(profile.getId(), +1));
            // One 30-pixel area spanning both buttons shows the shared explanation tooltip.
            if (Ui.hit(mouseX, mouseY, ux, y, 30f, 14f)) {
                tooltip = List.of("Order", "When several profiles match,", "the higher one wins");
            }
            Ui.text(g, label, ux - 6 - w, y + 3, 0xFF8A92A3);
            // Label width plus the two 14-pixel buttons, their gaps and a margin; without buttons
            // only a 6-pixel gap is reserved.
            return w + 42;
        }
        Ui.text(g, label, right - w, y + 3, 0xFF8A92A3);
        return w + 6;
    }

    /**
     * Draws one condition row left to right: type selector, text field, optional hand toggle,
     * optional Now button and a delete icon, registering a hit for each.
     */
    private void renderRow(GuiGraphics g, int mouseX, int mouseY, int i, int y) {
        Row row = rows.get(i);
        float x = modalX + PAD;
        boolean th = Ui.hit(mouseX, mouseY, x, y, TYPE_W, 16f);
        float tt = Motion.hover("rules#type#" + i, th);
        Ui.glass(g, x, y, TYPE_W, 16f, 5f, Ui.lerp(0x0AFFFFFF, 0x16FFFFFF, tt), 0x26FFFFFF);
        Ui.textFit(g, row.type.label, x + 6, y + 4, TYPE_W - 20, 0xFFE8ECF4, false);
        Ui.icon(g, Ui.Icon.CHEVRON_DOWN, x + TYPE_W - 12, y + 5, 6f, 0xFFA9B1C2);
        hits.add(new Hit(x, y, TYPE_W, 16, button -> {
            AutoRule.Type[] types = AutoRule.Type.values();
            // Left click steps forward, right click steps back
            int step = button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? types.length - 1 : 1;
            row.type = types[(row.type.ordinal() + step) % types.length];
            // The old value would rarely fit the new kind of condition, so it is cleared and the
            // row takes focus.
            row.value.setLength(0);
            focused = i;
        }));
        if (th) {
            tooltip = List.of("Condition", "Click for the next kind,", "right-click for the previous");
        }

        x += TYPE_W + 4;
        float handW = Ui.width("Either") + 12;
        float nowW = Ui.width("Now") + 12;
        // Space kept for the widgets after the field: the hand toggle only for held-item kinds,
        // Now for every kind but SCREEN, and 16 for the delete icon. The field takes all remaining
        // width.
        float tail = (row.isHeld() ? handW + 4 : 0) + (row.type != AutoRule.Type.SCREEN ? nowW + 4 : 0) + 16;
        float fieldW = modalX + modalW - PAD - tail - 4 - x;

        boolean isFocused = (i == focused);
        String problem = problem(row.toCondition());
        // An empty field is never marked bad, though problem already returns null for it.
        boolean bad = problem != null && row.value.length() > 0;
        Ui.glass(g, x, y, fieldW, 16f, 5f, 0x0AFFFFFF, bad ? 0x4DFF7878 : (isFocused ? 0xFF6FA0FF : 0x26FFFFFF));
        boolean empty = row.value.length() == 0;
        // The placeholder appears only when the field is empty and not focused, so a focused empty
        // field shows just the caret.
        String shown = Ui.fit(empty && !isFocused ? placeholder(row.type) : row.value.toString(),
                (int) fieldW - 12, false);
        Ui.text(g, shown, x + 5, y + 4, empty ? 0xFF8A92A3 : (bad ? 0xFFFFB4B4 : 0xFFFFFFFF));
        // The caret is drawn on alternate 500 ms intervals, giving a one-second blink.
        if (isFocused && System.currentTimeMillis() / 500 % 2 == 0) {
            Ui.roundRect(g, x + 6 + (empty ? 0 : Ui.width(shown)), y + 3, 1f, 10f, 0f, 0xFF4F8BFF);
        }
        final int idx = i;
        hit(x, y, fieldW, 16, () -> focused = idx);
        x += fieldW + 4;

        if (row.isHeld()) {
            String hand = row.hand == AutoRule.Hand.EITHER ? "Either" : "Main";
            Ui.button(g, "rules#hand#" + i, x, y, handW, 16f, hand, Ui.Kind.SECONDARY, mouseX, mouseY);
            // Toggles between main hand only and either hand; only held-item kinds show it.
            hit(x, y, handW, 16, () ->
                    row.hand = row.hand == AutoRule.Hand.MAIN ? AutoRule.Hand.EITHER : AutoRule.Hand.MAIN);
            if (Ui.hit(mouseX, mouseY, x, y, handW, 16f)) {
                tooltip = List.of("Hand", "Main hand only, or either hand");
            }
            x += handW + 4;
        }
        if (row.type != AutoRule.Type.SCREEN) {
            Ui.button(g, "rules#now#" + i, x, y, nowW, 16f, "Now", Ui.Kind.SECONDARY, mouseX, mouseY);
            // Focuses the row before capturing so the new value's suggestions and any problem show
            // at once.
            hit(x, y, nowW, 16, () -> {
                focused = idx;
                useCurrent(row);
            });
            if (Ui.hit(mouseX, mouseY, x, y, nowW, 16f)) {
                tooltip = List.of("Use what you're doing now", "Tags cycle on repeated clicks");
            }
            x += nowW + 4;
        }
        boolean dh = Ui.hit(mouseX, mouseY, x, y, 16f, 16f);
        float dt = Motion.hover("rules#del#" + i, dh);
        if (dt > 0) {
            Ui.roundRect(g, x, y, 16f, 16f, 5f, Ui.alpha(0x26FF6B6B, dt));
        }
        Ui.icon(g, Ui.Icon.TRASH, x + 4, y + 4, 8f, Ui.lerp(0xFF8A92A3, 0xFFFFB4B4, dt));
        // Deleting the last row puts a fresh empty held-item row back, and focus is clamped so it
        // still points inside the list.
        hit(x, y, 16, 16, () -> {
            rows.remove(idx);
            if (rows.isEmpty()) {
                rows.add(new Row(AutoRule.Type.HELD_ITEM, "", AutoRule.Hand.MAIN));
            }
            focused = Math.min(focused, rows.size() - 1);
        });
    }

    /**
     * Places the suggestion list in the space between the info line and the footer, and draws the
     * focused row's suggestions filtered by its text. listH is left at zero when there is no room
     * (under 16 pixels), no valid focus or no match, which also turns off clicks there.
     */
    private void renderSuggestions(GuiGraphics g, int mouseX, int mouseY, int y) {
        listX = modalX + PAD;
        listY = y;
        listW = modalW - PAD * 2;
        listH = Math.max(0, modalY + modalH - PAD - 18 - 8 - y);
        if (listH < 16 || focused < 0 || focused >= rows.size()) {
            listH = 0;
            return;
        }
        Row row = rows.get(focused);
        refreshSuggestions(row.type);
        final int itemH = 13;
        List<String> shown = filtered(row.value.toString().toLowerCase(Locale.ROOT));
        // The list shrinks to its content: 13 pixels per entry plus 4 of padding, never more than
        // the room available.
        listH = Math.min(listH, shown.size() * itemH + 4);
        if (shown.isEmpty()) {
            listH = 0;
            return;
        }
        Ui.glass(g, listX, listY, listW, listH, 5f, 0x0AFFFFFF, 0x14FFFFFF);
        // Drawing is limited to the list's inner rectangle until the matching call after the loop,
        // so partly scrolled entries are cut off at the edges.
        g.m_280588_(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        int curY = listY + 2 - scrollOffset;
        for (String s : shown) {
            // Only entries overlapping the visible band are drawn; hover also requires the mouse
            // to be inside the list so hidden entries never highlight.
            if (curY + itemH >= listY && curY < listY + listH) {
                boolean hov = Ui.hit(mouseX, mouseY, listX, curY, listW, itemH)
                        && mouseY >= listY && mouseY < listY + listH;
                // The entry whose value, without any description suffix, equals the row's text is
                // highlighted as the current choice.
                boolean current = clean(s).equals(row.value.toString());
                if (current) {
                    Ui.roundRect(g, listX + 2, curY, listW - 4, itemH - 1, 3f, 0x4D4F8BFF);
                } else if (hov) {
                    Ui.roundRect(g, listX + 2, curY, listW - 4, itemH - 1, 3f, 0x16FFFFFF);
                }
                Ui.textFit(g, s, listX + 6, curY + 2, listW - 12,
                        current ? 0xFFFFFFFF : 0xFFA9B1C2, false);
            }
            curY += itemH;
            // Stops walking entries 400 pixels past the bottom, bounding per-frame work for long
            // lists.
            if (curY > listY + listH + 400) {
                break;
            }
        }
        g.m_280618_();
    }

    /**
     * Example value for each kind, shown greyed in an empty unfocused field.
     */
    private static String placeholder(AutoRule.Type type) {
        return switch (type) {
            case HELD_ITEM -> "minecraft:diamond_sword";
            case HELD_ITEM_TAG -> "#forge:tools/swords";
            case RIDING -> "minecraft:horse, or * for any";
            case RIDING_TAG -> "#minecraft:...";
            case DIMENSION -> "minecraft:the_nether";
            case GAMEMODE -> "survival";
            case SCREEN -> "InventoryScreen";
        };
    }

    /**
     * Reloads the cache only when the type differs from the cached one, and resets scrolling then
     * because the old offset belongs to another list. Gamemode uses a fixed list instead of
     * discovered values.
     */
    private void refreshSuggestions(AutoRule.Type type) {
        if (type == suggestionsFor) {
            return;
        }
        suggestionsFor = type;
        scrollOffset = 0;
        DiscoveryRegistry d = DiscoveryRegistry.getInstance();
        suggestions = switch (type) {
            case HELD_ITEM -> d.getSeenItems();
            case HELD_ITEM_TAG -> d.getItemTags();
            case RIDING -> d.getSeenEntities();
            case RIDING_TAG -> d.getEntityTags();
            case DIMENSION -> d.getSeenDimensions();
            case GAMEMODE -> List.of("survival", "creative", "adventure", "spectator");
            case SCREEN -> d.getSeenScreens();
        };
    }

    /**
     * Case-insensitive substring match; callers pass the filter already lowercased. An empty
     * filter returns the cached list itself.
     */
    private List<String> filtered(String filter) {
        if (filter.isEmpty()) {
            return suggestions;
        }
        List<String> out = new ArrayList<>();
        for (String s : suggestions) {
            if (s.toLowerCase(Locale.ROOT).contains(filter)) {
                out.add(s);
            }
        }
        return out;
    }

    // Suggestions may carry a " — description" suffix; only the part before it is the value
    private static String clean(String s) {
        int i = s.indexOf(" — ");
        return i >= 0 ? s.substring(0, i).trim() : s.trim();
    }

    /**
     * Returns a message for a condition value that looks wrong, or null when it is acceptable,
     * empty, or could not be checked. Well-formed ids that are not installed or not in this world
     * still get a message, but the rule keeps them and they simply never match.
     */
    static String problem(AutoRule.Condition c) {
        String v = c.value();
        if (v.isEmpty()) {
            return null;
        }
        try {
            switch (c.type()) {
                case HELD_ITEM -> {
                    // A mod-wide wildcard such as "tacz:*" is accepted when "tacz" alone is a
                    // valid id.
                    if (v.endsWith(":*") && ResourceLocation.m_135843_(v.substring(0, v.length() - 2))) {
                        return null;
                    }
                    ResourceLocation rl = ResourceLocation.m_135820_(v);
                    // The colon check rejects a bare name such as "diamond_sword", which would
                    // otherwise parse with the default namespace.
                    if (rl == null || !v.contains(":")) {
                        return "Use a full id, e.g. minecraft:diamond_sword, or tacz:* for any item from a mod";
                    }
                    if (!ForgeRegistries.ITEMS.containsKey(rl)) {
                        return "Not installed: " + v + " — kept, never matches until it is";
                    }
                }
                case RIDING -> {
                    // "*" means any vehicle and needs no further check.
                    if ("*".equals(v)) {
                        return null;
                    }
                    ResourceLocation rl = ResourceLocation.m_135820_(v);
                    if (rl == null || !v.contains(":")) {
                        return "Use a full id, e.g. minecraft:horse, or * for any vehicle";
                    }
                    if (!ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                        return "Not installed: " + v + " — kept, never matches until it is";
                    }
                }
                case DIMENSION -> {
                    ResourceLocation rl = ResourceLocation.m_135820_(v);
                    if (rl == null || !v.contains(":")) {
                        return "Use a full id, e.g. minecraft:the_nether";
                    }
                    Minecraft mc = Minecraft.m_91087_();
                    // The dimension is only checked against the current world when that lookup is
                    // non-null; outside a world any well-formed id passes.
                    if (mc.m_91403_() != null
                            && !mc.m_91403_().m_105151_().contains(
                            ResourceKey.m_135785_(Registries.f_256858_, rl))) {
                        return "This world has no dimension " + v + " — kept, never matches here";
                    }
                }
                case GAMEMODE -> {
                    if (!List.of("survival", "creative", "adventure", "spectator")
                            .contains(v.toLowerCase(Locale.ROOT))) {
                        return "Gamemode is survival, creative, adventure or spectator";
                    }
                }
                case HELD_ITEM_TAG -> {
                    // A leading "#" is optional for tags, so "#forge:tools/swords" and
                    // "forge:tools/swords" validate the same.
                    ResourceLocation rl = ResourceLocation.m_135820_(v.startsWith("#") ? v.substring(1) : v);
                    if (rl == null) {
                        return "Not a valid tag";
                    }
                    ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
                    // When the registry reports no tag manager, the tag is accepted without a
                    // check.
                    if (tags != null && !tags.isKnownTagName(
                            TagKey.m_203882_(Registries.f_256913_, rl))) {
                        return "No installed item has the tag #" + rl;
                    }
                }
                case RIDING_TAG -> {
                    ResourceLocation rl = ResourceLocation.m_135820_(v.startsWith("#") ? v.substring(1) : v);
                    if (rl == null) {
                        return "Not a valid tag";
                    }
                    ITagManager<EntityType<?>> tags = ForgeRegistries.ENTITY_TYPES.tags();
                    if (tags != null && !tags.isKnownTagName(
                            TagKey.m_203882_(Registries.f_256939_, rl))) {
                        return "No installed entity has the tag #" + rl;
                    }
                }
                default -> {
                }
            }
        } catch (Exception e) {
            // Log only the first failure so rendering every frame doesn't flood the log
            if (!validationFailureLogged) {
                validationFailureLogged = true;
                KeyFlowMod.LOGGER.warn("[OmniKey] Could not validate auto-rule condition {}",
                        c.describe(), e);
            }
        }
        return null;
    }

    /**
     * Shared by all editors, so only one warning is logged for the whole run regardless of how
     * many conditions fail.
     */
    private static boolean validationFailureLogged;

    /**
     * Clicks outside the modal cancel it; inside, every click is consumed so nothing behind the
     * modal reacts.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (!Ui.hit(mx, my, modalX, modalY, modalW, modalH)) {
            onCancel.run();
            return true;
        }
        message = null;

        // Hits are tested in reverse order of registration, so an element added later in the frame
        // wins where rectangles overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (Ui.hit(mx, my, h.x(), h.y(), h.w(), h.h())) {
                h.action().accept(button);
                return true;
            }
        }
        // Falls back to the suggestion list, walking entries with the same 13-pixel rows and
        // scroll offset as renderSuggestions to find the entry under the mouse; the chosen entry's
        // value, without its suffix, replaces the row's text.
        if (focused >= 0 && focused < rows.size() && Ui.hit(mx, my, listX, listY, listW, listH)) {
            Row row = rows.get(focused);
            int curY = listY + 2 - scrollOffset;
            for (String s : filtered(row.value.toString().toLowerCase(Locale.ROOT))) {
                if (my >= curY && my < curY + 13) {
                    row.value.setLength(0);
                    row.value.append(clean(s));
                    scrollOffset = 0;
                    return true;
                }
                curY += 13;
            }
        }
        return true;
    }

    /**
     * Fills the row from the current game context, or sets message when there is none or nothing
     * fits.
     */
    private void useCurrent(Row row) {
        GameContext ctx = currentContext();
        if (ctx == null) {
            message = "Join a world first.";
            return;
        }
        String v = switch (row.type) {
            // For either-hand rows an empty main hand ("minecraft:air") falls back to the offhand
            // item; otherwise the main-hand item is used.
            case HELD_ITEM -> row.hand == AutoRule.Hand.EITHER
                    && "minecraft:air".equals(ctx.mainItem()) ? ctx.offItem() : ctx.mainItem();
            // Tag kinds cycle through all current tags on each click rather than always taking the
            // first.
            case HELD_ITEM_TAG -> nextOf(ctx.mainItemTags(), row.value.toString());
            case RIDING -> ctx.vehicle();
            case RIDING_TAG -> nextOf(ctx.vehicleTags(), row.value.toString());
            case DIMENSION -> ctx.dimension();
            case GAMEMODE -> ctx.gamemode();
            // A screen cannot be captured while this modal is open, so SCREEN always yields
            // nothing.
            case SCREEN -> null;
        };
        if (v == null || v.isEmpty()) {
            message = switch (row.type) {
                case HELD_ITEM_TAG -> "The item in your main hand has no tags.";
                case RIDING, RIDING_TAG -> "You are not riding anything right now.";
                default -> "Nothing to capture.";
            };
            return;
        }
        row.value.setLength(0);
        row.value.append(v);
    }

    // Cycles through the options in sorted order, starting after the current one
    private static String nextOf(Set<String> options, String current) {
        // An unknown current value gives index -1, so the first click picks the first sorted tag.
        // Example: for {a, b, c}, "b" gives "c" and "c" wraps to "a".
        if (options.isEmpty()) {
            return null;
        }
        List<String> sorted = new ArrayList<>(options);
        sorted.sort(null);
        int i = sorted.indexOf(current);
        return sorted.get((i + 1) % sorted.size());
    }

    /**
     * Prefers a freshly captured context and falls back to the last context the auto switcher saw,
     * if any.
     */
    private static GameContext currentContext() {
        GameContext ctx = GameContext.capture(Minecraft.m_91087_());
        if (ctx != null) {
            return ctx;
        }
        AutoProfileSwitcher s = AutoProfileSwitcher.get();
        return s != null ? s.lastContext() : null;
    }

    private AutoRule buildRule() {
        List<AutoRule.Condition> conditions = new ArrayList<>();
        for (Row r : rows) {
            // Rows holding only whitespace are left out, though kept rows pass their raw,
            // untrimmed text.
            if (r.value.toString().trim().isEmpty()) {
                continue;
            }
            conditions.add(r.toCondition());
        }
        return new AutoRule(combiner, conditions);
    }

    /**
     * An empty rule is reported as null, the same signal Remove rule sends.
     */
    private void save() {
        AutoRule rule = buildRule();
        onSaved.accept(rule.isEmpty() ? null : rule);
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (focused >= 0 && focused < rows.size()) {
            // Content height excludes the list's 4-pixel padding. Each wheel notch scrolls three
            // entries (39 pixels), clamped to 0 through content height minus list height; 20
            // entries in a 100-pixel list allow up to 160.
            int contentH = filtered(rows.get(focused).value.toString().toLowerCase(Locale.ROOT)).size() * 13;
            int maxScroll = Math.max(0, contentH - listH);
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - delta * 13 * 3));
            return true;
        }
        return true;
    }

    /**
     * Escape cancels, Enter saves and Tab moves focus to the next row, wrapping around and
     * resetting scroll. Other keys edit the focused row, and every key is consumed.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onCancel.run();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            save();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            focused = (focused + 1) % rows.size();
            scrollOffset = 0;
            return true;
        }
        if (focused < 0 || focused >= rows.size()) {
            return true;
        }
        StringBuilder target = rows.get(focused).value;
        // Text is only ever added or removed at the end; there is no cursor position within the
        // field.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (target.length() > 0) {
                target.deleteCharAt(target.length() - 1);
            }
            scrollOffset = 0;
            return true;
        }
        // For a paste shortcut, line breaks are removed and the clipboard text is trimmed before
        // being appended.
        if (Screen.m_96630_(keyCode)) {
            String clip = Minecraft.m_91087_().f_91068_.m_90876_();
            if (clip != null) {
                target.append(clip.replaceAll("[\\r\\n]", "").trim());
            }
            scrollOffset = 0;
            return true;
        }
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (focused < 0 || focused >= rows.size()) {
            return true;
        }
        // Control characters below space and DEL are dropped; any other character is appended and
        // the suggestion list scrolls back to the top.
        if (codePoint >= 0x20 && codePoint != 0x7F) {
            rows.get(focused).value.append(codePoint);
            scrollOffset = 0;
        }
        return true;
    }
}
