/*
 * Collects conversion problems as typed entries, dropping exact duplicates while keeping
 * first-seen order. The recordX helpers build an Entry and pass it through record.
 * isQuietReservedInternalMarker and shouldWarn let callers decide which entries deserve a warning.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LegacyConversionReport
{
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Mirrors entries as a set for duplicate checks; the list keeps the order and is what callers
     * read.
     */
    private final Set<Entry> uniqueEntries = new LinkedHashSet<>();

    public void recordMissingBlock(String legacyId, int metadata, String reason)
    {
        // Metadata is folded into the details as "metadata=N; reason", so the same id and reason
        // with different metadata stay separate entries.
        record(new Entry(Kind.MISSING_BLOCK, legacyId, "metadata=" + metadata + "; " + reason));
    }

    public void recordUnresolvedBlockState(String legacyId, int metadata, String reason)
    {
        record(new Entry(Kind.UNRESOLVED_BLOCK_STATE, legacyId, "metadata=" + metadata + "; " + reason));
    }

    public void recordMissingItem(String legacyId, String reason)
    {
        record(new Entry(Kind.MISSING_ITEM, legacyId, reason));
    }

    public void recordMissingEntity(String legacyId, String reason)
    {
        record(new Entry(Kind.MISSING_ENTITY, legacyId, reason));
    }

    public void recordInternalMarker(String legacyId, int metadata, String reason)
    {
        record(new Entry(Kind.INTERNAL_MARKER, legacyId, "metadata=" + metadata + "; " + reason));
    }

    public void recordUnresolvedNbt(String owner, String reason)
    {
        record(new Entry(Kind.UNRESOLVED_NBT, owner, reason));
    }

    public void record(Entry entry)
    {
        if (entry == null)
            return;

        // Entries are equal when kind, id and details all match, because record equality compares
        // every component. A repeat is ignored.
        if (uniqueEntries.add(entry))
            entries.add(entry);
    }

    public void recordAll(List<Entry> entries)
    {
        if (entries == null)
            return;

        entries.forEach(this::record);
    }

    public boolean hasEntries()
    {
        return !entries.isEmpty();
    }

    public List<Entry> entries()
    {
        // Returns a read-only view: later records show through it, but callers cannot modify it.
        return Collections.unmodifiableList(entries);
    }

    public static boolean isQuietReservedInternalMarker(Entry entry)
    {
        if (entry == null || entry.kind() != Kind.INTERNAL_MARKER)
            return false;

        // Matching ignores case, and both checks must pass. The details must name reserved
        // generic_solid or generic_space metadata, and the id must be one of the listed names,
        // with or without the "reccomplex:" prefix.
        String details = entry.details() == null ? "" : entry.details().toLowerCase(Locale.ROOT);
        if (!details.contains("reserved generic_solid metadata") && !details.contains("reserved generic_space metadata"))
            return false;

        String id = entry.id() == null ? "" : entry.id().toLowerCase(Locale.ROOT);
        return id.equals("reccomplex:naturalfloor")
            || id.equals("naturalfloor")
            || id.equals("reccomplex:generic_solid")
            || id.equals("generic_solid")
            || id.equals("reccomplex:negativespace")
            || id.equals("negativespace")
            || id.equals("reccomplex:generic_space")
            || id.equals("generic_space");
    }

    public static boolean shouldWarn(Entry entry)
    {
        // A null entry is not a quiet marker, so it yields true.
        return !isQuietReservedInternalMarker(entry);
    }

    public long count(Kind kind)
    {
        // Counts by scanning the deduplicated list, so repeats recorded earlier are not counted
        // twice.
        return entries.stream().filter(entry -> entry.kind() == kind).count();
    }

    public enum Kind
    {
        MISSING_BLOCK,
        UNRESOLVED_BLOCK_STATE,
        MISSING_ITEM,
        MISSING_ENTITY,
        INTERNAL_MARKER,
        UNRESOLVED_NBT
    }

    public record Entry(Kind kind, String id, String details)
    {
    }
}
