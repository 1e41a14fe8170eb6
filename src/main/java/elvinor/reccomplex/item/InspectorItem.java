/*
 * Block inspection item: using it on a block sends the player chat lines describing that block.
 * inspect reports the block's registry id and state, its block entity type or none, and the
 * internal-marker verdict from InspectorDescriptions, adding a script summary only for a
 * LegacyScriptBlockEntity. markerMetadata feeds the marker check from the TYPE property of the
 * generic space or solid block, and describeScriptMarker uses LegacyWorldScriptParser to list the
 * parsed scripts through scriptKind.
 */
package elvinor.reccomplex.item;

import elvinor.reccomplex.block.LegacyGenericSolidBlock;
import elvinor.reccomplex.block.LegacyGenericSpaceBlock;
import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.legacy.LegacyWorldScriptParser;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class InspectorItem extends Item {
    public InspectorItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // When the level's f_46443_ flag is set nothing is inspected; every path of this method
        // returns SUCCESS, including a use by a non-ServerPlayer.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (context.m_43723_() instanceof ServerPlayer player) {
            inspect(player, context.m_43725_(), context.m_8083_());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.reccomplex.inspector.tooltip.1"));
        tooltip.add(Component.m_237115_("item.reccomplex.inspector.tooltip.2"));
    }

    /**
     * Sends three lines, or four when the block entity is a script marker, in a fixed order:
     * block, block entity, marker verdict, script summary.
     */
    private static void inspect(ServerPlayer player, Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Objects.toString substitutes "<unknown>" when the registry has no key, and that text is
        // also what the marker check receives.
        String blockId = Objects.toString(ForgeRegistries.BLOCKS.getKey(state.m_60734_()), "<unknown>");
        player.m_213846_(Component.m_237113_("RC Inspector block " + pos.m_123344_() + ": " + blockId + " " + state));

        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity != null) {
            String blockEntityId = Objects.toString(ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(blockEntity.m_58903_()), "<unknown>");
            player.m_213846_(Component.m_237113_("Block entity: " + blockEntityId));
        } else {
            player.m_213846_(Component.m_237113_("Block entity: none"));
        }

        player.m_213846_(Component.m_237113_(InspectorDescriptions.describeInternalMarker(blockId, markerMetadata(state))));
        if (blockEntity instanceof LegacyScriptBlockEntity script) {
            player.m_213846_(Component.m_237113_(describeScriptMarker(script)));
        }
    }

    /**
     * Checks the space block's TYPE before the solid block's; a state with neither property
     * reports 0, the same value as a real type of 0.
     */
    private static int markerMetadata(BlockState state) {
        if (state.m_61138_(LegacyGenericSpaceBlock.TYPE)) {
            return state.m_61143_(LegacyGenericSpaceBlock.TYPE);
        }
        if (state.m_61138_(LegacyGenericSolidBlock.TYPE)) {
            return state.m_61143_(LegacyGenericSolidBlock.TYPE);
        }
        return 0;
    }

    private static String describeScriptMarker(LegacyScriptBlockEntity script) {
        // An empty parse still reports the block entity id, with supported scripts=0 and no
        // trigger flags.
        List<LegacyWorldScriptParser.Script> scripts = LegacyWorldScriptParser.parse(script.legacyRuntimeBlockEntity());
        if (scripts.isEmpty()) {
            return "RC script marker: " + script.legacyBlockEntityId() + ", supported scripts=0";
        }
        // Kinds are joined in parse order, giving for example "RC script marker: <id>, supported
        // scripts=2 [mazeGen:<mazeId>, command:3], spawnTriggerable=true,
        // redstoneTriggerable=false".
        String kinds = scripts.stream()
                .map(InspectorItem::scriptKind)
                .collect(Collectors.joining(", "));
        return "RC script marker: " + script.legacyBlockEntityId()
                + ", supported scripts=" + scripts.size()
                + " [" + kinds + "]"
                + ", spawnTriggerable=" + script.spawnTriggerable()
                + ", redstoneTriggerable=" + script.redstoneTriggerable();
    }

    /**
     * Tests the four known script types in turn and falls back to "unknown"; a structure script
     * with a blank list id reports its direct name count instead, so two names give "strucGen:2
     * direct", while a command script reports its entry count.
     */
    private static String scriptKind(LegacyWorldScriptParser.Script script) {
        if (script instanceof LegacyWorldScriptParser.MazeScript maze) {
            return "mazeGen:" + maze.mazeId();
        }
        if (script instanceof LegacyWorldScriptParser.StructureScript structure) {
            return "strucGen:" + (structure.structureListId().isBlank() ? structure.structureNames().size() + " direct" : structure.structureListId());
        }
        if (script instanceof LegacyWorldScriptParser.CommandScript commands) {
            return "command:" + commands.entries().size();
        }
        if (script instanceof LegacyWorldScriptParser.HolderScript) {
            return "holder";
        }
        return "unknown";
    }
}
