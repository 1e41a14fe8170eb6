/*
 * Removes a position's entry from a level and from the chunk that contains it, by three routes.
 * discardPending clears it through the chunk itself, through a ProtoChunk's own collection when
 * the chunk is one, and through a field named pendingBlockEntities reached by reflection. That
 * field is looked up once, when the class loads.
 */
package elvinor.reccomplex.legacy;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

final class LegacyBlockEntityCleaner
{
    private static final Field PENDING_BLOCK_ENTITIES_FIELD = findPendingBlockEntitiesField();

    private LegacyBlockEntityCleaner()
    {
    }

    static void discard(ServerLevel level, BlockPos pos)
    {
        level.m_46747_(pos);
        discardPending(level.m_46745_(pos), pos);
    }

    static void discard(WorldGenLevel level, BlockPos pos)
    {
        discardPending(level.m_46865_(pos), pos);
    }

    static void discardPending(ChunkAccess chunk, BlockPos pos)
    {
        chunk.m_8114_(pos);

        if (chunk instanceof ProtoChunk protoChunk)
            protoChunk.m_63294_().remove(pos);

        // Runs for every chunk type, ProtoChunk included, after the two direct removals.
        removePendingViaReflection(chunk, pos);
    }

    private static void removePendingViaReflection(ChunkAccess chunk, BlockPos pos)
    {
        // A null field means the lookup failed at class load, and the reflective step is then
        // skipped on every call.
        if (PENDING_BLOCK_ENTITIES_FIELD == null)
            return;

        try
        {
            Object value = PENDING_BLOCK_ENTITIES_FIELD.get(chunk);
            if (value instanceof Map<?, ?> rawMap)
                rawMap.remove(pos);
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
            // Best effort only; the field may be missing or inaccessible
        }
    }

    private static Field findPendingBlockEntitiesField()
    {
        try
        {
            Field field = ChunkAccess.class.getDeclaredField("pendingBlockEntities");
            field.setAccessible(true);
            return field;
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
            return null;
        }
    }
}
