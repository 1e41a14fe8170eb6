/*
 * Holds one browser command as an immutable value: its action, its tab, a target id, extra text,
 * placement options and a list position, and it can be written to and rebuilt from a
 * FriendlyByteBuf. The compact constructor replaces null or out-of-range inputs with defaults. So
 * every instance, whether built locally or by decode, holds non-null trimmed strings, a rotate of
 * 0 to 3 and a page of at least 1. encode and decode must handle the eleven components in the same
 * order, since the buffer carries no field names.
 */
package elvinor.reccomplex.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * origin is never null after construction, whatever explicitOrigin holds, so code reading it must
 * look at the flag rather than test origin for null.
 */
public record BrowserActionMessage(BrowserActionMessage.Action action, BrowserRequestMessage.Tab tab, String id, String extra, int rotate, boolean mirror, boolean raw,
                                   boolean explicitOrigin, BlockPos origin, String filter, int page)
{
    /**
     * Both sides must share this same constant list, since decode resolves each received value
     * against this enum.
     */
    public enum Action
    {
        REFRESH,
        STRUCTURE_PREVIEW,
        STRUCTURE_CHECK,
        STRUCTURE_AUDIT,
        RANDOM_STRUCTURE,
        SCHEMATIC_PREVIEW,
        SCHEMATIC_CONVERT,
        CONFIRM,
        CANCEL,
        UNDO,
        STRUCTURE_GEN_VALIDATE,
        STRUCTURE_GEN_CLEAR,
        STRUCTURE_GEN_PRESET_SURFACE,
        STRUCTURE_GEN_PRESET_UNDERGROUND,
        STRUCTURE_GEN_PRESET_NETHER_SURFACE,
        STRUCTURE_GEN_PRESET_SAPLING,
        STRUCTURE_GEN_PRESET_DECORATION,
        STRUCTURE_GEN_SHIFT,
        STRUCTURE_NATURAL_CATEGORY,
        STRUCTURE_NATURAL_WEIGHT,
        STRUCTURE_NATURAL_BASELINE,
        STRUCTURE_NATURAL_DIMENSION,
        STRUCTURE_SAPLING_WEIGHT,
        STRUCTURE_DECORATION_WEIGHT,
        STRUCTURE_EXPR_SHOW,
        STRUCTURE_DEPENDENCY_EXPRESSION,
        STRUCTURE_NATURAL_BIOME_CLEAR,
        STRUCTURE_NATURAL_BIOME_ALLOW,
        STRUCTURE_NATURAL_BIOME_DENY,
        STRUCTURE_NATURAL_BIOME_WEIGHT,
        STRUCTURE_NATURAL_DIMENSION_CLEAR,
        STRUCTURE_NATURAL_DIMENSION_ADD,
        STRUCTURE_DECORATION_BIOME_CLEAR,
        STRUCTURE_DECORATION_BIOME_ALLOW,
        STRUCTURE_DECORATION_BIOME_DENY,
        STRUCTURE_DECORATION_BIOME_WEIGHT,
        STRUCTURE_DECORATION_DIMENSION,
        STRUCTURE_DECORATION_DIMENSION_CLEAR,
        STRUCTURE_DECORATION_DIMENSION_ADD,
        STRUCTURE_VILLAGE_BIOME_EXPRESSION,
        STRUCTURE_GEN_PRESET_VILLAGE,
        STRUCTURE_VILLAGE_FRONT,
        STRUCTURE_VILLAGE_SHIFT,
        STRUCTURE_VILLAGE_WEIGHT,
        STRUCTURE_VILLAGE_CAP,
        STRUCTURE_VILLAGE_BIOME,
        STRUCTURE_TRANSFORM_SHOW,
        STRUCTURE_TRANSFORM_PRESET_BLEND,
        STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR,
        STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR,
        STRUCTURE_TRANSFORM_PRESET_RUINS,
        STRUCTURE_TRANSFORM_CLEAR,
        STRUCTURE_FLAG_ROTATABLE,
        STRUCTURE_FLAG_MIRRORABLE,
        STRUCTURE_FLAG_BLOCKING,
        STRUCTURE_COPY_TO_CONFIG,
        STRUCTURE_METADATA_AUTHORS,
        STRUCTURE_METADATA_COMMENT,
        STRUCTURE_METADATA_WEBLINK,
        AUTHOR_COPY,
        AUTHOR_PASTE_PREVIEW,
        AUTHOR_EXPORT_RCST,
        AUTHOR_EXPORT_SCHEM,
        AUTHOR_SELECTION_CLEAR,
        AUTHOR_SELECTION_EXPAND,
        AUTHOR_SELECTION_SHRINK,
        AUTHOR_SELECTION_MOVE,
        AUTHOR_SELECTION_SET_POS1,
        AUTHOR_SELECTION_SET_POS2,
        AUTHOR_SELECTION_HERE_POS1,
        AUTHOR_SELECTION_HERE_POS2,
        AUTHOR_SELECTION_LOOK_POS1,
        AUTHOR_SELECTION_LOOK_POS2,
        AUTHOR_SELECTION_RESIZE,
        AUTHOR_MARK_NEGATIVE_SPACE,
        AUTHOR_MARK_NATURAL_AIR,
        AUTHOR_MARK_NATURAL_FLOOR,
        AUTHOR_MARK_SMART,
        AUTHOR_SCRIPT_TARGET_SET,
        AUTHOR_SCRIPT_TARGET_HERE,
        AUTHOR_SCRIPT_TARGET_LOOK,
        AUTHOR_SCRIPT_SHOW,
        AUTHOR_SCRIPT_COMMAND_SET,
        AUTHOR_SCRIPT_COMMAND_ADD,
        AUTHOR_SCRIPT_COMMAND_CLEAR,
        AUTHOR_SCRIPT_STRUCTURE_SET,
        AUTHOR_SCRIPT_STRUCTURE_SHIFT,
        AUTHOR_SCRIPT_STRUCTURE_FRONT,
        AUTHOR_SCRIPT_STRUCTURE_TRANSFORM,
        AUTHOR_SCRIPT_TRIGGER_SPAWN,
        AUTHOR_SCRIPT_TRIGGER_REDSTONE,
        AUTHOR_SCRIPT_CLEAR_MARKER
    }

    /**
     * This runs for every construction, including the one inside decode, so values read from the
     * network are normalized again before use.
     */
    public BrowserActionMessage
    {
        // A null action falls back to REFRESH and a null tab falls back to STRUCTURES, so callers
        // never see a null enum.
        action = action == null ? Action.REFRESH : action;
        tab = tab == null ? BrowserRequestMessage.Tab.STRUCTURES : tab;
        id = clean(id);
        extra = clean(extra);
        // floorMod keeps the result in 0 to 3 even for negative input: -1 gives 3 and 6 gives 2,
        // where the % operator would give -1 for the first.
        rotate = Math.floorMod(rotate, 4);
        // A missing origin is replaced by BlockPos.f_121853_, so encode never has to write a null
        // position.
        origin = origin == null ? BlockPos.f_121853_ : origin;
        filter = clean(filter);
        // A page of 0 or -2 becomes 1, so later page arithmetic can assume a positive page.
        page = Math.max(1, page);
    }

    static void encode(BrowserActionMessage message, FriendlyByteBuf buffer)
    {
        // The write order here is the wire layout, and decode below must read in exactly this
        // order; swapping any two lines breaks the other side.
        buffer.m_130068_(message.action());
        buffer.m_130068_(message.tab());
        buffer.m_130070_(message.id());
        buffer.m_130070_(message.extra());
        buffer.m_130130_(message.rotate());
        buffer.writeBoolean(message.mirror());
        buffer.writeBoolean(message.raw());
        buffer.writeBoolean(message.explicitOrigin());
        // origin is written even when explicitOrigin is false, which keeps the layout fixed for
        // decode.
        buffer.m_130064_(message.origin());
        buffer.m_130070_(message.filter());
        buffer.m_130130_(message.page());
    }

    static BrowserActionMessage decode(FriendlyByteBuf buffer)
    {
        // The arguments are read in the order encode wrote them, and the result goes through the
        // compact constructor again.
        return new BrowserActionMessage(
                buffer.m_130066_(Action.class),
                buffer.m_130066_(BrowserRequestMessage.Tab.class),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130135_(),
                buffer.m_130277_(),
                buffer.m_130242_()
        );
    }

    /**
     * Turns null into "" and trims the outer whitespace, so "  abc " becomes "abc" and a blank
     * string becomes "".
     */
    private static String clean(String value)
    {
        return value == null ? "" : value.trim();
    }
}
