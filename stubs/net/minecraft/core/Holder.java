/*
 * Stand-in of Minecraft 1.20.1's Holder, for running the mod here without the game.
 */
package net.minecraft.core;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** A reference to a registry entry (or to a value outside any registry). */
public interface Holder<T> {
    /** value: the entry itself. */
    T m_203334_();

    /** A holder of a value, with the tags its registry binds to it. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final T value;

        /** A holder of {@code value} in {@code owner} (null when the value belongs to no registry here). */
        public Reference(Registry<T> owner, T value) {
            this.owner = owner;
            this.value = value;
        }

        /** value. */
        @Override
        public T m_203334_() {
            return value;
        }

        /** tags: the tags bound to this entry. */
        public Stream<TagKey<T>> m_203616_() {
            return owner == null ? Stream.empty() : owner.tagsOf(value);
        }
    }
}
