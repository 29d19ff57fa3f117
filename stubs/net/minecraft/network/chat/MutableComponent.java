/*
 * Stand-in of Minecraft 1.20.1's MutableComponent, for running the mod here without the game.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/** The one kind of Component here: literal text or a translation key, a style and siblings. */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    @Override
    public String ownString() {
        if (literal != null) {
            return literal;
        }
        return translations.getOrDefault(key, key);
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(literal, key);
        copy.style = style;
        for (Component sibling : siblings) {
            copy.siblings.add(sibling.m_6881_());
        }
        return copy;
    }

    /** withStyle(Style): merges the given style over this one. */
    public MutableComponent m_130948_(Style style) {
        this.style = style.m_131146_(this.style);
        return this;
    }

    /** withStyle(ChatFormatting): applies the formatting's colour. */
    public MutableComponent m_130940_(ChatFormatting format) {
        this.style = this.style.m_131157_(format);
        return this;
    }

    /** append(Component). */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append(String): appends a literal. */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    @Override
    public String toString() {
        return getString();
    }
}
