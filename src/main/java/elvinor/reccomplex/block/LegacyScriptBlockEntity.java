/*
 * Holds one legacy RC script, made of its legacy id, the script compound and three trigger flags,
 * and drives its redstone trigger. Data comes in through importLegacy and persists through the
 * save/load pair. legacyRuntimeBlockEntity rebuilds it into the legacy layout that the parser and
 * the runtime executor read. onNeighborChanged latches redstoneTriggered when power rises and
 * hands the level a delay; executeScheduledRedstoneTrigger then runs the script at this position
 * and logs the report.
 */
package elvinor.reccomplex.block;

import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyRuntimeScriptExecutor;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyWorldScriptParser;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyScriptBlockEntity extends BlockEntity {

    private String legacyBlockEntityId = "reccomplex:spawn_script";
    private CompoundTag script = new CompoundTag();
    private boolean spawnTriggerable = true;
    private boolean redstoneTriggerable;
    private boolean redstoneTriggered;

    public LegacyScriptBlockEntity(BlockPos pos, BlockState state) {
        // The spawn_script and weighted_command_block blocks share this one block entity type.
        super((BlockEntityType<?>) RCBlocks.LEGACY_SCRIPT.get(), pos, state);
    }

    /**
     * Accepts either a wrapper with a nested "script" compound or the script tag itself. A saved
     * marker (an exported structure) keeps its id under "legacyBlockEntityId", a legacy tag under
     * "id"; a missing or non-string id falls back to "reccomplex:spawn_script".
     */
    public void importLegacy(CompoundTag legacy) {
        LegacyWorldScriptParser.TriggerSettings triggerSettings = LegacyWorldScriptParser.triggerSettings(legacy);
        legacyBlockEntityId = legacy.m_128425_("legacyBlockEntityId", 8) ? legacy.m_128461_("legacyBlockEntityId")
                : legacy.m_128425_("id", 8) ? legacy.m_128461_("id") : "reccomplex:spawn_script";
        this.script = legacy.m_128425_("script", 10) ? legacy.m_128469_("script").m_6426_() : legacy.m_6426_();
        this.spawnTriggerable = triggerSettings.spawnTriggerable();
        this.redstoneTriggerable = triggerSettings.redstoneTriggerable();
        this.redstoneTriggered = triggerSettings.redstoneTriggered();
        m_6596_();
    }

    public void onNeighborChanged(ServerLevel level, int delayTicks) {
        // An entity without the redstone flag ignores neighbour changes and never touches the
        // latch.
        if (!redstoneTriggerable) return;
        boolean powered = level.m_276867_(f_58858_) || level.m_276867_(f_58858_.m_7494_());
        // Only a change from unpowered to powered hands the delay to the level; staying powered
        // does nothing, and losing power only clears the latch. Trace: the updates powered,
        // powered, unpowered, powered trigger on the first and the fourth.
        if (powered && !redstoneTriggered) {
            redstoneTriggered = true;
            m_6596_();
            level.m_186460_(f_58858_, m_58900_().m_60734_(), delayTicks);
        } else if (!powered && redstoneTriggered) {
            redstoneTriggered = false;
            m_6596_();
        }
    }

    public void executeScheduledRedstoneTrigger(ServerLevel level) {
        if (!redstoneTriggerable) return;
        LegacyConversionReport report = new LegacyConversionReport();
        // The executor gets the rebuilt legacy tag plus this entity's position, and a fresh report
        // collects what the conversion found.
        LegacyStructurePlacer.PlacementResult result = LegacyRuntimeScriptExecutor.execute(level, f_58858_, legacyRuntimeBlockEntity(), report, true);
        // Entries that shouldWarn flags are logged at warn level, and all others at debug.
        report.entries().forEach(entry -> {
            if (LegacyConversionReport.shouldWarn(entry)) {
                RecurrentComplex.LOGGER.warn("Legacy redstone script conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            } else {
                RecurrentComplex.LOGGER.debug("Legacy redstone script conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
        });
        RecurrentComplex.LOGGER.info(
                "Executed legacy RC redstone script block at {} ({} blocks, {} air, {} report entries)",
                f_58858_.m_123344_(),
                result.blocksPlaced(),
                result.airBlocksPlaced(),
                report.entries().size()
        );
    }

    public boolean redstoneTriggerable() {
        return redstoneTriggerable;
    }

    public boolean spawnTriggerable() {
        return spawnTriggerable;
    }

    public boolean redstoneTriggered() {
        return redstoneTriggered;
    }

    public String legacyBlockEntityId() {
        return legacyBlockEntityId;
    }

    /**
     * Counts what the parser accepts from the rebuilt legacy tag, so 0 means it accepted nothing.
     */
    public int supportedScriptCount() {
        return LegacyWorldScriptParser.parse(legacyRuntimeBlockEntity()).size();
    }

    /**
     * Legacy layout: the id goes under "id", not "legacyBlockEntityId", and x, y and z are all 0,
     * so the position reaches the executor only as its separate argument.
     */
    public CompoundTag legacyRuntimeBlockEntity() {
        CompoundTag legacy = new CompoundTag();
        legacy.m_128359_("id", legacyBlockEntityId);
        legacy.m_128365_("script", script.m_6426_());
        legacy.m_128379_("spawnTriggerable", spawnTriggerable);
        legacy.m_128379_("redstoneTriggerable", redstoneTriggerable);
        legacy.m_128379_("redstoneTriggered", redstoneTriggered);
        legacy.m_128405_("x", 0);
        legacy.m_128405_("y", 0);
        legacy.m_128405_("z", 0);
        return legacy;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Unlike importLegacy, load reads only "legacyBlockEntityId" and does not fall back to
        // "id".
        this.legacyBlockEntityId = tag.m_128425_("legacyBlockEntityId", 8) ? tag.m_128461_("legacyBlockEntityId") : "reccomplex:spawn_script";
        this.script = tag.m_128425_("script", 10) ? tag.m_128469_("script").m_6426_() : new CompoundTag();
        // Absent flags default differently: spawnTriggerable becomes true, while the two redstone
        // flags become false.
        this.spawnTriggerable = !tag.m_128425_("spawnTriggerable", 99) || tag.m_128471_("spawnTriggerable");
        this.redstoneTriggerable = tag.m_128425_("redstoneTriggerable", 99) && tag.m_128471_("redstoneTriggerable");
        this.redstoneTriggered = tag.m_128425_("redstoneTriggered", 99) && tag.m_128471_("redstoneTriggered");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The keys mirror those read on load, so a save and load round trip keeps every field.
        tag.m_128359_("legacyBlockEntityId", legacyBlockEntityId);
        tag.m_128365_("script", script.m_6426_());
        tag.m_128379_("spawnTriggerable", spawnTriggerable);
        tag.m_128379_("redstoneTriggerable", redstoneTriggerable);
        tag.m_128379_("redstoneTriggered", redstoneTriggered);
    }
}
