/*
 * Stand-in of Minecraft 1.20.1's KeyBindsList, for running the mod here without the game.
 */
package net.minecraft.client.gui.screens.controls;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The scrolling list of the Key Binds screen: a heading per category, then one row per key
 * mapping with its name, a button showing (and changing) its key and a Reset button.
 */
public class KeyBindsList extends AbstractWidget {
    private static final int ROW_HEIGHT = 20;

    private final KeyBindsScreen keyBindsScreen;
    private final Minecraft minecraft;
    private final List<Entry> entries = new ArrayList<>();
    private double scroll;

    /** Lists the game's key mappings, grouped by category in the order categories first appear. */
    public KeyBindsList(KeyBindsScreen screen, Minecraft minecraft) {
        super(0, 32, screen.f_96543_, screen.f_96544_ - 64, Component.m_237119_());
        this.keyBindsScreen = screen;
        this.minecraft = minecraft;
        Map<String, Integer> categoryOrder = new HashMap<>();
        List<KeyMapping> mappings = new ArrayList<>();
        for (KeyMapping mapping : minecraft.f_91066_.f_92059_) {
            categoryOrder.putIfAbsent(mapping.m_90858_(), categoryOrder.size());
            mappings.add(mapping);
        }
        mappings.sort(Comparator.<KeyMapping>comparingInt(m -> categoryOrder.get(m.m_90858_()))
                .thenComparing(m -> Component.m_237115_(m.m_90860_()).getString()));
        String category = null;
        for (KeyMapping mapping : mappings) {
            if (!mapping.m_90858_().equals(category)) {
                category = mapping.m_90858_();
                entries.add(new CategoryEntry(Component.m_237115_(category)));
            }
            entries.add(new KeyEntry(mapping, Component.m_237115_(mapping.m_90860_())));
        }
    }

    /** resetMappingAndUpdateButtons: rebuilds the key lookup, then refreshes every row. */
    public void m_269130_() {
        KeyMapping.m_90854_();
        for (Entry entry : entries) {
            entry.refreshEntry();
        }
    }

    /** Draws the visible rows, clipped to the list. */
    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        layout();
        int top = m_252907_();
        int bottom = top + m_93694_();
        graphics.m_280509_(0, top, m_5711_(), bottom, 0x80000000);
        graphics.m_280588_(0, top, m_5711_(), bottom);
        for (int i = 0; i < entries.size(); i++) {
            int rowTop = rowTop(i);
            if (rowTop + ROW_HEIGHT > top && rowTop < bottom) {
                entries.get(i).render(graphics, rowTop, mouseX, mouseY, partialTick);
            }
        }
        graphics.m_280618_();
    }

    /** mouseClicked: goes to the row under the mouse. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) {
            return false;
        }
        layout();
        for (Entry entry : entries) {
            if (entry.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /** mouseScrolled: moves the rows by half a row per notch. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double max = Math.max(0, entries.size() * ROW_HEIGHT + 8 - m_93694_());
        scroll = Math.max(0, Math.min(max, scroll - delta * ROW_HEIGHT / 2.0));
        return true;
    }

    /** updateWidgetNarration: inert. */
    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }

    private int rowTop(int index) {
        return m_252907_() + 4 + index * ROW_HEIGHT - (int) scroll;
    }

    /** Puts each row's buttons where the row is now. */
    private void layout() {
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).place(rowTop(i));
        }
    }

    /** One row of the list. */
    public abstract static class Entry {
        /** Updates what the row shows from its mapping. */
        abstract void refreshEntry();

        /** Moves the row's buttons to the row's top. */
        void place(int top) {
        }

        /** Draws the row. */
        abstract void render(GuiGraphics graphics, int top, int mouseX, int mouseY, float partialTick);

        /** Handles a click; true if a button of the row took it. */
        boolean mouseClicked(double mouseX, double mouseY, int button) {
            return false;
        }
    }

    /** A category heading. */
    public class CategoryEntry extends Entry {
        private final Component name;

        CategoryEntry(Component name) {
            this.name = name;
        }

        @Override
        void refreshEntry() {
        }

        @Override
        void render(GuiGraphics graphics, int top, int mouseX, int mouseY, float partialTick) {
            Font font = minecraft.f_91062_;
            int x = (m_5711_() - font.m_92852_(name)) / 2;
            graphics.m_280614_(font, name, x, top + ROW_HEIGHT - 9 - 1, 0xFFFFFFFF, false);
        }
    }

    /** The row of one key mapping: its name, its key button and its Reset button. */
    public class KeyEntry extends Entry {
        private final KeyMapping f_193910_;
        private final Component f_193911_;
        private final Button f_193912_;
        private final Button f_193913_;
        private boolean f_268447_;

        KeyEntry(KeyMapping key, Component name) {
            this.f_193910_ = key;
            this.f_193911_ = name;
            this.f_193912_ = Button.builder(name, button -> {
                keyBindsScreen.f_193975_ = key;
                m_269130_();
            }).m_253046_(75, 20).m_253136_();
            this.f_193913_ = Button.builder(Component.m_237113_("Reset"), button -> {
                minecraft.f_91066_.m_92159_(key, key.m_90861_());
                m_269130_();
            }).m_253046_(50, 20).m_253136_();
            refreshEntry();
        }

        /**
         * Shows the mapping's key on the button ("> key <" while it is being rebound, "[ key ]"
         * in red when another mapping has the same key) and enables Reset when the key is not
         * the default.
         */
        @Override
        void refreshEntry() {
            f_193912_.m_93666_(f_193910_.m_90863_());
            f_193913_.f_93623_ = !f_193910_.getKey().equals(f_193910_.m_90861_());
            f_268447_ = false;
            if (!f_193910_.m_90862_()) {
                for (KeyMapping other : minecraft.f_91066_.f_92059_) {
                    if (other != f_193910_ && f_193910_.getKey().equals(other.getKey())) {
                        f_268447_ = true;
                        break;
                    }
                }
            }
            if (keyBindsScreen.f_193975_ == f_193910_) {
                f_193912_.m_93666_(Component.m_237113_("> ")
                        .m_7220_(f_193912_.m_6035_().m_6881_().m_130940_(ChatFormatting.WHITE))
                        .m_130946_(" <").m_130940_(ChatFormatting.YELLOW));
            } else if (f_268447_) {
                f_193912_.m_93666_(Component.m_237113_("[ ")
                        .m_7220_(f_193912_.m_6035_().m_6881_().m_130940_(ChatFormatting.WHITE))
                        .m_130946_(" ]").m_130940_(ChatFormatting.RED));
            }
        }

        @Override
        void place(int top) {
            int center = m_5711_() / 2;
            f_193912_.m_252865_(center + 5);
            f_193912_.m_253211_(top);
            f_193913_.m_252865_(center + 85);
            f_193913_.m_253211_(top);
        }

        @Override
        void render(GuiGraphics graphics, int top, int mouseX, int mouseY, float partialTick) {
            Font font = minecraft.f_91062_;
            int nameX = m_5711_() / 2 - 150;
            graphics.m_280614_(font, f_193911_, nameX, top + (ROW_HEIGHT - 8) / 2, 0xFFFFFFFF, false);
            f_193912_.m_88315_(graphics, mouseX, mouseY, partialTick);
            f_193913_.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        boolean mouseClicked(double mouseX, double mouseY, int button) {
            return f_193912_.m_6375_(mouseX, mouseY, button) || f_193913_.m_6375_(mouseX, mouseY, button);
        }
    }
}
