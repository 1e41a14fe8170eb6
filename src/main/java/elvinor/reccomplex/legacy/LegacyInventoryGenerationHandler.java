/*
 * Turns legacy loot-marker items found in inventories into generated item stacks. generate first
 * recognises a marker from its hidden or plain item id (legacyItemId, then markerType). It then
 * finds a generator key in the item's NBT and loads that generator from the library. If no
 * generator exists, it asks the vanilla loot-table adapter, and only then gives up with a report
 * entry. Multi markers roll a count and give each stack a distinct free slot while free slots
 * last, while single and component markers roll one chance for one stack. The handler holds no
 * mutable state beyond the three collaborators given at construction.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class LegacyInventoryGenerationHandler {
    /**
     * Upper bound on stacks per multi marker. It is applied after the random count, so an
     * oversized itemCountMax cannot produce more than 128 rolls.
     */
    private static final int MAX_GENERATED_ITEMS_PER_TAG = 128;

    // NBT tag type ids
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    /**
     * 99 matches any numeric NBT type, so byte, short, int, float and double values all satisfy
     * the numeric lookups below.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private final LegacyInventoryGeneratorLibrary generatorLibrary;
    private final LegacyItemResolver itemResolver;
    private final LegacyVanillaLootTableAdapter vanillaLootTableAdapter;

    public LegacyInventoryGenerationHandler(LegacyInventoryGeneratorLibrary generatorLibrary,
                                            LegacyItemResolver itemResolver) {
        // Builds a new vanilla adapter here; the three-argument constructor lets callers supply
        // their own.
        this(generatorLibrary, itemResolver, new LegacyVanillaLootTableAdapter());
    }

    public LegacyInventoryGenerationHandler(LegacyInventoryGeneratorLibrary generatorLibrary,
                                            LegacyItemResolver itemResolver,
                                            LegacyVanillaLootTableAdapter vanillaLootTableAdapter) {
        this.generatorLibrary = generatorLibrary;
        this.itemResolver = itemResolver;
        this.vanillaLootTableAdapter = vanillaLootTableAdapter;
    }

    /**
     * Uses the same id lookup and marker match as generate, so a false result here means generate
     * would return an empty list for this item.
     */
    public boolean isGenerationMarker(CompoundTag legacyItem) {
        return markerType(legacyItemId(legacyItem)).isPresent();
    }

    public List<GeneratedItem> generate(CompoundTag legacyItem,
                                        int slotCount,
                                        Collection<Integer> occupiedSlots,
                                        ServerLevel level,
                                        BlockPos target,
                                        RandomSource random,
                                        LegacyConversionReport report) {
        Optional<MarkerType> markerType = markerType(legacyItemId(legacyItem));
        if (markerType.isEmpty())
            return List.of();

        // Recomputed only for report messages; because markerType matched above, an id is present
        // here.
        String markerId = legacyItemId(legacyItem).orElse("<unknown>");
        Optional<String> generatorKey = generatorKey(legacyItem);
        if (generatorKey.isEmpty()) {
            report.recordUnresolvedNbt(markerId, "legacy inventory generation tag is missing an item collection key; skipping generated loot");
            return List.of();
        }

        // A .rcig generator takes priority, and the vanilla loot table is tried only when none
        // matches the key. A vanilla result is returned as is, without the marker's count, chance
        // or slot rules.
        Optional<LegacyInventoryGenerator> generator = generatorLibrary.load(generatorKey.get());
        if (generator.isEmpty()) {
            Optional<List<GeneratedItem>> vanillaLoot = vanillaLootTableAdapter.generate(
                    generatorKey.get(), slotCount, occupiedSlots, level, target, random);
            if (vanillaLoot.isPresent())
                return vanillaLoot.get();

            report.recordUnresolvedNbt(markerId, "legacy inventory generator '" + generatorKey.get() + "' was not found; skipping generated loot");
            return List.of();
        }

        // Component markers share the single-stack path, so they differ from single markers only
        // in the id that selects them.
        return switch (markerType.get()) {
            case MULTI -> generateMulti(legacyItem, generator.get(), slotCount, occupiedSlots, random, report);
            case SINGLE, COMPONENT -> generateSingle(legacyItem, generator.get(), slotCount, random, report);
        };
    }

    /**
     * Order of preference: hidden ids on the item itself, then hidden ids inside its nested 'tag'
     * compound, then the plain 'id' string; a blank id yields empty.
     */
    public Optional<String> legacyItemId(CompoundTag legacyItem) {
        Optional<String> hidden = hiddenId(legacyItem);
        if (hidden.isPresent())
            return hidden;

        if (legacyItem.m_128425_("tag", TAG_COMPOUND)) {
            hidden = hiddenId(legacyItem.m_128469_("tag"));
            if (hidden.isPresent())
                return hidden;
        }

        String directId = legacyItem.m_128461_("id");
        if (!directId.isBlank())
            return Optional.of(directId);

        return Optional.empty();
    }

    private List<GeneratedItem> generateMulti(CompoundTag marker,
                                              LegacyInventoryGenerator generator,
                                              int slotCount,
                                              Collection<Integer> occupiedSlots,
                                              RandomSource random,
                                              LegacyConversionReport report) {
        // Marker values, read from the nested 'tag' first and then the top level, override the
        // generator's own range. randomRange swaps reversed bounds, so min 8 with max 4 still
        // draws from 4..8.
        int amount = randomRange(random,
                markerInt(marker, "itemCountMin").orElse(generator.minItems()),
                markerInt(marker, "itemCountMax").orElse(generator.maxItems()));
        // Example: itemCountMin 200 and itemCountMax 500 draw a value in 200..500, which is then
        // cut to 128.
        amount = Math.min(amount, MAX_GENERATED_ITEMS_PER_TAG);

        List<GeneratedItem> generated = new ArrayList<>();
        // Free slots are computed once and then consumed by chooseSlot, so stacks land in distinct
        // slots until the list runs out. After that, slots are drawn from the whole range and may
        // collide with existing items or with each other.
        List<Integer> emptySlots = emptySlots(slotCount, occupiedSlots);
        for (int i = 0; i < amount; i++) {
            Optional<ItemStack> stack = generator.generateStack(random, itemResolver, report);
            // A missing or empty stack still uses up one of the amount rolls, so the returned list
            // can be shorter than amount.
            if (stack.isEmpty() || stack.get().m_41619_())
                continue;

            int slot = chooseSlot(slotCount, emptySlots, random);
            generated.add(new GeneratedItem(slot, stack.get()));
        }
        return generated;
    }

    private List<GeneratedItem> generateSingle(CompoundTag marker,
                                               LegacyInventoryGenerator generator,
                                               int slotCount,
                                               RandomSource random,
                                               LegacyConversionReport report) {
        // A roll at or above the chance returns nothing. With the default 1.0, every roll below 1
        // passes, and a chance of 0 or less never passes.
        float chance = markerFloat(marker, "itemChance").orElse(1.0F);
        if (random.m_188501_() >= chance)
            return List.of();

        Optional<ItemStack> stack = generator.generateStack(random, itemResolver, report);
        if (stack.isEmpty() || stack.get().m_41619_())
            return List.of();

        // The marker's own Slot is used when present, as an unsigned byte 0..255, and is not
        // checked against slotCount or occupancy. Without it a random slot is drawn, and -1 means
        // a container with no slots.
        int slot = markerSlot(marker).orElseGet(() -> slotCount > 0 ? random.m_188503_(slotCount) : -1);
        return List.of(new GeneratedItem(slot, stack.get()));
    }

    /**
     * The nested 'tag' compound is searched first, using itemCollectionKey or else the display
     * Name. The same two keys are read from the top level only if neither is found there.
     */
    private Optional<String> generatorKey(CompoundTag legacyItem) {
        if (legacyItem.m_128425_("tag", TAG_COMPOUND)) {
            CompoundTag tag = legacyItem.m_128469_("tag");
            Optional<String> key = stringTag(tag, "itemCollectionKey")
                    .or(() -> displayName(tag));
            if (key.isPresent())
                return key;
        }

        return stringTag(legacyItem, "itemCollectionKey")
                .or(() -> displayName(legacyItem));
    }

    private static Optional<String> displayName(CompoundTag tag) {
        if (!tag.m_128425_("display", TAG_COMPOUND))
            return Optional.empty();

        CompoundTag display = tag.m_128469_("display");
        return stringTag(display, "Name");
    }

    /**
     * Four sources are tried in order: RC_HIDDEN_ITEM, itemID, the first matching SG_ID_FIX_TAG
     * list entry, then an SG_ID_FIX_TAG compound's itemID. Blank strings count as absent.
     */
    private static Optional<String> hiddenId(CompoundTag tag) {
        return stringTag(tag, "RC_HIDDEN_ITEM")
                .or(() -> stringTag(tag, "itemID"))
                .or(() -> hiddenIdFixTagList(tag))
                .or(() -> {
                    if (!tag.m_128425_("SG_ID_FIX_TAG", TAG_COMPOUND))
                        return Optional.empty();
                    CompoundTag fixTag = tag.m_128469_("SG_ID_FIX_TAG");
                    return stringTag(fixTag, "itemID");
                });
    }

    private static Optional<String> hiddenIdFixTagList(CompoundTag tag) {
        if (!tag.m_128425_("SG_ID_FIX_TAG", TAG_LIST))
            return Optional.empty();

        ListTag fixTags = tag.m_128437_("SG_ID_FIX_TAG", TAG_COMPOUND);
        for (int i = 0; i < fixTags.size(); i++) {
            CompoundTag fixTag = fixTags.m_128728_(i);
            if (!fixTag.m_128425_("itemID", TAG_STRING))
                continue;
            // An entry without a type or tagDest is accepted, but one naming a different type or
            // destination is skipped, so only item-id fixes supply the id.
            if (fixTag.m_128425_("type", TAG_STRING) && !"item".equals(fixTag.m_128461_("type")))
                continue;
            if (fixTag.m_128425_("tagDest", TAG_STRING) && !"id".equals(fixTag.m_128461_("tagDest")))
                continue;
            return Optional.of(fixTag.m_128461_("itemID"));
        }
        return Optional.empty();
    }

    private static Optional<MarkerType> markerType(Optional<String> legacyItemId) {
        if (legacyItemId.isEmpty())
            return Optional.empty();

        // Ids are normalised first, so a bare 'InventoryGenerationTag' becomes
        // 'minecraft:inventory_generation_tag' and does not match. The camel-case forms match only
        // when prefixed with 'reccomplex:'.
        return switch (normalizeLegacyItemId(legacyItemId.get())) {
            case "reccomplex:inventory_generation_tag" -> Optional.of(MarkerType.MULTI);
            case "reccomplex:inventory_generation_single_tag" -> Optional.of(MarkerType.SINGLE);
            case "reccomplex:inventory_generation_component_tag" -> Optional.of(MarkerType.COMPONENT);
            default -> Optional.empty();
        };
    }

    /**
     * Trims the id, defaults the namespace to minecraft, lower-cases both halves and maps the
     * legacy camel-case paths to snake case. Null becomes 'minecraft:'.
     */
    static String normalizeLegacyItemId(String id) {
        String normalized = id == null ? "" : id.trim();
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }

        // indexOf finds the first colon, so 'a:b:c' splits into namespace 'a' and path 'b:c'.
        String namespace = normalized.substring(0, normalized.indexOf(':')).toLowerCase(Locale.ROOT);
        String path = normalized.substring(normalized.indexOf(':') + 1);
        path = switch (path.toLowerCase(Locale.ROOT)) {
            case "inventorygenerationtag" -> "inventory_generation_tag";
            case "inventorygenerationsingletag" -> "inventory_generation_single_tag";
            case "inventorygenerationcomponenttag" -> "inventory_generation_component_tag";
            case "bookgenerationtag" -> "book_generation_tag";
            case "artifactgenerationtag" -> "artifact_generation_tag";
            default -> path;
        };
        return namespace + ":" + path.toLowerCase(Locale.ROOT);
    }

    /**
     * The unsigned conversion maps a stored byte of -1 to 255, keeping the slot in 0..255.
     */
    private static Optional<Integer> markerSlot(CompoundTag marker) {
        return marker.m_128425_("Slot", TAG_ANY_NUMERIC)
                ? Optional.of(Byte.toUnsignedInt(marker.m_128445_("Slot")))
                : Optional.empty();
    }

    /**
     * As in markerFloat, a key in the nested 'tag' compound wins over a top-level key of the same
     * name, and any numeric type is accepted and converted.
     */
    private static Optional<Integer> markerInt(CompoundTag marker, String key) {
        if (marker.m_128425_("tag", TAG_COMPOUND)) {
            CompoundTag tag = marker.m_128469_("tag");
            if (tag.m_128425_(key, TAG_ANY_NUMERIC))
                return Optional.of(tag.m_128451_(key));
        }

        return marker.m_128425_(key, TAG_ANY_NUMERIC)
                ? Optional.of(marker.m_128451_(key))
                : Optional.empty();
    }

    private static Optional<Float> markerFloat(CompoundTag marker, String key) {
        if (marker.m_128425_("tag", TAG_COMPOUND)) {
            CompoundTag tag = marker.m_128469_("tag");
            if (tag.m_128425_(key, TAG_ANY_NUMERIC))
                return Optional.of(tag.m_128457_(key));
        }

        return marker.m_128425_(key, TAG_ANY_NUMERIC)
                ? Optional.of(marker.m_128457_(key))
                : Optional.empty();
    }

    /**
     * Blank strings are treated as missing, which lets callers chain alternatives with
     * Optional.or.
     */
    private static Optional<String> stringTag(CompoundTag tag, String key) {
        return tag.m_128425_(key, TAG_STRING) && !tag.m_128461_(key).isBlank()
                ? Optional.of(tag.m_128461_(key))
                : Optional.empty();
    }

    /**
     * Both ends are inclusive: min 4 and max 8 draw one of the five values 4..8.
     */
    private static int randomRange(RandomSource random, int min, int max) {
        int low = Math.min(min, max);
        int high = Math.max(min, max);
        return low == high ? low : random.m_188503_(high - low + 1) + low;
    }

    private static List<Integer> emptySlots(int slotCount, Collection<Integer> occupiedSlots) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < slotCount; slot++) {
            if (!occupiedSlots.contains(slot))
                slots.add(slot);
        }
        return slots;
    }

    /**
     * Removing the chosen entry keeps successive multi-marker stacks in distinct slots; the
     * caller's list is changed in place.
     */
    private static int chooseSlot(int slotCount, List<Integer> emptySlots, RandomSource random) {
        if (!emptySlots.isEmpty())
            return emptySlots.remove(random.m_188503_(emptySlots.size()));
        return slotCount > 0 ? random.m_188503_(slotCount) : -1;
    }

    private enum MarkerType {
        MULTI, SINGLE, COMPONENT
    }

    /**
     * A slot of -1 comes from a container with no slots.
     */
    public record GeneratedItem(int slot, ItemStack stack) {
    }
}
