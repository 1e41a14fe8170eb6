/*
 * Server-side front end over one static LegacySelectionManager that stores each player's two
 * selection corners by UUID. The public methods that change a selection update the manager first
 * and then send the player a SelectionSyncMessage, so the client copy follows every change. The
 * package-private overloads take a manager and a UUID and do no networking. The class also builds
 * chat status text and turns an eye position and look vector into a block position.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.network.RCNetwork;
import elvinor.reccomplex.network.SelectionSyncMessage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class LegacyAuthoringTools
{
    public static final int SELECTION_PERMISSION_LEVEL = 2;
    public static final double FLOATING_SELECTOR_RANGE = 128.0D;

    /**
     * Shared by all players; entries are keyed by UUID, so one player's edits never touch
     * another's.
     */
    private static final LegacySelectionManager SELECTIONS = new LegacySelectionManager();

    private LegacyAuthoringTools()
    {
    }

    static LegacySelectionManager selectionManager()
    {
        return SELECTIONS;
    }

    public static boolean canEditSelection(ServerPlayer player)
    {
        return player.m_20203_().m_6761_(SELECTION_PERMISSION_LEVEL);
    }

    public static SelectionUpdate setSelectionPoint(ServerPlayer player, int point, BlockPos pos)
    {
        // The sync runs after the update so the message already carries the new corner.
        SelectionUpdate update = setSelectionPoint(SELECTIONS, player.m_20148_(), point, pos);
        syncSelection(player);
        return update;
    }

    static SelectionUpdate setSelectionPoint(LegacySelectionManager manager, UUID playerId, int point, BlockPos pos)
    {
        // Checked here because setPoint writes the second corner for any index other than 1, so 0
        // or 3 would otherwise overwrite pos2.
        if (point != 1 && point != 2)
        {
            throw new IllegalArgumentException("Selection point must be 1 or 2");
        }

        manager.setPoint(playerId, point, pos);
        // complete becomes true once both corners exist; for example, setting pos2 after pos1 is
        // set returns a status that describes the cuboid.
        return new SelectionUpdate(point, pos, selectionStatus(manager, playerId), manager.selection(playerId).isPresent());
    }

    public static Component selectionStatus(ServerPlayer player)
    {
        return selectionStatus(SELECTIONS, player.m_20148_());
    }

    static Component selectionStatus(LegacySelectionManager manager, UUID playerId)
    {
        LegacySelectionManager.Points points = manager.points(playerId);
        Optional<LegacySelection> selection = manager.selection(playerId);
        if (selection.isPresent())
        {
            return Component.m_237113_("Current RC selection: " + selection.get().describe() + " inclusive cuboid between pos1 and pos2.");
        }

        // Reached only when a corner is missing; each corner is shown as its m_123344_ text or as
        // "unset", for example "pos1=..., pos2=unset".
        String point1 = points.first().map(Vec3i::m_123344_).orElse("unset");
        String point2 = points.second().map(Vec3i::m_123344_).orElse("unset");
        return Component.m_237113_("Current RC selection is incomplete: pos1=" + point1 + ", pos2=" + point2 + ".");
    }

    public static void setSelection(ServerPlayer player, LegacySelection selection)
    {
        SELECTIONS.setSelection(player.m_20148_(), selection);
        syncSelection(player);
    }

    public static void clearSelection(ServerPlayer player)
    {
        SELECTIONS.clear(player.m_20148_());
        syncSelection(player);
    }

    public static SelectionSyncMessage selectionSyncMessage(ServerPlayer player)
    {
        return selectionSyncMessage(SELECTIONS, player.m_20148_());
    }

    static SelectionSyncMessage selectionSyncMessage(LegacySelectionManager manager, UUID playerId)
    {
        // The message carries the raw corners rather than a LegacySelection, so a half-finished
        // selection still reaches the client.
        LegacySelectionManager.Points points = manager.points(playerId);
        return new SelectionSyncMessage(points.first(), points.second());
    }

    public static void syncSelection(ServerPlayer player)
    {
        RCNetwork.sendSelection(player, selectionSyncMessage(player));
    }

    /**
     * Uses no player state: the eye is offset by range along the chosen direction and the result
     * is turned into a block position. A look vector for which m_82556_ is not positive is
     * replaced by Vec3.f_82478_.
     */
    public static BlockPos floatingSelectionPosition(Vec3 eye, Vec3 look, double range)
    {
        Vec3 direction = look.m_82556_() > 0.0D ? look.m_82541_() : Vec3.f_82478_;
        return BlockPos.m_274446_(eye.m_82549_(direction.m_82490_(range)));
    }

    public record SelectionUpdate(int point, BlockPos pos, Component status, boolean complete)
    {
        /**
         * Confirms a single corner; the fuller selection text is carried separately in status.
         */
        public Component setMessage()
        {
            return Component.m_237113_("Selection position " + point + " set to " + pos.m_123344_() + ".");
        }
    }
}
