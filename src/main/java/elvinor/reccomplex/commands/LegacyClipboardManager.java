/*
 * Keeps at most one clipboard per player UUID in a concurrent map. put replaces any earlier entry,
 * and get returns an empty Optional when the player has none. Each Clipboard pairs a copied
 * LegacyStructure with the selection it was taken from.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacyStructure;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class LegacyClipboardManager
{
    private final Map<UUID, Clipboard> clipboards = new ConcurrentHashMap<>();

    void put(UUID playerId, Clipboard clipboard)
    {
        clipboards.put(playerId, clipboard);
    }

    Optional<Clipboard> get(UUID playerId)
    {
        return Optional.ofNullable(clipboards.get(playerId));
    }

    record Clipboard(LegacyStructure structure, LegacySelection sourceSelection)
    {
    }
}
