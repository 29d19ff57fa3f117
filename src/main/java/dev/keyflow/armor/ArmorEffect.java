/*
 * Lists the switch effects, each with a display label. byName matches the constant name
 * case-insensitively, never the label: "soul_fire" gives SOUL_FIRE, while "Soul fire" and null
 * give NONE.
 */
package dev.keyflow.armor;

/**
 * The particle effects an armor switch can play.
 */
public enum ArmorEffect {

    NONE("None"),
    ELECTRIC("Electric burst"),
    WATER("Water splash"),
    FLAME("Flame ring"),
    SOUL_FIRE("Soul fire"),
    FROST("Frost"),
    SMOKE("Smoke puff"),
    VOID("Void swirl"),
    PETALS("Petals"),
    NANITES("Nanites"),
    ARCANE("Arcane runes"),
    STARLIGHT("Starlight"),
    SCULK("Sculk pulse");

    /** Human-readable name of the effect. */
    public final String label;

    ArmorEffect(String label) {
        this.label = label;
    }

    /** Looks up an effect by name, ignoring case; NONE for null or unknown names. */
    public static ArmorEffect byName(String name) {
        if (name == null) return NONE;
        for (ArmorEffect e : values()) {
            if (e.name().equalsIgnoreCase(name)) return e;
        }
        return NONE;
    }
}
