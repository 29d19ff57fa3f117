/*
 * Turns one mod's group of game controls into a ready profile. groups lists candidate groups, plan
 * previews what a profile would adopt, switch off and share without changing any state, and build
 * creates, fills, saves and returns a real profile. Every pass walks the same control array from
 * controls(), skips GUI-scoped controls and sorts controls by ModControls.groupOf. fill rebuilds a
 * registry from the current keys and then uses takeovers to re-add the main mod's and base
 * bindings at priority 1 on keys that a kept mod also taps. The other helpers print key rows and
 * look up namespaces for held-item auto rules.
 */
package dev.keyflow.profile;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.binding.ModControls;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.compatibility.GuiCompatibilityManager;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;
import dev.keyflow.input.KeyOwnership;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds profiles around one mod's controls: {@link #fill} adopts the main mod's and the kept
 * mods' vanilla keys at their current key, marks every other control as known, and gives the
 * main mod's bindings a raised priority on keys it shares with a kept mod.
 */
public final class ModProfiles {

    private ModProfiles() {}

    /** A mod's group of controls. */
    public record Group(String id, String name, List<KeyMapping> controls, boolean movement) {}

    /**
     * A key the main mod and a kept mod both use as a plain tap in conflicting contexts;
     * {@code winner} is the main mod's control, {@code paused} the kept mod's.
     */
    public record Takeover(KeyMapping winner, KeyMapping paused, InputDescriptor gesture) {}

    /** What "make a mod profile" would create, computed without touching any state. */
    public record Plan(String main, String mainName,
                       List<String> kept, List<KeyMapping> mainControls,
                       int keptCount, List<KeyMapping> offControls,
                       List<Takeover> takeovers) {}

    /** Mod groups worth a profile: GUI-scoped controls and the base group excluded, sorted by name. */
    public static List<Group> groups() {
        // The LinkedHashMap keeps groups in first-seen control order until the name sort below.
        // Base groups and GUI-scoped controls never enter it.
        Map<String, List<KeyMapping>> by = new LinkedHashMap<>();
        for (KeyMapping km : controls()) {
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;
            String g = ModControls.groupOf(km);
            if (!ModControls.isBase(g)) by.computeIfAbsent(g, k -> new ArrayList<>()).add(km);
        }
        List<Group> out = new ArrayList<>();
        by.forEach((id, list) -> {
            // The display name comes from the group's first control. The list is never empty,
            // because a group only exists once a control has been added to it.
            String name = ModControls.displayName(id, list.get(0));
            // List.copyOf fixes the group's controls as they stood at this call, so later edits to
            // the working list can't reach the Group.
            out.add(new Group(id, name, List.copyOf(list), ModControls.looksLikeMovement(id, name)));
        });
        // The sort ignores case, so "alpha" comes before "Beta". Equal names keep first-seen order
        // because List.sort is stable.
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    /**
     * The result of a mod profile: the main mod's controls, how many kept controls stay on,
     * which controls go off, and which keys the main mod shares with a kept mod.
     */
    public static Plan plan(String main, List<String> kept) {
        // setup.keeps decides which groups count as kept, and setup.kept() is the list the plan
        // reports back.
        BindingRegistry.ModSetup setup = new BindingRegistry.ModSetup(main, kept);
        List<KeyMapping> mainControls = new ArrayList<>();
        List<KeyMapping> off = new ArrayList<>();
        int keptCount = 0;
        // Falls back to the raw id when the main mod has no non-GUI control. Otherwise the display
        // name taken from the last main control wins.
        String mainName = main;
        for (KeyMapping km : controls()) {
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;
            String g = ModControls.groupOf(km);
            // Each control lands in exactly one bucket: main, kept (only counted) or off. Any
            // group that setup.keeps rejects goes to off, with no special case for the base group
            // here.
            if (g.equals(main)) { mainControls.add(km); mainName = ModControls.displayName(main, km); }
            else if (setup.keeps(g)) keptCount++;
            else off.add(km);
        }
        // Takeovers are computed from the live controls, the same way fill computes them, so the
        // plan matches fill only while the game's keys stay unchanged.
        return new Plan(main, mainName, setup.kept(), mainControls, keptCount, off,
                takeovers(main, setup));
    }

    /**
     * Kept mods' plain taps that land on the same key as one of the main mod's plain taps,
     * in a conflicting context.
     */
    private static List<Takeover> takeovers(String main, BindingRegistry.ModSetup setup) {
        // First pass: map each main-mod plain tap to the main control that uses it. putIfAbsent
        // keeps the earliest control when two main controls share a descriptor.
        Map<InputDescriptor, KeyMapping> mainAt = new LinkedHashMap<>();
        for (KeyMapping km : controls()) {
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;
            if (!ModControls.groupOf(km).equals(main)) continue;
            InputDescriptor d = plainTap(km);
            if (d != null) mainAt.putIfAbsent(d, km);
        }
        List<Takeover> out = new ArrayList<>();
        // Second pass: each non-base control of a kept group looks up the main control stored
        // under its own plain-tap descriptor.
        for (KeyMapping km : controls()) {
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;
            String g = ModControls.groupOf(km);
            if (g.equals(main) || ModControls.isBase(g) || !setup.keeps(g)) continue;
            InputDescriptor d = plainTap(km);
            if (d == null) continue;
            KeyMapping winner = mainAt.get(d);
            if (winner == null) continue;
            // A shared key is only recorded when the two conflict contexts conflict. If the main
            // control's context does not conflict with the kept one's, both stay on the key and no
            // Takeover is made.
            if (!winner.getKeyConflictContext().conflicts(km.getKeyConflictContext())) continue;
            // There is one Takeover per kept control, so the same main control and gesture can
            // appear several times, once for each kept control on that key.
            out.add(new Takeover(winner, km, d));
        }
        return out;
    }

    /** Builds the profile, saves the config and returns the profile. */
    public static Profile build(ProfileManager pm, String main, List<String> kept,
                                String name, String itemNamespace, String iconItem) {
        // Builds ids of "profile_" plus the first 8 hex characters of a dash-free random UUID. The
        // loop draws again until no profile holds the id.
        String id;
        do {
            id = "profile_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        } while (pm.getProfile(id).isPresent());

        // createProfile seeds the game's current keys, but fill clears that registry right away
        // and rebuilds it for the mod setup.
        Profile p = pm.createProfile(id, uniqueName(pm, name));
        fill(p.getBindings(), main, kept);
        // A null icon leaves the id-based icon that the Profile constructor chose.
        if (iconItem != null) p.setIconItem(iconItem);
        // A non-blank namespace adds a held-item condition whose value is the namespace plus ":*",
        // for example "examplemod:*" for the namespace examplemod.
        if (itemNamespace != null && !itemNamespace.isBlank()) {
            p.setAutoRule(new AutoRule(AutoRule.Combiner.ALL, List.of(
                    new AutoRule.Condition(AutoRule.Type.HELD_ITEM, itemNamespace + ":*"))));
            // The rule is already set, so getAutoOrder lists this profile too. Removing it before
            // adding it at index 0 avoids a duplicate and puts it first.
            List<String> order = new ArrayList<>(pm.getAutoOrder());
            order.remove(id);
            order.add(0, id);   // freshly made rules wait at the top
            pm.setAutoOrder(order);
        }
        // Saving comes after the rule and the order are set, so the saved config includes both.
        ConfigSerializer.save(pm);
        KeyFlowMod.LOGGER.info("[OmniKey] Made mod profile '{}' for {} (keeping {})",
                p.getDisplayName(), main, kept);
        return p;
    }

    /** (Re)writes a registry for the main mod and the kept mods, at the game's current keys. */
    public static void fill(BindingRegistry reg, String main, List<String> kept) {
        // The registry is cleared before the new setup is stored, and the setup is stored before
        // the loop, so the later reg.getModSetup() call hands this setup to takeovers.
        reg.clear();
        reg.setModSetup(new BindingRegistry.ModSetup(main, kept));
        for (KeyMapping km : controls()) {
            if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;
            // The value of km.m_90860_() serves both as the VanillaKeyAction's target and as the
            // name marked known.
            String name = km.m_90860_();
            InputDescriptor d = plainTap(km);
            // A control is bound only when reg.adopts accepts it and it has a plain tap. If either
            // fails, it is only marked known.
            if (reg.adopts(km) && d != null) {
                reg.addBinding(new KeyBinding(d,
                        new VanillaKeyAction("keyflow:vanilla:" + name, name)));
            } else {
                reg.markKnown(name);   // not adopted or no usable key: only remembered as seen
            }
        }
        // On each key shared with a kept mod, re-add the main mod's and base bindings at priority 1.
        for (Takeover t : takeovers(main, reg.getModSetup())) {
            // Iterates over a copy because remove and addBinding below change this gesture's
            // bindings while the loop runs.
            for (KeyBinding b : new ArrayList<>(reg.getBindings(t.gesture()))) {
                if (!(b.getAction() instanceof VanillaKeyAction vka)) continue;
                KeyMapping km = vka.getTargetKeyMapping();
                // An action with no target mapping falls back to an empty group string before the
                // main/base check.
                String g = km != null ? ModControls.groupOf(km) : "";
                if (!g.equals(main) && !ModControls.isBase(g)) continue;
                // Removes the binding and re-adds it with the same descriptor, action, label and
                // hold trigger, changing only the priority to 1. Kept mods' bindings on the key
                // are left untouched.
                reg.remove(b.getDescriptor(), b.getAction().getId());
                reg.addBinding(new KeyBinding(b.getDescriptor(), b.getAction(), b.getLabel(), 1, b.getHoldTrigger()));
            }
        }
        // Runs last so the claimer sees the finished registry, including the raised priorities.
        VanillaKeybindClaimer.getInstance().acknowledgeVanillaKeys(reg);
    }

    /** A plain single tap on the control's key and modifiers; null when unbound or the code is below -104. */
    private static InputDescriptor plainTap(KeyMapping km) {
        // -1 and any code below -104 give null, which callers treat as no usable key. For example,
        // -105 is rejected and -104 is kept.
        int code = KeyOwnership.mappingKeyCode(km);
        if (code == -1 || code < InputDescriptor.KEY_MOUSE_5) return null;
        return new InputDescriptor(code, KeyOwnership.mappingModifiers(km),
                InteractionType.SINGLE_TAP);
    }

    private static KeyMapping[] controls() {
        VanillaKeybindClaimer.GameControls c = VanillaKeybindClaimer.gameControls();
        // An empty array when gameControls() returns null, so every loop in this class then does
        // nothing.
        return c != null ? c.keyMappings() : new KeyMapping[0];
    }

    private static String uniqueName(ProfileManager pm, String name) {
        // A null or blank name falls back to "Mod profile". Numbering starts at 2: if "Mod
        // profile" and "Mod profile 2" are taken, the result is "Mod profile 3".
        String base = (name == null || name.isBlank()) ? "Mod profile" : name;
        String n = base;
        for (int i = 2; nameTaken(pm, n); i++) n = base + " " + i;
        return n;
    }

    private static boolean nameTaken(ProfileManager pm, String n) {
        for (Profile p : pm.getAllProfiles()) {
            // The comparison ignores case, so an existing "mod profile" also blocks "Mod Profile".
            if (p.getDisplayName().equalsIgnoreCase(n)) return true;
        }
        return false;
    }

    /**
     * The main mod's bound vanilla-key bindings as printable rows: [gesture label, control label].
     * Empty when the registry has no mod setup.
     */
    public static List<String[]> keyListRows(BindingRegistry reg) {
        List<String[]> rows = new ArrayList<>();
        // A null registry or one with no mod setup gives an empty list.
        if (reg == null || reg.getModSetup() == null) return rows;
        String main = reg.getModSetup().main();
        for (KeyBinding b : reg.getAllBindings()) {
            // Unbound bindings and non-vanilla actions never produce a row.
            if (b.isUnbound()) continue;
            if (!(b.getAction() instanceof VanillaKeyAction vka)) continue;
            KeyMapping km = vka.getTargetKeyMapping();
            // Only the main mod's controls are listed. Base and kept controls are skipped even
            // when bound.
            if (km == null || !ModControls.groupOf(km).equals(main)) continue;
            // Rows follow the order of reg.getAllBindings().
            rows.add(new String[]{VanillaKeybindClaimer.formatGestureLabel(b.getDescriptor()),
                    VanillaKeybindClaimer.getActionDisplayName(km.m_90860_())});
        }
        return rows;
    }

    /** The group id when it is a namespace with items, else null. */
    public static String itemNamespaceOf(String group) {
        // Group ids starting with "category:" never count. Any other id counts only when
        // firstItemOf finds an entry in that namespace.
        return group.startsWith("category:") ? null
                : (firstItemOf(group) != null ? group : null);
    }

    /** Any item of the namespace, or null when it has none. */
    public static String firstItemOf(String namespace) {
        // A linear scan over every ResourceLocation from BuiltInRegistries.f_257033_.m_6566_().
        // The first one whose m_135827_() equals the namespace is returned, so iteration order
        // decides which one that is.
        for (ResourceLocation rl : BuiltInRegistries.f_257033_.m_6566_()) {
            if (rl.m_135827_().equals(namespace)) return rl.toString();
        }
        return null;
    }

    /** "minecraft:stone" → "minecraft" (null when there is no namespace before a colon). */
    public static String namespaceOf(String itemId) {
        if (itemId == null) return null;
        // The check i > 0 needs at least one character before the colon, so both ":stone" and
        // "stone" give null.
        int i = itemId.indexOf(':');
        return i > 0 ? itemId.substring(0, i) : null;
    }
}
