/*
 * Runs the scripts of one legacy block entity. It packs the entity as the only tile entity of a
 * synthetic structure at local position 0, 0, 0 and passes that to a shared scripted placer in
 * scripts-only mode at the given origin. The seed is derived from the level and the origin, so
 * repeated runs at the same spot get the same seed.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Wraps a single RC script block entity into a transient runtime structure so the
 * structure-script backend can process it.
 */
public final class LegacyRuntimeScriptExecutor
{
    /**
     * Created once when the class loads and shared by every call.
     */
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final LegacyScriptedStructurePlacer PLACER = new LegacyScriptedStructurePlacer(
            new VanillaLegacyBlockStateResolver(),
            LIBRARY);

    private LegacyRuntimeScriptExecutor()
    {
    }

    public static LegacyStructurePlacer.PlacementResult execute(
            ServerLevel level,
            BlockPos origin,
            CompoundTag legacyBlockEntity,
            LegacyConversionReport report,
            boolean redstoneTrigger)
    {
        CompoundTag runtimeBlockEntity = legacyBlockEntity.m_6426_();
        // Resets the coordinates so the entity sits at the synthetic structure's local origin,
        // which the placer then offsets to origin.
        runtimeBlockEntity.m_128405_("x", 0);
        runtimeBlockEntity.m_128405_("y", 0);
        runtimeBlockEntity.m_128405_("z", 0);
        ListTag tileEntities = new ListTag();
        tileEntities.add(runtimeBlockEntity);
        CompoundTag worldData = new CompoundTag();
        worldData.m_128365_("tileEntities", tileEntities);

        LegacyStructure runtimeStructure = new LegacyStructure("runtime", "runtime_script", "{}", worldData);
        return PLACER.runScriptsOnly(runtimeStructure,
                LegacyPlacementTarget.server(level),
                origin,
                LegacyPlacementSettings.compatibility(),
                report,
                stableSeed(level, origin),
                redstoneTrigger);
    }

    private static long stableSeed(ServerLevel level, BlockPos origin)
    {
        long seed = 5927686345766095184L;
        seed ^= level.m_7328_();
        // XORs the level's value from m_7328_ with the multiplied long form of the origin, so
        // different positions in the same level give different seeds.
        seed ^= origin.m_121878_() * 0x9e37_79b9_7f4a_7c15L;
        return seed;
    }
}
