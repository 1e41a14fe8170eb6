/*
 * Fills a container's free slots from a vanilla loot table named by a legacy key. generate
 * resolves the key against the server's registered loot table ids, using a rename map for old
 * names. It then rolls the table into a scratch container sized to the free slots and maps each
 * resulting stack back to its real slot index. An empty Optional means the key resolved to no
 * registered table; an empty list means a table id was resolved but nothing was placed.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootDataId;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class LegacyVanillaLootTableAdapter {
    /**
     * Maps old keys to current table ids. Both keys and values are compared as full namespaced
     * strings after parseTableId has normalized the key.
     */
    private static final Map<String, String> RENAMED_TABLES = Map.ofEntries(
            Map.entry("minecraft:bonuschest", "minecraft:chests/spawn_bonus_chest"),
            Map.entry("minecraft:dungeonchest", "minecraft:chests/simple_dungeon"),
            Map.entry("minecraft:mineshaftcorridor", "minecraft:chests/abandoned_mineshaft"),
            Map.entry("minecraft:pyramiddesertchest", "minecraft:chests/desert_pyramid"),
            Map.entry("minecraft:pyramidjunglechest", "minecraft:chests/jungle_temple"),
            Map.entry("minecraft:pyramidjungledispenser", "minecraft:chests/jungle_temple_dispenser"),
            Map.entry("minecraft:strongholdcorridor", "minecraft:chests/stronghold_corridor"),
            Map.entry("minecraft:strongholdcrossing", "minecraft:chests/stronghold_crossing"),
            Map.entry("minecraft:strongholdlibrary", "minecraft:chests/stronghold_library"),
            Map.entry("minecraft:villageblacksmith", "minecraft:chests/village/village_weaponsmith"),
            Map.entry("minecraft:chests/village_blacksmith", "minecraft:chests/village/village_weaponsmith"));

    public Optional<List<LegacyInventoryGenerationHandler.GeneratedItem>> generate(
            String legacyKey,
            int slotCount,
            Collection<Integer> occupiedSlots,
            ServerLevel level,
            BlockPos target,
            RandomSource random) {
        Optional<ResourceLocation> tableId = resolveTableId(
                legacyKey,
                level.m_7654_().m_278653_().m_278706_(LootDataType.f_278413_));
        if (tableId.isEmpty()) {
            return Optional.empty();
        }

        // The key is resolved before free slots are checked, so an unknown key returns empty even
        // when every slot is taken.
        List<Integer> emptySlots = emptySlots(slotCount, occupiedSlots);
        if (emptySlots.isEmpty()) {
            return Optional.of(List.of());
        }

        LootTable table = level.m_7654_().m_278653_()
                .m_278667_(new LootDataId<>(LootDataType.f_278413_, tableId.get()));
        // A missing table, or one equal to the LootTable.f_79105_ constant, is reported as
        // resolved with nothing generated.
        if (table == null || table == LootTable.f_79105_) {
            return Optional.of(List.of());
        }

        // The scratch container has one slot per free slot, so container index i maps to
        // emptySlots.get(i). For example, with five slots and slots 0 and 2 occupied, the free
        // list is [1, 3, 4], and an item landing at index 2 goes to slot 4.
        SimpleContainer generatedContainer = new SimpleContainer(emptySlots.size());
        LootParams params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(target))
                .m_287235_(LootContextParamSets.f_81411_);
        table.m_287188_(generatedContainer, params, random.m_188505_());

        List<LegacyInventoryGenerationHandler.GeneratedItem> generated = new ArrayList<>();
        for (int i = 0; i < generatedContainer.m_6643_(); i++) {
            ItemStack stack = generatedContainer.m_8020_(i);
            if (!stack.m_41619_()) {
                generated.add(new LegacyInventoryGenerationHandler.GeneratedItem(emptySlots.get(i), stack.m_41777_()));
            }
        }
        return Optional.of(generated);
    }

    /**
     * A directly registered id is returned first; otherwise the rename map is tried. A key with no
     * rename falls back to its own string, which fails the same check and yields empty. For
     * example, "DungeonChest" becomes "minecraft:dungeonchest", which is not registered, so
     * "minecraft:chests/simple_dungeon" is returned if the server has that table.
     */
    static Optional<ResourceLocation> resolveTableId(String legacyKey, Collection<ResourceLocation> availableTables) {
        Optional<ResourceLocation> direct = parseTableId(legacyKey);
        if (direct.isEmpty()) {
            return Optional.empty();
        }
        if (availableTables.contains(direct.get())) {
            return direct;
        }
        ResourceLocation renamed = ResourceLocation.m_135820_(
                RENAMED_TABLES.getOrDefault(direct.get().toString(), direct.get().toString()));
        if (renamed != null && availableTables.contains(renamed)) {
            return Optional.of(renamed);
        }
        return Optional.empty();
    }

    /**
     * A null or blank key gives empty, and a key without a colon gets the minecraft namespace. A
     * null parse result also gives empty.
     */
    private static Optional<ResourceLocation> parseTableId(String legacyKey) {
        String normalized = legacyKey == null ? "" : legacyKey.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        ResourceLocation location = ResourceLocation.m_135820_(normalized);
        return Optional.ofNullable(location);
    }

    /**
     * Lists free slots in ascending order from 0 to slotCount - 1. A slotCount of zero or less
     * yields an empty list.
     */
    private static List<Integer> emptySlots(int slotCount, Collection<Integer> occupiedSlots) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < slotCount; slot++) {
            if (!occupiedSlots.contains(slot)) {
                slots.add(slot);
            }
        }
        return slots;
    }
}
