/*
 * Holds one profile's fixed id, its editable display name, its own BindingRegistry and optional
 * extras: an auto rule, an icon item id and an armor set. The registry is created with the profile
 * and never replaced, so callers edit bindings through getBindings. Setters turn empty input into
 * a single form: an empty rule or armor set becomes null, and a null or blank icon becomes the
 * compass.
 */
package dev.keyflow.profile;

import dev.keyflow.armor.ArmorSet;
import dev.keyflow.binding.BindingRegistry;

import java.util.Locale;
import java.util.Objects;

/**
 * A named, independently editable set of key bindings.
 * Only one profile is active at a time; {@link ProfileManager} swaps the active profile.
 */
public final class Profile {

    /**
     * Fixed for the profile's life. ProfileManager uses it as the map key.
     */
    private final String id;
    private String displayName;
    private final BindingRegistry bindings;
    /**
     * Null means a manual profile. setAutoRule never stores an empty rule.
     */
    private AutoRule autoRule = null;

    /**
     * Registry item id ("namespace:path") used as this profile's icon. Defaults by id,
     * falling back to a compass.
     */
    private String iconItem = "minecraft:compass";

    /** The armor set tied to this profile (null = none). */
    private ArmorSet armorSet = null;

    public Profile(String id, String displayName) {
        this.id          = Objects.requireNonNull(id, "id");
        this.displayName = Objects.requireNonNull(displayName, "displayName");
        this.bindings    = new BindingRegistry();
        // The icon is derived from the id, not the display name, so renaming never changes it.
        // This overrides the compass value set in the field initializer.
        this.iconItem    = getDefaultIconForProfile(id);
    }

    /**
     * Returns a default icon item for a profile based on its id.
     * Matches common activity names to fitting item icons.
     */
    private static String getDefaultIconForProfile(String id) {
        // Matching is by substring, ignores case, and the first matching branch wins. For example,
        // "combat_mine" gets the sword because combat is checked before mine, and "legendary" gets
        // the ender eye through "end".
        String lower = id.toLowerCase(Locale.ROOT);

        // Weapon/combat profiles get a sword
        if (lower.contains("combat") || lower.contains("fight") || lower.contains("sword")
                || lower.contains("yamato")) {
            return "minecraft:diamond_sword";
        }
        // Building/mining profiles get a pickaxe
        if (lower.contains("build") || lower.contains("mine") || lower.contains("pick")) {
            return "minecraft:diamond_pickaxe";
        }
        // Riding profiles get a saddle
        if (lower.contains("ride") || lower.contains("horse") || lower.contains("mount")) {
            return "minecraft:saddle";
        }
        // Magic/spell profiles get a book
        if (lower.contains("magic") || lower.contains("spell") || lower.contains("wand")) {
            return "minecraft:enchanted_book";
        }
        // Ranged combat gets a bow
        if (lower.contains("ranged") || lower.contains("bow") || lower.contains("archer")) {
            return "minecraft:bow";
        }
        if (lower.contains("creative")) {
            return "minecraft:command_block";
        }
        if (lower.contains("nether")) {
            return "minecraft:netherite_scrap";
        }
        if (lower.contains("end")) {
            return "minecraft:ender_eye";
        }

        // Default fallback
        return "minecraft:compass";
    }

    public String          getId()          { return id; }
    public String          getDisplayName() { return displayName; }
    /**
     * Only null is rejected here. Blank names are filtered out earlier by
     * ProfileManager.renameProfile.
     */
    public void            setDisplayName(String displayName) { this.displayName = Objects.requireNonNull(displayName); }
    public BindingRegistry getBindings()    { return bindings; }

    public AutoRule getAutoRule() { return autoRule; }

    /** Sets the detection trigger; an empty rule counts as none (manual profile). */
    public void setAutoRule(AutoRule rule) {
        // Null and empty rules both end up as null. isAutoProfile still checks isEmpty on the
        // stored rule.
        this.autoRule = (rule == null || rule.isEmpty()) ? null : rule;
    }

    /** {@code true} if this profile has a non-empty auto rule. */
    public boolean isAutoProfile() {
        return autoRule != null && !autoRule.isEmpty();
    }

    public String getIconItem() { return iconItem; }
    public void setIconItem(String iconItem) {
        // A null or blank value resets the icon to the compass, not to the id-based default.
        this.iconItem = (iconItem == null || iconItem.isBlank()) ? "minecraft:compass" : iconItem;
    }

    /** The armor set tied to this profile (null = none). */
    public ArmorSet getArmorSet() { return armorSet; }
    public void setArmorSet(ArmorSet set) {
        // A set with no pieces and no effect is stored as null, so getArmorSet returns null both
        // for no set and for an empty one; a set without pieces keeps its chosen effect.
        this.armorSet = (set == null || set.isUnset()) ? null : set;
    }

    @Override
    public String toString() {
        // Reports bindings.size() as the binding count.
        return "Profile{id='" + id + "', name='" + displayName + "', bindings=" + bindings.size() + "}";
    }
}
