/*
 * Puts an ArmorSet on a wearer in two phases. It first snapshots the worn slots and the matching
 * stacks in the inventory and backpacks, and hands them to SwapPlanner.plan. Then it carries out
 * each planned move, re-checking that the source still holds the planned piece. Failed moves are
 * appended to the planner's skips. Wearer decouples this from Player, and of(Player) adapts a real
 * player to it.
 */
package dev.keyflow.armor;

import dev.keyflow.KeyFlowMod;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Puts a set on the player.
 *
 * Pieces are taken from the inventory (offhand included) and from
 * worn backpacks; the piece coming off goes where the new one came
 * from, or elsewhere when that place has no room for it.
 *
 * Binding gear stays put unless the player is in creative, a
 * backpack worn in the chest slot is not replaced, and the planning
 * itself is {@link SwapPlanner}, which has no game in it.
 */
public final class ArmorSwitcher {
    /** Slot index of the offhand in {@link Inventory}. */
    static final int OFFHAND_INDEX = 40;

    private ArmorSwitcher() {}

    /** What a switch changed and what it skipped. */
    public record Result(Set<ArmorSlot> changed, List<SwapPlanner.Skip> skips) {
        /**
         * Shared empty result, returned whenever there is nothing to do.
         */
        public static final Result NOTHING = new Result(Set.of(), List.of());
    }

    /** The slots of one wearer as the planner and the mover need them. */
    public interface Wearer {
        ItemStack worn(ArmorSlot slot);

        void wear(ArmorSlot slot, ItemStack stack);

        /** Slot indices {@link #inventory} accepts, main inventory and offhand. */
        int[] inventorySlots();

        ItemStack inventory(int index);

        void setInventory(int index, ItemStack stack);

        /** An empty slot in the main inventory, or -1 when there is none. */
        int freeSlot();

        boolean creative();

        /** May this stack be worn in this slot at all. */
        boolean canWear(ItemStack stack, ArmorSlot slot);

        /** Hand a stack to the player somehow (drop it if nothing has room). */
        void giveBack(ItemStack stack);
    }

    /** Wear a set right now; nothing happens for a dead or spectating
     *  player. Only the pieces that actually changed are reported. */
    public static Result apply(Player player, ArmorSet set, boolean useBackpack) {
        // Backpacks are only looked up when useBackpack is set; otherwise only the inventory
        // supplies pieces.
        if (set == null || set.isEmpty() || player.m_21224_() || player.m_5833_()) return Result.NOTHING;
        return apply(of(player),
                useBackpack ? BackpackAccess.worn(player) : List.of(),
                set);
    }

    /** The switch itself, against the slots of whoever wears them. */
    public static Result apply(Wearer who, List<IItemHandler> backpacks, ArmorSet set) {
        if (set == null || set.isEmpty()) return Result.NOTHING;

        // What the wearer has on, with the traits planning needs
        EnumMap<ArmorSlot, SwapPlanner.Worn> worn = new EnumMap<>(ArmorSlot.class);
        for (ArmorSlot slot : ArmorSlot.values()) {
            ItemStack stack = who.worn(slot);
            // The backpack flag is computed only for the chest slot, so the planner's
            // BACKPACK_IN_CHEST check can only trigger there.
            worn.put(slot, new SwapPlanner.Worn(
                    ArmorPiece.of(stack),
                    EnchantmentHelper.m_44920_(stack),
                    slot == ArmorSlot.CHEST && BackpackAccess.isBackpack(stack)));
        }

        // Only stacks of wanted items become candidates
        Set<String> wanted = new HashSet<>();
        for (ArmorSlot slot : ArmorSlot.values()) {
            // Only item ids are collected here, as a cheap pre-filter. Enchantment matching is
            // left to the planner.
            if (set.get(slot) != null) wanted.add(set.get(slot).item());
        }
        List<SwapPlanner.Candidate> candidates = new ArrayList<>();
        // Inventory candidates always use container 0. The index is the inventory slot, including
        // the offhand.
        for (int i : who.inventorySlots()) {
            addCandidate(candidates, who, wanted, SwapPlanner.Source.INVENTORY, 0, i, who.inventory(i));
        }
        // A backpack candidate's container is its index in this list, so execution must look up
        // the handler in the same list, which it does within this call.
        for (int b = 0; b < backpacks.size(); b++) {
            IItemHandler h = backpacks.get(b);
            for (int i = 0; i < h.getSlots(); i++) {
                addCandidate(candidates, who, wanted, SwapPlanner.Source.BACKPACK, b, i, h.getStackInSlot(i));
            }
        }

        SwapPlanner.Plan plan = SwapPlanner.plan(set, worn, candidates, who.creative());
        Set<ArmorSlot> changed = EnumSet.noneOf(ArmorSlot.class);
        List<SwapPlanner.Skip> skips = new ArrayList<>(plan.skips());
        // Moves run in plan order, head to feet. Each move re-reads the live slots, because an
        // earlier move can change them.
        for (SwapPlanner.Move move : plan.moves()) {
            // Re-checked now, things may have vanished or slots changed meanwhile
            SwapPlanner.Reason failed;
            if (move.from().source() == SwapPlanner.Source.INVENTORY) {
                failed = fromInventory(who, move);
            } else {
                failed = fromBackpack(who, move, backpacks.get(move.from().container()));
            }
            if (failed == null) changed.add(move.slot());
            else skips.add(new SwapPlanner.Skip(move.slot(), failed, set.get(move.slot())));
        }
        return new Result(changed, skips);
    }

    /** A stack worth offering the planner, as a snapshot; empty and
     *  unwanted stacks are left out. */
    private static void addCandidate(List<SwapPlanner.Candidate> out, Wearer who,
                                     Set<String> wanted, SwapPlanner.Source source,
                                     int container, int index, ItemStack stack) {
        if (stack.m_41619_()) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !wanted.contains(id.toString())) return;
        ArmorPiece piece = ArmorPiece.of(stack);
        if (piece == null) return;
        Set<ArmorSlot> fits = EnumSet.noneOf(ArmorSlot.class);
        for (ArmorSlot slot : ArmorSlot.values()) {
            if (who.canWear(stack, slot)) fits.add(slot);
        }
        // Durability left is max damage minus damage: for example, 363 max with 100 damage gives
        // 263. Items that can't be damaged count as 0, so they rank after any damageable match
        // with durability left.
        int left = stack.m_41763_() ? stack.m_41776_() - stack.m_41773_() : 0;
        out.add(new SwapPlanner.Candidate(source, container, index, piece, left, fits));
    }

    /** null when the move was done, otherwise why not anymore. */
    private static SwapPlanner.Reason fromInventory(Wearer who, SwapPlanner.Move move) {
        int index = move.from().index();
        ItemStack next = who.inventory(index);
        // If the planned slot no longer holds a matching piece, the move is reported as NOT_FOUND
        // and nothing is touched.
        if (!move.from().piece().matches(ArmorPiece.of(next))) return SwapPlanner.Reason.NOT_FOUND;
        // Trade the pieces in their slots: the old one never leaves the inventory
        ItemStack old = who.worn(move.slot());
        // The worn stack takes the inventory slot the new piece occupied. If nothing was worn,
        // that slot is emptied.
        who.setInventory(index, old);
        who.wear(move.slot(), next);
        return null;
    }

    /** The backpack version has to move the old piece too.
     *  Its home is the backpack slot the new piece leaves, then a
     *  free inventory slot, then any slot of that backpack — and when
     *  nothing has room, the move is cancelled: the player wears what
     *  they had. */
    private static SwapPlanner.Reason fromBackpack(Wearer who, SwapPlanner.Move move,
                                                   IItemHandler h) {
        int index = move.from().index();
        if (!move.from().piece().matches(ArmorPiece.of(h.getStackInSlot(index)))) {
            return SwapPlanner.Reason.NOT_FOUND;
        }
        // Only one item is taken. The result is checked again because a handler may return
        // something other than what getStackInSlot showed.
        ItemStack next = h.extractItem(index, 1, false);
        // Something other than the planned piece came out: return it
        if (next.m_41619_() || !move.from().piece().matches(ArmorPiece.of(next))) {
            putBack(who, h, index, next);
            return SwapPlanner.Reason.NOT_FOUND;
        }
        // A copy is offered to the backpack, so the worn piece is untouched until wear() replaces
        // it. If no home is found, the player keeps wearing the original.
        ItemStack old = who.worn(move.slot()).m_41777_();
        if (!old.m_41619_()) {
            // The old piece's homes are tried in order: the vacated backpack slot, a free
            // inventory slot, then any slot of the same backpack.
            ItemStack rest = h.insertItem(index, old, false);
            if (!rest.m_41619_()) {
                int free = who.freeSlot();
                if (free >= 0) {
                    who.setInventory(free, rest);
                    rest = ItemStack.f_41583_;
                } else {
                    rest = ItemHandlerHelper.insertItem(h, rest, false);
                }
            }
            // Anything still left means the old piece has nowhere to go, so the new piece is
            // returned to its slot and the move becomes NO_ROOM.
            if (!rest.m_41619_()) {
                putBack(who, h, index, next);
                return SwapPlanner.Reason.NO_ROOM;
            }
        }
        // Wearing the new piece drops the original worn stack from the body, since its copy now
        // lives in the backpack or the inventory.
        who.wear(move.slot(), next);
        return null;
    }

    /** Return a taken piece to its backpack slot; whatever the slot
     *  refuses goes to the player. */
    private static void putBack(Wearer who, IItemHandler h, int index, ItemStack stack) {
        // An empty stack needs no return. Whatever the original slot refuses is logged and handed
        // to the player through giveBack.
        if (stack.m_41619_()) return;
        ItemStack rest = h.insertItem(index, stack, false);
        if (!rest.m_41619_()) {
            KeyFlowMod.LOGGER.error("[OmniKey] A backpack slot refused the piece just taken from it ({}); it goes to the inventory", rest);
            who.giveBack(rest);
        }
    }

    /** A player as {@link Wearer}. */
    public static Wearer of(Player player) {
        Inventory inv = player.m_150109_();
        // The index array holds the main inventory indices followed by OFFHAND_INDEX. With 36 main
        // slots it has 37 entries: 0 to 35, then 40.
        int[] slots = new int[inv.f_35974_.size() + 1];
        for (int i = 0; i < inv.f_35974_.size(); i++) slots[i] = i;
        slots[inv.f_35974_.size()] = OFFHAND_INDEX;
        return new Wearer() {
            public ItemStack worn(ArmorSlot slot) { return player.m_6844_(slot.equipment); }
            public void wear(ArmorSlot slot, ItemStack stack) { player.m_8061_(slot.equipment, stack); }
            public int[] inventorySlots() { return slots; }
            public ItemStack inventory(int index) { return inv.m_8020_(index); }
            public void setInventory(int index, ItemStack stack) { inv.m_6836_(index, stack); }
            public int freeSlot() { return inv.m_36062_(); }
            public boolean creative() { return player.m_7500_(); }
            public boolean canWear(ItemStack stack, ArmorSlot slot) {
                return stack.canEquip(slot.equipment, player);
            }
            public void giveBack(ItemStack stack) { inv.m_150079_(stack); }
        };
    }
}
