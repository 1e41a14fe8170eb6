/*
 * Holds one weighted loot table and rolls item stacks from it. generateStack draws an entry by
 * weight and turns it into a stack through the special-item generator or the item resolver. It
 * then sets the stack size from the entry's count range. The builder collects entries and the
 * per-inventory item-count range that callers read through minItems and maxItems. Entries are
 * copied into an unmodifiable list, and the range is stored with min no greater than max.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class LegacyInventoryGenerator {
    public static final int DEFAULT_MIN_ITEMS = 4;
    public static final int DEFAULT_MAX_ITEMS = 8;

    private final String id;
    private final int minItems;
    private final int maxItems;
    private final List<Entry> entries;

    public LegacyInventoryGenerator(String id, int minItems, int maxItems, List<Entry> entries) {
        this.id = id;
        this.minItems = Math.min(minItems, maxItems);
        this.maxItems = Math.max(minItems, maxItems);
        this.entries = List.copyOf(entries);
    }

    public String id() {
        return id;
    }

    public int minItems() {
        return minItems;
    }

    public int maxItems() {
        return maxItems;
    }

    public List<Entry> entries() {
        return entries;
    }

    public Optional<ItemStack> generateStack(RandomSource random, LegacyItemResolver itemResolver, LegacyConversionReport report) {
        if (entries.isEmpty())
            return Optional.empty();

        // Entries with zero or negative weight are left out of the total, and selectEntry skips
        // them too, so they are never chosen.
        double totalWeight = entries.stream().mapToDouble(Entry::weight).filter(weight -> weight > 0).sum();
        if (totalWeight <= 0)
            return Optional.empty();

        // A roll that yields no stack is retried with a new weighted draw, up to twice the entry
        // count; three entries allow six tries before returning empty.
        int attempts = Math.max(1, entries.size() * 2);
        for (int i = 0; i < attempts; i++) {
            Entry entry = selectEntry(random, totalWeight);
            Optional<ItemStack> stack = generateSelectedStack(entry, random, itemResolver, report);
            if (stack.isPresent())
                return stack;
        }

        return Optional.empty();
    }

    private Optional<ItemStack> generateSelectedStack(Entry entry,
                                                      RandomSource random,
                                                      LegacyItemResolver itemResolver,
                                                      LegacyConversionReport report) {
        if (entry.hasLegacyTag()) {
            // This report line is added on every roll of such an entry, and the stack is built
            // from its id and damage alone.
            report.recordUnresolvedNbt(id + ":" + entry.itemId(), "legacy inventory-generator item NBT is not imported yet; generating the item without that NBT");
        }

        // Special items are returned first, bypassing both the resolver and the entry's count
        // range.
        Optional<ItemStack> generatedSpecial = LegacySpecialItemGenerator.generate(entry.itemId(), random);
        if (generatedSpecial.isPresent())
            return generatedSpecial;

        Optional<ItemStack> resolved = itemResolver.resolve(entry.itemId(), entry.damage(), Optional.empty(), report);
        if (resolved.isEmpty() || resolved.get().m_41619_())
            return Optional.empty();

        ItemStack stack = resolved.get();
        stack.m_41764_(entry.randomCount(random));
        return Optional.of(stack);
    }

    private Entry selectEntry(RandomSource random, double totalWeight) {
        // The cursor lies in [0, total), and subtracting weights finds the entry whose span holds
        // it. With weights 1 and 3 (total 4), a cursor of 2.5 becomes 1.5 and then -1.5, so the
        // second entry wins.
        double cursor = random.m_188500_() * totalWeight;
        // The fallback covers a small positive cursor left by rounding after the last entry. It
        // starts as the last entry and then tracks the last positive-weight entry passed.
        Entry fallback = entries.get(entries.size() - 1);
        for (Entry entry : entries) {
            if (entry.weight() <= 0)
                continue;

            cursor -= entry.weight();
            if (cursor <= 0)
                return entry;
            fallback = entry;
        }
        return fallback;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public record Entry(String itemId, int damage, int count, int min, int max, double weight, boolean hasLegacyTag) {
        public int randomCount(RandomSource random) {
            int low = Math.min(min, max);
            int high = Math.max(min, max);
            int generated = low == high ? low : random.m_188503_(high - low + 1) + low;
            // The drawn value is multiplied by count (at least 1) and the result is floored at 1.
            // With count 2 and range 2..3 this gives 4 or 6, and a range of 0..0 still yields one
            // item.
            return Math.max(1, generated * Math.max(1, count));
        }
    }

    public static final class Builder {
        private final String id;
        private int minItems = DEFAULT_MIN_ITEMS;
        private int maxItems = DEFAULT_MAX_ITEMS;
        private final List<Entry> entries = new ArrayList<>();

        private Builder(String id) {
            this.id = id;
        }

        public Builder itemCountRange(int minItems, int maxItems) {
            this.minItems = minItems;
            this.maxItems = maxItems;
            return this;
        }

        public Builder addEntry(String itemId, int damage, int count, int min, int max, double weight, boolean hasLegacyTag) {
            entries.add(new Entry(itemId, damage, count, min, max, weight, hasLegacyTag));
            return this;
        }

        public LegacyInventoryGenerator build() {
            return new LegacyInventoryGenerator(id, minItems, maxItems, entries);
        }
    }
}
