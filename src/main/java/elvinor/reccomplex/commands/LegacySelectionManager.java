/*
 * Stores each player's two selection corners in a concurrent map keyed by UUID. Corners are set
 * one at a time or both at once from a LegacySelection. selection() builds a LegacySelection only
 * when both corners are present, and a player with no entry reads as two empty corners.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.legacy.LegacySelection;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

final class LegacySelectionManager
{
    private final Map<UUID, Points> selections = new ConcurrentHashMap<>();

    void setPoint(UUID playerId, int index, BlockPos pos)
    {
        // compute makes the read and replace atomic for each key, so setting pos1 and pos2 at the
        // same time cannot lose either. Any index other than 1 writes the second corner.
        selections.compute(playerId, (ignored, existing) ->
        {
            Points current = existing != null ? existing : Points.empty();
            return index == 1
                    ? new Points(Optional.of(pos), current.second())
                    : new Points(current.first(), Optional.of(pos));
        });
    }

    void setSelection(UUID playerId, LegacySelection selection)
    {
        selections.put(playerId, new Points(Optional.of(selection.first()), Optional.of(selection.second())));
    }

    Points points(UUID playerId)
    {
        // A missing entry returns a new empty Points without adding it to the map.
        return selections.getOrDefault(playerId, Points.empty());
    }

    Optional<LegacySelection> selection(UUID playerId)
    {
        Points points = points(playerId);
        if (points.first().isEmpty() || points.second().isEmpty())
        {
            return Optional.empty();
        }
        return Optional.of(new LegacySelection(points.first().get(), points.second().get()));
    }

    void clear(UUID playerId)
    {
        // Removing the entry resets both corners at once.
        selections.remove(playerId);
    }

    record Points(Optional<BlockPos> first, Optional<BlockPos> second)
    {
        static Points empty()
        {
            return new Points(Optional.empty(), Optional.empty());
        }
    }
}
