/*
 * Decides whether a profile's auto rule holds for a GameContext and phrases why. Each Condition
 * compares one context field with its normalised value, AutoRule folds the conditions under ALL or
 * ANY, and reason joins the phrases of the conditions that held. isScreenOnly lets
 * AutoProfileSwitcher move screen-only rules behind the rest, and fromLegacyTrigger turns an old
 * trigger type and value into an equivalent one-condition rule.
 */
package dev.keyflow.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A "switch to this profile when..." predicate.
 *
 * <p>A rule is a list of {@link Condition}s combined with one of two {@link Combiner}s:
 * every condition must hold ({@code ALL}) or any one must hold ({@code ANY}). The old
 * single-condition shape is the special case of a one-element {@code ALL} list, which is
 * also what {@link #fromLegacyTrigger} produces.
 */
public final class AutoRule {

    /** matches any vehicle */
    public static final String ANY_VEHICLE = "*";

    /** How a rule's conditions combine. {@code ALL} is the default: it is the only
     *  combiner under which adding a condition can only narrow when a profile applies. */
    public enum Combiner {
        ALL,
        ANY
    }

    /** What a condition measures. The label is the user-facing name. */
    public enum Type {
        HELD_ITEM("Held item"),
        HELD_ITEM_TAG("Held item tag"),
        RIDING("Riding"),
        RIDING_TAG("Riding tag"),
        DIMENSION("Dimension"),
        GAMEMODE("Gamemode"),
        SCREEN("Screen");

        /**
         * Shown by describe before the condition's value.
         */
        public final String label;

        Type(String label) {
            this.label = label;
        }
    }

    /** Which hand a held-item condition looks at. */
    public enum Hand {
        MAIN,
        EITHER
    }

    /**
     * One term in a rule. The {@link #value()} is a registry id ({@code "minecraft:elytra"}),
     * a namespace wildcard ({@code "minecraft:*"}), an item tag ({@code "#c:tools/swords"}),
     * an entity id, or a dimension/screen/gamemode string, depending on {@link #type()}.
     */
    public record Condition(Type type, String value, Hand hand) {

        /**
         * Normalises input: value is trimmed, with null becoming empty, and a null hand becomes
         * MAIN, so matches and describe never see a null value or hand; a null type throws
         * NullPointerException.
         */
        public Condition {
            Objects.requireNonNull(type, "type");
            value = value == null ? "" : value.trim();
            hand = hand == null ? Hand.MAIN : hand;
        }

        /** a main-hand condition */
        public Condition(Type type, String value) {
            this(type, value, Hand.MAIN);
        }

        /**
         * Item-id match: an exact {@code minecraft:elytra}, or a namespace wildcard
         * ({@code minecraft:*}) matched as a prefix.
         */
        static boolean itemMatches(String value, String item) {
            // A null item id never matches, not even a wildcard.
            if (item == null) return false;
            // Dropping only the trailing * keeps the colon in the prefix: minecraft:* becomes
            // minecraft:, which matches minecraft:elytra but not minecraftx:stone. A bare * has no
            // colon, so it is compared exactly.
            if (value.endsWith(":*")) {                       // namespace wildcard, e.g. minecraft:*
                return item.startsWith(value.substring(0, value.length() - 1));
            }
            return value.equals(item);                        // exact item id
        }

        /** does this condition hold in {@code ctx}? */
        public boolean matches(GameContext ctx) {
            // An empty value never matches, so under ALL one blank condition makes the whole rule
            // fail.
            if (ctx == null || value.isEmpty()) return false;
            return switch (type) {
                // The main hand is always tested; the off hand is tested only when hand is EITHER.
                case HELD_ITEM -> itemMatches(value, ctx.mainItem())
                        || (hand == Hand.EITHER && itemMatches(value, ctx.offItem()));
                // tag adds a leading # when missing, so c:tools/swords and #c:tools/swords test
                // the same tag.
                case HELD_ITEM_TAG -> ctx.mainItemTags().contains(tag(value))
                        || (hand == Hand.EITHER && ctx.offItemTags().contains(tag(value)));
                // With no vehicle nothing matches, not even the * wildcard.
                case RIDING -> ctx.vehicle() != null
                        && (ANY_VEHICLE.equals(value) || value.equals(ctx.vehicle()));
                case RIDING_TAG -> ctx.vehicle() != null && ctx.vehicleTags().contains(tag(value));
                case DIMENSION -> value.equals(ctx.dimension());
                // Gamemode is the only case-insensitive comparison among these conditions.
                case GAMEMODE -> value.equalsIgnoreCase(ctx.gamemode());
                // A screen matches by either its simple name or its full class name, but only when
                // a simple name is present.
                case SCREEN -> ctx.screenSimpleName() != null
                        && (value.equals(ctx.screenSimpleName()) || value.equals(ctx.screenClassName()));
            };
        }

        /** human phrase describing this condition as it holds in {@code ctx} */
        public String reason(GameContext ctx) {
            return switch (type) {
                case HELD_ITEM, HELD_ITEM_TAG -> {
                    // Re-runs the main-hand test to pick which name to show; when the main hand
                    // does not match it shows the off-hand name, so the phrase is accurate only
                    // for a condition that matched.
                    boolean main = type == Type.HELD_ITEM
                            ? itemMatches(value, ctx.mainItem())
                            : ctx.mainItemTags().contains(tag(value));
                    yield "holding " + (main ? ctx.mainItemName() : ctx.offItemName());
                }
                // Falls back to the vehicle id when no display name is present.
                case RIDING, RIDING_TAG -> "riding " + (ctx.vehicleName() != null ? ctx.vehicleName() : ctx.vehicle());
                // shortId strips only the minecraft: namespace, so minecraft:the_nether reads as
                // the_nether while other namespaces stay.
                case DIMENSION -> "in " + shortId(ctx.dimension());
                case GAMEMODE -> "in " + ctx.gamemode();
                case SCREEN -> "in " + ctx.screenSimpleName();
            };
        }

        /** short display text, e.g. {@code Held item = minecraft:elytra (main hand)} */
        public String describe() {
            String hands = (type == Type.HELD_ITEM || type == Type.HELD_ITEM_TAG)
                    ? (hand == Hand.EITHER ? " (either hand)" : " (main hand)")
                    : "";
            // For example a RIDING condition with value * reads Riding = any vehicle.
            String shown = type == Type.RIDING && ANY_VEHICLE.equals(value) ? "any vehicle" : value;
            return type.label + " = " + shown + hands;
        }

        private static String tag(String v) {
            return v.startsWith("#") ? v : "#" + v;
        }

        private static String shortId(String id) {
            return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        }
    }

    /**
     * Both constructors and setCombiner turn null into ALL, so combiner is never null.
     */
    private Combiner combiner = Combiner.ALL;
    /**
     * Conditions are copied into this list and only exposed as a read-only view.
     */
    private final List<Condition> conditions = new ArrayList<>();

    public AutoRule() {
    }

    public AutoRule(Combiner combiner, List<Condition> conditions) {
        this.combiner = combiner != null ? combiner : Combiner.ALL;
        if (conditions != null) this.conditions.addAll(conditions);
    }

    /** field-wise copy */
    public AutoRule copy() {
        // Conditions are records of final String and enum fields, so copies can share them; only
        // the list is new.
        return new AutoRule(combiner, conditions);
    }

    public Combiner getCombiner() {
        return combiner;
    }

    public void setCombiner(Combiner combiner) {
        this.combiner = combiner != null ? combiner : Combiner.ALL;
    }

    public List<Condition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    public void addCondition(Condition c) {
        if (c != null) conditions.add(c);
    }

    public void setCondition(int index, Condition c) {
        conditions.set(index, c);
    }

    public void removeCondition(int index) {
        conditions.remove(index);
    }

    public boolean isEmpty() {
        return conditions.isEmpty();
    }

    /** Does this rule hold in {@code ctx}? An empty rule matches nothing. */
    public boolean matches(GameContext ctx) {
        // Emptiness is checked first because the ALL loop below would otherwise return true for a
        // rule with no conditions.
        if (conditions.isEmpty() || ctx == null) return false;
        if (combiner == Combiner.ANY) {
            for (Condition c : conditions) {
                if (c.matches(ctx)) return true;
            }
            return false;
        }
        for (Condition c : conditions) {
            if (!c.matches(ctx)) return false;
        }
        return true;
    }

    /** human phrase for why this rule matched {@code ctx}, listing every true term under ALL
     *  and the first true term under ANY */
    public String reason(GameContext ctx) {
        // Returns an empty string when nothing matches; under ALL with three true conditions it
        // yields their three phrases joined by a comma and space.
        List<String> parts = new ArrayList<>();
        for (Condition c : conditions) {
            if (!c.matches(ctx)) continue;
            parts.add(c.reason(ctx));
            if (combiner == Combiner.ANY) break;   // any one term explains the match
        }
        return String.join(", ", parts);
    }

    /**
     * A rule whose every term is a {@link Type#SCREEN} condition. Such rules are checked
     * after all other rules (see {@link AutoProfileSwitcher#choose}).
     */
    public boolean isScreenOnly() {
        // An empty rule is not screen-only, so it keeps its place among the other rules.
        if (conditions.isEmpty()) return false;
        for (Condition c : conditions) {
            if (c.type() != Type.SCREEN) return false;
        }
        return true;
    }

    // ==================== legacy bridge ====================

    /**
     * Translate a legacy trigger type and value into a one-condition {@code ALL} rule.
     * Returns {@code null} when either argument is {@code null} or the trigger type has no
     * condition equivalent.
     */
    public static AutoRule fromLegacyTrigger(String triggerType, String triggerValue) {
        if (triggerType == null || triggerValue == null) return null;
        // The value is trimmed and lowercased for ids, tags and gamemodes.
        String v = triggerValue.trim().toLowerCase(Locale.ROOT);

        Condition c = switch (triggerType) {
            case "ITEM_HELD" -> {
                // A blank value or the word empty maps to minecraft:air, matching a context whose
                // main item is minecraft:air.
                if (v.isEmpty() || v.equals("empty")) {
                    yield new Condition(Type.HELD_ITEM, "minecraft:air");
                }
                // bare item path → namespace it
                yield v.startsWith("#") ? new Condition(Type.HELD_ITEM_TAG, v)
                        : new Condition(Type.HELD_ITEM, withNamespace(v));
            }
            // Several spellings mean any vehicle; a # prefix becomes a riding tag and a bare id
            // gets the minecraft namespace.
            case "ON_MOUNT_ENTITY" -> switch (v) {
                case "any", "*", "vehicle", "any_mount" -> new Condition(Type.RIDING, ANY_VEHICLE);
                default -> v.startsWith("#") ? new Condition(Type.RIDING_TAG, v)
                        : new Condition(Type.RIDING, withNamespace(v));
            };
            // Screen values keep their case, because SCREEN conditions compare class names with
            // case-sensitive equals.
            case "ON_SCREEN_OPEN" -> new Condition(Type.SCREEN, triggerValue.trim());
            case "ON_DIMENSION_ENTER" -> new Condition(Type.DIMENSION, withNamespace(v));
            case "ON_GAMEMODE_CHANGE" -> new Condition(Type.GAMEMODE, v);
            // An unknown trigger type yields a null condition, and the method then returns null.
            default -> null;
        };
        return c == null ? null : new AutoRule(Combiner.ALL, List.of(c));
    }

    private static String withNamespace(String id) {
        // elytra becomes minecraft:elytra; any id that already contains a colon is kept as it is.
        return id.contains(":") ? id : "minecraft:" + id;
    }
}
