/*
 * Stand-in of authlib's GameProfile, for running the mod here without the game.
 */
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/** A player's account: id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    /** A profile with this id and name. */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The account id. */
    public UUID getId() {
        return id;
    }

    /** The player name. */
    public String getName() {
        return name;
    }

    /** Equal when id and name are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name);
    }

    /** Hash of id and name. */
    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    /** Id and name, for logs. */
    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
