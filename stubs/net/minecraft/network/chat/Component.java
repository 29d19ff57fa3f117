/*
 * Stand-in of Minecraft 1.20.1's Component, for running the mod here without the game.
 */
package net.minecraft.network.chat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** A piece of styled text with child parts (siblings) that inherit its style. */
public interface Component {
    /**
     * Translations by key, filled by the loader from the language files; a missing key shows as
     * the key itself, as in the game.
     */
    Map<String, String> translations = new ConcurrentHashMap<>();

    /** literal: text shown as is. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null);
    }

    /** translatable: text looked up by key when read. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key);
    }

    /** empty: a literal with no text. */
    static MutableComponent m_237119_() {
        return new MutableComponent("", null);
    }

    /** This part's own text, without siblings (stand-in accessor). */
    String ownString();

    /** getStyle. */
    Style m_7383_();

    /** getSiblings. */
    List<Component> m_7360_();

    /** copy: a mutable deep copy. */
    MutableComponent m_6881_();

    /** The whole text, siblings included, without styles. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        forEachPart((style, text) -> out.append(text));
        return out.toString();
    }

    /** Visits each part's text with its effective style, in reading order (stand-in helper). */
    default void forEachPart(BiConsumer<Style, String> visitor) {
        forEachPart(Style.f_131099_, visitor);
    }

    /** Same as {@link #forEachPart(BiConsumer)}, under a parent style. */
    default void forEachPart(Style parent, BiConsumer<Style, String> visitor) {
        Style style = m_7383_().m_131146_(parent);
        String own = ownString();
        if (!own.isEmpty()) {
            visitor.accept(style, own);
        }
        for (Component sibling : m_7360_()) {
            sibling.forEachPart(style, visitor);
        }
    }
}
