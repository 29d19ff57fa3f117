/*
 * Assigns each KeyMapping to a group string and turns groups back into display text. groupOf tries
 * the two reserved prefixes first, then the vanilla category set, then scans words of the key and
 * category strings for a loaded mod id, and otherwise falls back to "category:" plus the raw
 * category. displayName reverses that mapping, and isBase and looksLikeMovement test the strings
 * it produces. Mod lookups go through the static modLoaded and modName hooks, which are shared by
 * every caller and can be replaced together in tests.
 */
package dev.keyflow.binding;

import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

/**
 * Sorts every {@link KeyMapping} into a <i>group</i> named after the mod that owns it,
 * and names those groups for display.
 *
 * <p>Vanilla and OmniKey keys are decided by the key's own identity. Forge does not tell
 * which mod created a mapping, so for other keys the owner is guessed from the key id and
 * its category; ids that name no loaded mod go under a neutral {@code category:} group.
 */
public final class ModControls {

    /** Vanilla Minecraft keys group. */
    public static final String MINECRAFT = "minecraft";

    /** omnikey {@code key.omnikey.*} keys group. */
    public static final String OMNIKEY = "omnikey";

    /** Categories of vanilla Minecraft keys. */
    private static final Set<String> VANILLA_CATEGORIES = Set.of(
            "key.categories.movement", "key.categories.misc", "key.categories.multiplayer",
            "key.categories.gameplay", "key.categories.ui", "key.categories.inventory",
            "key.categories.creative");

    /** Words in a key id / category that name no mod. Used when guessing the owner. */
    private static final Set<String> NOT_MODS = Set.of(
            "key", "keys", "keybind", "keybinds", "keybinding", "keybindings",
            "category", "categories", "minecraft", "forge", "desc", "description",
            "name", "general", "controls", "mod");

    /** Is mod {@code id} loaded? Swapped in {@link #setModsForTesting(Predicate, Function)} in tests. */
    private static Predicate<String> modLoaded = ModControls::forgeModLoaded;

    /** A mod's display name from its group id, or {@code null}. Swapped under test. */
    private static Function<String, String> modName = ModControls::forgeModName;

    private ModControls() {
    }

    /** Test hook: stub "what mods are loaded" and "what is each mod called". Pass null to restore. */
    public static void setModsForTesting(Predicate<String> loaded, Function<String, String> names) {
        // A null argument restores the Forge-backed default for that one hook, so each hook can be
        // stubbed or restored on its own.
        modLoaded = loaded != null ? loaded : ModControls::forgeModLoaded;
        modName = names != null ? names : ModControls::forgeModName;
    }

    /**
     * The group that owns this key. Vanilla and OmniKey are decided by the key's own
     * identity. For other keys the game does not name the mod that registered the key, so
     * the group is guessed from the key or category id; ids that name no loaded mod go under
     * a neutral {@code category:} group.
     */
    public static String groupOf(KeyMapping km) {
        String name = km.m_90860_();
        String category = km.m_90858_();

        // Both prefixes resolve to OMNIKEY before the category is looked at, so these keys never
        // land in the vanilla group even when their category is a vanilla one.
        if (name.startsWith("key.omnikey.") || name.startsWith("key.keyflow.")) {
            return OMNIKEY;
        }

        // The category must match exactly; a mod key filed under a vanilla category also ends up
        // here and never reaches the word scan.
        if (VANILLA_CATEGORIES.contains(category)) {
            return MINECRAFT;
        }

        // The owner is only in the key id or its category; take the first word that is a loaded mod.
        for (String source : new String[] {name, category}) {
            // The name is searched fully before the category. For example, "key.examplemod.open"
            // splits into key, examplemod and open; key is in NOT_MODS and is skipped, so
            // examplemod is returned if it is loaded. An underscore does not split a word, since a
            // mod id may hold one.
            for (String word : source.toLowerCase(Locale.ROOT).split("[.:\\-/ ]+")) {
                // The length check also drops the empty first piece that split produces when a
                // source starts with a separator.
                if (word.length() >= 2 && !NOT_MODS.contains(word) && modLoaded.test(word)) {
                    return word;
                }
            }
        }

        // The category is used whole, not split, so two unmatched keys share a group exactly when
        // their category strings are equal.
        return "category:" + category;
    }

    /** Is this the built-in Minecraft or OmniKey group? */
    public static boolean isBase(String group) {
        return MINECRAFT.equals(group) || OMNIKEY.equals(group);
    }

    /**
     * What the player sees for a group. Preference order: the loaded mod's own display name
     * (from Forge's mod info) when the group is a mod id; otherwise the translated category
     * of {@code anyMember} if supplied and translatable; otherwise a name derived from the
     * group id itself.
     */
    public static String displayName(String group, KeyMapping anyMember) {
        if (MINECRAFT.equals(group)) {
            return "Minecraft";
        }
        if (OMNIKEY.equals(group)) {
            return "OmniKey";
        }
        // Groups with the category: prefix never query modName, because their suffix is not a mod
        // id.
        if (!group.startsWith("category:")) {
            String n = modName.apply(group);
            if (n != null && !n.isBlank()) {
                return n;
            }
        }
        if (anyMember != null) {
            String translated = Component.m_237115_(anyMember.m_90858_()).getString();
            // A result equal to the raw category string counts as untranslated, and the method
            // falls through to the id-based name.
            if (!translated.equals(anyMember.m_90858_())) {
                return translated;
            }
        }
        // Extract a sensible display name from the group id.
        String raw = group.startsWith("category:") ? group.substring(9) : group;
        // Worked example: "category:key.categories.my_mod.tools" becomes
        // "key.categories.my_mod.tools", then "my_mod.tools", then "my mod tools". The return
        // below then makes it "My mod tools", capitalising only the first character.
        raw = raw.replace("key.categories.", "").replace("key.category.", "")
                .replace('.', ' ').replace('_', ' ');
        // If stripping leaves an empty string, as for the group "category:", the group string
        // itself is returned.
        return raw.isEmpty() ? group : Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    /**
     * Does this group or name look like a movement/sprint ability, be it vanilla or mod-added?
     */
    public static boolean looksLikeMovement(String group, String displayName) {
        // Matching is by substring on the joined lowercase text, so "grappl" covers both grapple
        // and grappling, and a hit in either argument is enough.
        String s = (group + " " + displayName).toLowerCase(Locale.ROOT);
        for (String w : new String[] {"parkour", "parcool", "movement", "climb", "dash",
                "slide", "wall run", "wallrun", "mobility", "grappl", "double jump",
                "doublejump", "sprint"}) {
            if (s.contains(w)) {
                return true;
            }
        }
        return false;
    }

    /** Forge: is that mod loaded? */
    private static boolean forgeModLoaded(String id) {
        try {
            // A null from ModList.get() counts as not loaded rather than failing.
            return ModList.get() != null && ModList.get().isLoaded(id);
        } catch (RuntimeException | LinkageError e) {
            return false; // mod list not available: answering no is safe
        }
    }

    /**
     * Forge's own display name for the mod with this exact id, or {@code null}.
     */
    private static String forgeModName(String id) {
        try {
            // Only an exact id finds a container; an absent mod or any thrown failure yields null.
            return ModList.get().getModContainerById(id)
                    .map(c -> c.getModInfo().getDisplayName()).orElse(null);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
