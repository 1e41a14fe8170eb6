/*
 * Checks that a script marker's legacy tag comes back unchanged when a block entity is rebuilt
 * from the marker's saved data. It also checks that exporting and placing the marker keeps its
 * weighted command block kind. Finally it checks that a saved tag holding only the type id loads
 * with default trigger flags and no scripts.
 */
package elvinor.reccomplex.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.LauncherTestSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

/** A script marker (J19, J20) keeps its script, id and trigger flags through the host's save and load and an export. */
class ScriptBlockEntitySaveTest extends LauncherTestSupport
{
    @Test
    void scriptMarkerSurvivesSaveAndLoadAndMissingKeysTakeDefaults()
    {
        BlockPos pos = new BlockPos(10, 64, 10);
        // The command marker made here at 10 64 10 is the block entity that the rest of the test
        // edits, copies and reloads.
        launcher.run("/rc script command set 10 64 10 say hi");
        LegacyScriptBlockEntity marker = (LegacyScriptBlockEntity) launcher.level().m_7702_(pos);
        // The legacy tag is edited and fed back through importLegacy, so the round trip below
        // checks these chosen values rather than the marker's defaults.
        CompoundTag legacy = marker.legacyRuntimeBlockEntity();
        legacy.m_128359_("id", "reccomplex:weighted_command_block");
        legacy.m_128379_("spawnTriggerable", false);
        legacy.m_128379_("redstoneTriggerable", true);
        legacy.m_128379_("redstoneTriggered", true);
        marker.importLegacy(legacy);

        // A block entity rebuilt from the marker's saved tag stands for a load by the host.
        // Comparing its legacy tag with the edited one shows that no key is lost or reset.
        LegacyScriptBlockEntity loaded = (LegacyScriptBlockEntity) BlockEntity.m_155241_(pos, marker.m_58900_(), marker.m_187480_());
        assertEquals(legacy, loaded.legacyRuntimeBlockEntity());
        assertEquals(1, loaded.supportedScriptCount());

        // Exported and placed again (J12), the marker keeps its kind: its saved "id" is the type.
        launcher.run("/rc select pos1 10 64 10");
        launcher.run("/rc select pos2 10 64 10");
        launcher.run("/rc export marker");
        launcher.run("/rc place marker at 20 64 20");
        LegacyScriptBlockEntity placed = (LegacyScriptBlockEntity) launcher.level().m_7702_(new BlockPos(20, 64, 20));
        assertEquals("reccomplex:weighted_command_block", placed.legacyBlockEntityId());
        assertTrue(placed.m_58900_().m_60713_(RCBlocks.WEIGHTED_COMMAND_BLOCK.get()));

        // A tag with only the type id and none of the legacy keys falls back to defaults:
        // spawn-triggerable on, both redstone flags off, the spawn_script id and no scripts.
        CompoundTag bare = new CompoundTag();
        bare.m_128359_("id", marker.m_187480_().m_128461_("id"));
        LegacyScriptBlockEntity fresh = (LegacyScriptBlockEntity) BlockEntity.m_155241_(pos, marker.m_58900_(), bare);
        assertTrue(fresh.spawnTriggerable());
        assertFalse(fresh.redstoneTriggerable() || fresh.redstoneTriggered());
        assertEquals("reccomplex:spawn_script", fresh.legacyBlockEntityId());
        assertEquals(0, fresh.supportedScriptCount());
    }
}
