/*
 * Decides, without touching game state, which candidate goes into each slot of an ArmorSet. Slot
 * by slot, head to feet, it skips slots already wearing a matching piece and blocks slots held by
 * a chest backpack or by binding gear outside creative. Every other wanted slot gets the best
 * unused matching candidate that fits it. The result is a Plan of moves and skips, which
 * ArmorSwitcher executes against live slots.
 */
package dev.keyflow.armor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * What to wear where, for one set and one player — pure, with no
 * game state in it.
 *
 * Slots already wearing the wanted piece are left alone; every other
 * wanted slot gets the best unused matching candidate that fits it,
 * or a skip saying why not.
 */
public final class SwapPlanner {
    private SwapPlanner() {}

    /** Where a candidate lies. */
    public enum Source { INVENTORY, BACKPACK }

    /** Why a piece can't be worn. */
    public enum Reason {
        /** No matching piece was found. */
        NOT_FOUND("not found"),
        /** The piece worn there has Curse of Binding. */
        BINDING("Curse of Binding"),
        /** A backpack is worn in the chest slot. */
        BACKPACK_IN_CHEST("backpack worn there"),
        /** Matching pieces exist, but none can be worn in that slot. */
        CANNOT_WEAR("can't be worn there"),
        /** Would fit; there is nowhere left for the piece coming off. */
        NO_ROOM("no room for the old piece");

        public final String label;

        Reason(String label) {
            this.label = label;
        }
    }

    /** What the player wears now, for one slot. */
    public record Worn(ArmorPiece piece, boolean binding, boolean backpack) {
        /**
         * EMPTY stands for a slot absent from the worn map: no piece, no binding, no backpack.
         */
        public static final Worn EMPTY = new Worn(null, false, false);
    }

    /** One piece found somewhere, as a snapshot. */
    public record Candidate(Source source, int container, int index,
                            ArmorPiece piece, int durabilityLeft, Set<ArmorSlot> fits) {}

    public record Move(ArmorSlot slot, Candidate from) {}

    public record Skip(ArmorSlot slot, Reason reason, ArmorPiece wanted) {}

    public record Plan(List<Move> moves, List<Skip> skips) {}

    /** Most durability left first; at equal durability inventory
     *  before backpacks, then the lower container, then the lower slot. */
    static final Comparator<Candidate> PREFERENCE = Comparator
            .comparingInt(Candidate::durabilityLeft).reversed()
            .thenComparing(Candidate::source)
            .thenComparingInt(Candidate::container)
            .thenComparingInt(Candidate::index);

    public static Plan plan(ArmorSet set, Map<ArmorSlot, Worn> worn,
                            List<Candidate> candidates, boolean creative) {
        List<Move> moves = new ArrayList<>();
        List<Skip> skips = new ArrayList<>();
        // Candidates are compared by record equality. Source, container and index make each found
        // stack distinct, so one stack can't fill two slots.
        Set<Candidate> used = new HashSet<>();
        // Worn pieces per slot; a missing slot counts as empty
        Map<ArmorSlot, Worn> wornNow = new EnumMap<>(ArmorSlot.class);
        if (worn != null) wornNow.putAll(worn);

        for (ArmorSlot slot : ArmorSlot.values()) {
            ArmorPiece want = set.get(slot);
            if (want == null) continue;
            Worn w = wornNow.getOrDefault(slot, Worn.EMPTY);
            // matches() ignores names, so a renamed but otherwise identical worn piece already
            // satisfies the slot.
            if (want.matches(w.piece())) continue;     // already wearing it — nothing to do

            // An immovable thing must be checked before a replacement is looked for
            if (slot == ArmorSlot.CHEST && w.backpack()) {
                skips.add(new Skip(slot, Reason.BACKPACK_IN_CHEST, want));
                continue;
            }
            // The backpack check comes first, so a chest backpack is reported even when binding is
            // present. Binding blocks only a non-empty slot, and creative mode bypasses it.
            if (w.piece() != null && w.binding() && !creative) {
                skips.add(new Skip(slot, Reason.BINDING, want));
                continue;
            }

            // Matches are collected before filtering by fit, which is what separates NOT_FOUND,
            // meaning no match at all, from CANNOT_WEAR, meaning matches exist but none fits.
            List<Candidate> matching = candidates.stream()
                    .filter(c -> !used.contains(c) && want.matches(c.piece()))
                    .toList();
            // PREFERENCE picks the candidate with the most durability left: 250 beats 100. If two
            // have 200 each, the inventory one beats the backpack one, then the lower container
            // wins, then the lower index.
            Optional<Candidate> best = matching.stream()
                    .filter(c -> c.fits().contains(slot))
                    .min(PREFERENCE);
            if (best.isPresent()) {
                used.add(best.get());
                moves.add(new Move(slot, best.get()));
            } else {
                skips.add(new Skip(slot,
                        matching.isEmpty() ? Reason.NOT_FOUND : Reason.CANNOT_WEAR,
                        want));
            }
        }
        // Both lists are copied into unmodifiable lists, so callers can't alter the plan.
        return new Plan(List.copyOf(moves), List.copyOf(skips));
    }
}
