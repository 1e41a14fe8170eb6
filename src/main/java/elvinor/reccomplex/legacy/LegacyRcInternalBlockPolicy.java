/*
 * Recognizes Recurrent Complex internal marker blocks under several spellings and decides how
 * placement should treat each one. An id is trimmed and lower-cased, then looked up in an alias
 * table that leads to one of seven canonical ids; an unknown id gives an empty Optional, so the
 * caller handles it as an ordinary block. The five action markers are skipped, and recorded in the
 * report unless the caller opts out. Of the two remaining markers, RAW mode turns both into air;
 * otherwise metadata chooses between keeping the world block, clearing to air and natural fill.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class LegacyRcInternalBlockPolicy
{
    public static final String GENERIC_SPACE = "reccomplex:generic_space";
    public static final String GENERIC_SOLID = "reccomplex:generic_solid";
    public static final String SPAWN_SCRIPT = "reccomplex:spawn_script";
    public static final String SPAWN_COMMAND = "reccomplex:spawn_command";
    public static final String WEIGHTED_COMMAND_BLOCK = "reccomplex:weighted_command_block";
    public static final String STRUCTURE_GENERATOR = "reccomplex:structure_generator";
    public static final String MAZE_GENERATOR = "reccomplex:maze_generator";

    /**
     * Keys must be trimmed and lower-case, because lookups are normalized that way first and any
     * other key could never match. Map.ofEntries rejects duplicate keys when the class loads.
     */
    private static final Map<String, String> INTERNAL_ALIASES = Map.ofEntries(
            Map.entry(GENERIC_SPACE, GENERIC_SPACE),
            Map.entry("reccomplex:negativespace", GENERIC_SPACE),
            Map.entry("generic_space", GENERIC_SPACE),
            Map.entry("negativespace", GENERIC_SPACE),
            Map.entry(GENERIC_SOLID, GENERIC_SOLID),
            Map.entry("reccomplex:naturalfloor", GENERIC_SOLID),
            Map.entry("generic_solid", GENERIC_SOLID),
            Map.entry("naturalfloor", GENERIC_SOLID),
            Map.entry(SPAWN_SCRIPT, SPAWN_SCRIPT),
            Map.entry("reccomplex:spawnscript", SPAWN_SCRIPT),
            Map.entry("spawn_script", SPAWN_SCRIPT),
            Map.entry("spawnscript", SPAWN_SCRIPT),
            Map.entry(SPAWN_COMMAND, SPAWN_COMMAND),
            Map.entry("reccomplex:spawncommand", SPAWN_COMMAND),
            Map.entry("minecraft:rcspawncommand", SPAWN_COMMAND),
            Map.entry("rcspawncommand", SPAWN_COMMAND),
            Map.entry("spawn_command", SPAWN_COMMAND),
            Map.entry("spawncommand", SPAWN_COMMAND),
            Map.entry(WEIGHTED_COMMAND_BLOCK, WEIGHTED_COMMAND_BLOCK),
            Map.entry("reccomplex:weightedcommandblock", WEIGHTED_COMMAND_BLOCK),
            Map.entry("weighted_command_block", WEIGHTED_COMMAND_BLOCK),
            Map.entry("weightedcommandblock", WEIGHTED_COMMAND_BLOCK),
            Map.entry(STRUCTURE_GENERATOR, STRUCTURE_GENERATOR),
            Map.entry("reccomplex:structuregenerator", STRUCTURE_GENERATOR),
            Map.entry("structure_generator", STRUCTURE_GENERATOR),
            Map.entry("structuregenerator", STRUCTURE_GENERATOR),
            Map.entry(MAZE_GENERATOR, MAZE_GENERATOR),
            Map.entry("reccomplex:mazegenerator", MAZE_GENERATOR),
            Map.entry("maze_generator", MAZE_GENERATOR),
            Map.entry("mazegenerator", MAZE_GENERATOR)
    );

    private LegacyRcInternalBlockPolicy()
    {
    }

    /**
     * Records action markers in the report by default.
     */
    public static Optional<Decision> decide(String legacyBlockId, int metadata, LegacyPlacementSettings settings, LegacyConversionReport report)
    {
        return decide(legacyBlockId, metadata, settings, report, true);
    }

    public static Optional<Decision> decide(
            String legacyBlockId,
            int metadata,
            LegacyPlacementSettings settings,
            LegacyConversionReport report,
            boolean reportActionMarker)
    {
        Optional<String> normalized = normalizedInternalId(legacyBlockId);
        if (normalized.isEmpty())
            return Optional.empty();

        String normalizedId = normalized.get();
        if (isActionMarker(normalizedId))
        {
            // When false, the skip decision is still returned but nothing is recorded.
            if (reportActionMarker)
                report.recordInternalMarker(legacyBlockId, metadata, actionMarkerReason(normalizedId));
            return Optional.of(new Decision(Action.SKIP_INTERNAL, normalizedId, metadata));
        }
        // Checked after action markers, so those are skipped even in RAW mode. In RAW mode generic
        // space and solid become air whatever their metadata.
        if (settings.mode() == LegacyPlacementSettings.Mode.RAW)
            return Optional.of(new Decision(Action.SET_AIR_RAW, normalizedId, metadata));
        if (GENERIC_SPACE.equals(normalizedId))
            return Optional.of(genericSpaceDecision(legacyBlockId, metadata, report));
        if (GENERIC_SOLID.equals(normalizedId))
            return Optional.of(genericSolidDecision(legacyBlockId, metadata, report));

        return Optional.empty();
    }

    public static Optional<String> normalizedInternalId(String legacyBlockId)
    {
        // A null id normalizes to "", which has no entry, so the result is empty.
        return Optional.ofNullable(INTERNAL_ALIASES.get(normalizeKey(legacyBlockId)));
    }

    public static boolean isRcInternalBlock(String legacyBlockId)
    {
        return normalizedInternalId(legacyBlockId).isPresent();
    }

    private static Decision genericSpaceDecision(String legacyBlockId, int metadata, LegacyConversionReport report)
    {
        // Metadata 0 keeps whatever the world already has and 1 clears it to air. Any other value,
        // such as 2, is recorded and treated like 0.
        if (metadata == 0)
            return new Decision(Action.PRESERVE_WORLD, GENERIC_SPACE, metadata);
        if (metadata == 1)
            return new Decision(Action.CLEAR_TO_AIR, GENERIC_SPACE, metadata);

        report.recordInternalMarker(legacyBlockId,
                metadata,
                "reserved generic_space metadata; preserving target block");
        return new Decision(Action.PRESERVE_WORLD, GENERIC_SPACE, metadata);
    }

    private static Decision genericSolidDecision(String legacyBlockId, int metadata, LegacyConversionReport report)
    {
        // Metadata 0 asks for a natural fill and 1 clears to air. Other values are recorded and
        // keep the world block rather than filling.
        if (metadata == 0)
            return new Decision(Action.NATURAL_FILL, GENERIC_SOLID, metadata);
        if (metadata == 1)
            return new Decision(Action.CLEAR_TO_AIR, GENERIC_SOLID, metadata);

        report.recordInternalMarker(legacyBlockId,
                metadata,
                "reserved generic_solid metadata; preserving target block");
        return new Decision(Action.PRESERVE_WORLD, GENERIC_SOLID, metadata);
    }

    private static boolean isActionMarker(String normalizedId)
    {
        return SPAWN_SCRIPT.equals(normalizedId)
                || SPAWN_COMMAND.equals(normalizedId)
                || WEIGHTED_COMMAND_BLOCK.equals(normalizedId)
                || STRUCTURE_GENERATOR.equals(normalizedId)
                || MAZE_GENERATOR.equals(normalizedId);
    }

    private static String actionMarkerReason(String normalizedId)
    {
        // The spawn script marker gets its own message; the other four action markers share the
        // generic one.
        if (SPAWN_SCRIPT.equals(normalizedId))
            return "Recurrent Complex spawn_script marker block is not placed; supported script NBT runs in the scripted placement pass";
        return "Recurrent Complex action block is not implemented in manual placement yet; skipped";
    }

    private static String normalizeKey(String legacyBlockId)
    {
        return legacyBlockId == null ? "" : legacyBlockId.trim().toLowerCase(Locale.ROOT);
    }

    public enum Action
    {
        SET_AIR_RAW,
        CLEAR_TO_AIR,
        PRESERVE_WORLD,
        NATURAL_FILL,
        SKIP_INTERNAL
    }

    /**
     * Carries the canonical id rather than the original spelling; the original id reaches only the
     * report.
     */
    public record Decision(Action action, String normalizedId, int metadata)
    {
    }
}
