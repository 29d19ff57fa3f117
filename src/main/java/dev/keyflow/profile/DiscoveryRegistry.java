/*
 * Collects screen, dimension, entity and item identifiers, plus item and entity tag names, for the
 * rule suggestions named in the log message. A single shared instance starts with built-in
 * defaults, and the record methods add what callers report. The getters merge these with live
 * player inventory contents and Forge registry keys at call time. Every list is built in a
 * LinkedHashSet, so duplicates collapse and earlier sources keep their place ahead of later ones.
 * Registry reads swallow any exception or linkage error, and only the first such failure is
 * logged.
 */
package dev.keyflow.profile;

import dev.keyflow.KeyFlowMod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class DiscoveryRegistry {
    /**
     * Created eagerly when the class is initialised, so the defaults are in place before any
     * caller records anything.
     */
    private static final DiscoveryRegistry INSTANCE = new DiscoveryRegistry();

    public static DiscoveryRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Insertion-ordered sets: getters return entries in the order first added, and re-adding an
     * existing string changes nothing.
     */
    private final Set<String> seenScreens = new LinkedHashSet<>();
    private final Set<String> seenDimensions = new LinkedHashSet<>();
    private final Set<String> seenEntities = new LinkedHashSet<>();
    private final Set<String> seenItems = new LinkedHashSet<>();
    /**
     * Tag strings include the leading '#', matching the form getItemTags builds from registry tag
     * names.
     */
    private final Set<String> commonItemTags = new LinkedHashSet<>();
    /**
     * Shared by every registry-reading method, so after one failure anywhere, later failures from
     * any of them are swallowed without logging.
     */
    private boolean registryFailureLogged;

    private DiscoveryRegistry() {
        populateDefaults();
    }

    private void populateDefaults() {
        seenDimensions.add("minecraft:overworld");
        seenDimensions.add("minecraft:the_nether");
        seenDimensions.add("minecraft:the_end");

        // The "*" entry is a labelled wildcard rather than a registry id; like other labelled
        // entries, it is stored as one whole string.
        seenEntities.add("* — \"any vehicle\"");
        seenEntities.add("minecraft:horse");
        seenEntities.add("minecraft:donkey");
        seenEntities.add("minecraft:mule");
        seenEntities.add("minecraft:skeleton_horse");
        seenEntities.add("minecraft:zombie_horse");
        seenEntities.add("minecraft:camel");
        seenEntities.add("minecraft:strider");
        seenEntities.add("minecraft:pig");
        seenEntities.add("minecraft:boat");
        seenEntities.add("minecraft:chest_boat");
        seenEntities.add("minecraft:minecart");
        seenEntities.add("minecraft:chest_minecart");
        seenEntities.add("minecraft:furnace_minecart");
        seenEntities.add("minecraft:tnt_minecart");
        seenEntities.add("minecraft:hopper_minecart");

        // Only source of the air entry in getSeenItems, because the registry loop there skips
        // minecraft:air.
        seenItems.add("minecraft:air — \"empty hand\"");

        commonItemTags.add("#forge:tools/swords");
        commonItemTags.add("#forge:tools/pickaxes");
        commonItemTags.add("#forge:tools/axes");
        commonItemTags.add("#forge:tools/shovels");
        commonItemTags.add("#forge:tools/hoes");
        commonItemTags.add("#forge:tools/bows");
        commonItemTags.add("#forge:tools/crossbows");
        commonItemTags.add("#forge:tools/shields");
        commonItemTags.add("#forge:tools/tridents");
        commonItemTags.add("#forge:tools");
        commonItemTags.add("#minecraft:swords");
        commonItemTags.add("#minecraft:pickaxes");
        commonItemTags.add("#minecraft:axes");
        commonItemTags.add("#minecraft:shovels");
        commonItemTags.add("#minecraft:hoes");

        seenScreens.add("InventoryScreen — \"Survival Inventory\"");
        seenScreens.add("CreativeModeInventoryScreen — \"Creative Inventory\"");
        seenScreens.add("ContainerScreen — \"Chest / Container\"");
        seenScreens.add("CraftingScreen — \"Crafting Table\"");
        seenScreens.add("FurnaceScreen — \"Furnace\"");
        seenScreens.add("AnvilScreen — \"Anvil\"");
        seenScreens.add("EnchantmentScreen — \"Enchanting Table\"");
        seenScreens.add("MerchantScreen — \"Villager Trade\"");
    }

    /**
     * Adds matching entity type ids to seenEntities permanently; a second call adds nothing new
     * because the set ignores repeats. The substring tests are loose: for example, an id whose
     * lowercased value contains "scarecrow" matches "car".
     */
    public void scanModpackRegistries() {
        try {
            if (ForgeRegistries.ENTITY_TYPES != null) {
                for (var rl : ForgeRegistries.ENTITY_TYPES.getKeys()) {
                    // Keep only entity types whose id hints at something rideable.
                    String path = rl.m_135815_().toLowerCase(Locale.ROOT);
                    if (path.contains("horse") || path.contains("boat") || path.contains("cart")
                            || path.contains("mount") || path.contains("vehicle") || path.contains("plane")
                            || path.contains("car") || path.contains("ship") || path.contains("mech")
                            || path.contains("dragon") || path.contains("strider") || path.contains("pig")
                            || path.contains("camel") || path.contains("bike") || path.contains("train")
                            || path.contains("carriage") || path.contains("flyer")) {
                        // Stores the full id string of the key, not only the lowercased value
                        // tested above.
                        seenEntities.add(rl.toString());
                    }
                }
            }
        } catch (Exception | LinkageError e) {
            // Catching LinkageError as well keeps a missing or incompatible Forge class from
            // escaping; entries added before the failure stay.
            logRegistryFailureOnce(e);
        }
    }

    /**
     * Logs at most one warning for the lifetime of the singleton, passing the throwable so its
     * stack trace is included.
     */
    private void logRegistryFailureOnce(Throwable e) {
        if (registryFailureLogged) return;
        registryFailureLogged = true;
        KeyFlowMod.LOGGER.warn("[OmniKey] Could not read a registry for rule suggestions", e);
    }

    /**
     * Builds the list in three passes: the common tags, then the tags of non-empty stacks in the
     * player's f_35974_ list, then every registry item tag name, sorted. A tag found in an earlier
     * pass keeps that earlier position.
     */
    public List<String> getItemTags() {
        Set<String> result = new LinkedHashSet<>(commonItemTags);
        Minecraft mc = Minecraft.m_91087_();
        // When there is no client instance or f_91074_ is null, the inventory pass is skipped,
        // leaving defaults and registry tags.
        if (mc != null && mc.f_91074_ != null) {
            for (ItemStack stack : mc.f_91074_.m_150109_().f_35974_) {
                if (!stack.m_41619_()) {
                    stack.m_204131_().forEach(t -> result.add("#" + t.f_203868_()));
                }
            }
        }
        try {
            var tags = ForgeRegistries.ITEMS.tags();
            if (tags != null) {
                // Sorting applies only to the registry names; they are appended after the earlier
                // passes, whose order is left as is.
                tags.getTagNames()
                    .map(t -> "#" + t.f_203868_())
                    .sorted()
                    .forEach(result::add);
            }
        } catch (Exception | LinkageError e) {
            logRegistryFailureOnce(e);
        }
        // A fresh copy, so callers may modify the returned list without touching this registry.
        return new ArrayList<>(result);
    }

    /**
     * Holds no defaults, so if the registry read fails or tags() returns null, the result is
     * empty.
     */
    public List<String> getEntityTags() {
        Set<String> result = new LinkedHashSet<>();
        try {
            var tags = ForgeRegistries.ENTITY_TYPES.tags();
            if (tags != null) {
                tags.getTagNames()
                    .map(t -> "#" + t.f_203868_())
                    .sorted()
                    .forEach(result::add);
            }
        } catch (Exception | LinkageError e) {
            logRegistryFailureOnce(e);
        }
        return new ArrayList<>(result);
    }

    /**
     * Null or blank class names are ignored. The title becomes a label only when it is non-blank
     * and differs from the class name: ("AnvilScreen", "AnvilScreen") stores "AnvilScreen", while
     * ("FurnaceScreen", "Furnace") builds exactly a default entry and so is not added twice.
     */
    public void recordScreen(String simpleClassName, String titleStr) {
        if (simpleClassName == null || simpleClassName.isBlank()) return;
        String display = (titleStr == null || titleStr.isBlank() || titleStr.equals(simpleClassName))
                ? simpleClassName
                : simpleClassName + " — \"" + titleStr + "\"";
        seenScreens.add(display);
    }

    /**
     * Like the other record methods, null or blank ids are dropped and repeats are ignored; ids
     * are stored as given, with no label or format check.
     */
    public void recordDimension(String dimensionId) {
        if (dimensionId == null || dimensionId.isBlank()) return;
        seenDimensions.add(dimensionId);
    }

    public void recordEntity(String entityId) {
        if (entityId == null || entityId.isBlank()) return;
        seenEntities.add(entityId);
    }

    public void recordItem(String itemId) {
        if (itemId == null || itemId.isBlank()) return;
        seenItems.add(itemId);
    }

    public List<String> getSeenScreens() {
        return new ArrayList<>(seenScreens);
    }

    public List<String> getSeenDimensions() {
        return new ArrayList<>(seenDimensions);
    }

    /**
     * Each call first runs scanModpackRegistries, which grows seenEntities. The result lists
     * seenEntities in insertion order, followed by every entity type id, sorted, that is not
     * already present.
     */
    public List<String> getSeenEntities() {
        scanModpackRegistries();
        Set<String> result = new LinkedHashSet<>(seenEntities);
        try {
            // Any exception from this read is caught below, and the entries gathered so far are
            // still returned.
            ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                    .map(ResourceLocation::toString)
                    .sorted()
                    .forEach(result::add);
        } catch (Exception | LinkageError e) {
            logRegistryFailureOnce(e);
        }
        return new ArrayList<>(result);
    }

    /**
     * The order is: labelled stacks from the player's f_35974_, f_35976_ and f_35975_ lists, then
     * recorded items, then every registry item labelled with m_41466_().getString(). Strings are
     * compared whole, so one id with two different labels yields two entries.
     */
    public List<String> getSeenItems() {
        Set<String> result = new LinkedHashSet<>();
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && mc.f_91074_.m_150109_() != null) {
            for (ItemStack stack : mc.f_91074_.m_150109_().f_35974_) addItemDisplay(result, stack);
            for (ItemStack stack : mc.f_91074_.m_150109_().f_35976_) addItemDisplay(result, stack);
            for (ItemStack stack : mc.f_91074_.m_150109_().f_35975_) addItemDisplay(result, stack);
        }
        // Recorded items go after the inventory entries, so an inventory string equal to a
        // recorded one keeps its earlier inventory position.
        result.addAll(seenItems);
        try {
            if (ForgeRegistries.ITEMS != null) {
                for (var rl : ForgeRegistries.ITEMS.getKeys()) {
                    net.minecraft.world.item.Item item = ForgeRegistries.ITEMS.getValue(rl);
                    // Skipping air here leaves the "empty hand" default as the only air entry.
                    if (item != null && !"minecraft:air".equals(rl.toString())) {
                        String name = item.m_41466_().getString();
                        result.add(rl.toString() + " — \"" + name + "\"");
                    }
                }
            }
        } catch (Exception | LinkageError e) {
            logRegistryFailureOnce(e);
        }
        return new ArrayList<>(result);
    }

    /**
     * Empty stacks (m_41619_) and items with no registry key add nothing; otherwise the entry is
     * the registry id with the stack's m_41786_ text as its label.
     */
    private void addItemDisplay(Set<String> set, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        var rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (rl == null) return;
        String hoverName = stack.m_41786_().getString();
        set.add(rl.toString() + " — \"" + hoverName + "\"");
    }

}
