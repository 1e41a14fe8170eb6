/*
 * Runs command scripts parsed from a legacy structure against a placed target. apply keeps only
 * command scripts that are spawn-triggerable, or any command script when redstoneTrigger is set,
 * and whose environment matcher accepts the variables. execute then picks one weighted entry,
 * rewrites it with modernizeCommand and dispatches it from the script's world position. Each skip
 * or failure is written into the report.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.RecurrentComplex;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

final class LegacyCommandScriptRunner
{
    private LegacyCommandScriptRunner()
    {
    }

    static void apply(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin, LegacyConversionReport report, RandomSource random, Set<String> variables, boolean redstoneTrigger)
    {
        for (LegacyWorldScriptParser.Script script : LegacyWorldScriptParser.parse(structure))
        {
            // With redstoneTrigger false, only scripts flagged spawnTriggerable run; the
            // environment check applies in both cases.
            if (script instanceof LegacyWorldScriptParser.CommandScript commandScript
                && (redstoneTrigger || script.spawnTriggerable())
                && LegacyWorldScriptEnvironment.matches(commandScript.environmentMatcher(), variables))
            {
                execute(commandScript, target, origin, report, random);
            }
        }
    }

    private static void execute(LegacyWorldScriptParser.CommandScript script, LegacyPlacementTarget target, BlockPos origin, LegacyConversionReport report, RandomSource random)
    {
        if (script.entries().isEmpty())
            return;

        LegacyWorldScriptParser.CommandEntry entry = selectWeighted(script.entries(), random);
        String command = modernizeCommand(entry.command());
        // A command that is blank after trimming and slash removal is dropped without a report
        // entry.
        if (command.isBlank())
            return;

        MinecraftServer server = target.level().m_7654_();
        if (server == null)
        {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy command script has no server command dispatcher; skipped");
            return;
        }

        if (!server.m_6993_())
        {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy command script skipped because command blocks are disabled");
            return;
        }

        // The script's local position is combined with origin before target maps it to a world
        // position. That world position becomes the command's source location.
        BlockPos commandPos = target.worldPosition(origin.m_121955_(script.localPos()));
        CommandSourceStack source = new CommandSourceStack(
            CommandSource.f_80164_,
            Vec3.m_82512_(commandPos),
            Vec2.f_82462_,
            target.level(),
            2,
            "@",
            Component.m_237113_("@"),
            server,
            null
        ).m_81324_();

        try
        {
            // Only RuntimeException is caught, so one failing command is reported and logged while
            // the remaining scripts still run.
            server.m_129892_().m_230957_(source, command);
            RecurrentComplex.LOGGER.debug("Executed legacy RC command script at {}: {}", commandPos.m_123344_(), command);
        }
        catch (RuntimeException e)
        {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy command script failed at " + commandPos.m_123344_() + ": " + e.getMessage());
            RecurrentComplex.LOGGER.warn("Failed legacy RC command script at {}: {}", commandPos.m_123344_(), command, e);
        }
    }

    private static LegacyWorldScriptParser.CommandEntry selectWeighted(List<LegacyWorldScriptParser.CommandEntry> entries, RandomSource random)
    {
        // Negative weights count as zero. With weights 1 and 3 the total is 4, and a draw of 0.5
        // gives a cursor of 2. The cursor stays above 0 after the first entry (2-1 = 1) and drops
        // to -2 on the second, so the second entry is chosen.
        double totalWeight = entries.stream().mapToDouble(entry -> Math.max(0, entry.effectiveWeight())).sum();
        if (totalWeight <= 0)
            return entries.get(random.m_188503_(entries.size()));

        double cursor = random.m_188500_() * totalWeight;
        for (LegacyWorldScriptParser.CommandEntry entry : entries)
        {
            cursor -= Math.max(0, entry.effectiveWeight());
            if (cursor <= 0)
                return entry;
        }

        // Reached only if rounding leaves the cursor above 0 after every entry.
        return entries.get(entries.size() - 1);
    }

    static String modernizeCommand(String command)
    {
        String trimmed = command == null ? "" : command.trim();
        if (trimmed.startsWith("/"))
            trimmed = trimmed.substring(1).trim();
        if (trimmed.isBlank())
            return "";

        // Splitting into at most three parts keeps everything after the entity id intact. For
        // example, "/Summon Zombie ~ ~1 ~" becomes "summon", then the normalized id, then "~ ~1 ~"
        // unchanged.
        String[] parts = trimmed.split("\\s+", 3);
        if (parts.length >= 2 && "summon".equals(parts[0].toLowerCase(Locale.ROOT)))
        {
            String modernEntityId = DirectLegacyEntityResolver.normalizeEntityId(parts[1]);
            return parts.length == 2
                ? "summon " + modernEntityId
                : "summon " + modernEntityId + " " + parts[2];
        }

        // Commands other than summon are returned trimmed and without the leading slash, but are
        // otherwise unchanged.
        return trimmed;
    }
}
