// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The hooks a level calls on a block, with the plain behaviour of a full solid block. Blocks
 * override the ones they react to.
 */
public abstract class BlockBehaviour
{
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties)
    {
        this.f_60439_ = properties;
    }

    /**
     * Called by the level when a neighbouring block changed (block updates, flag 1).
     */
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston)
    {
    }

    /**
     * Called by the level when a tick scheduled for this block comes due.
     */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
    {
    }

    public RenderShape m_7514_(BlockState state)
    {
        return RenderShape.MODEL;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        return Shapes.m_83144_();
    }

    /**
     * The state this block takes after the neighbour on the given side became neighborState.
     */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos)
    {
        return state;
    }

    /**
     * Redstone power this block gives towards the given side, 0 to 15.
     */
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction)
    {
        return 0;
    }

    public static class Properties
    {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean fullShape = true;
        boolean air;
        boolean replaceable;
        boolean liquid;
        final Set<String> tags = new HashSet<>();

        public static Properties m_284310_()
        {
            return new Properties();
        }

        /**
         * Copies the physical properties of the given block; its tags stay with it.
         */
        public static Properties m_60926_(BlockBehaviour block)
        {
            Properties from = block.f_60439_;
            Properties copy = new Properties();
            copy.hasCollision = from.hasCollision;
            copy.canOcclude = from.canOcclude;
            copy.fullShape = from.fullShape;
            copy.air = from.air;
            copy.replaceable = from.replaceable;
            copy.liquid = from.liquid;
            return copy;
        }

        public Properties m_60910_()
        {
            hasCollision = false;
            canOcclude = false;
            fullShape = false;
            return this;
        }

        public Properties m_60955_()
        {
            canOcclude = false;
            return this;
        }

        /**
         * Nothing breaks blocks in the stand-in, so strength and tool needs are not kept.
         */
        public Properties m_60913_(float destroyTime, float explosionResistance)
        {
            return this;
        }

        public Properties m_60999_()
        {
            return this;
        }

        // The following are the stand-in's own, used by Blocks to describe vanilla blocks.

        /**
         * The block does not fill its whole space, so none of its faces is sturdy.
         */
        public Properties partial()
        {
            fullShape = false;
            return this;
        }

        /**
         * Other blocks may take this one's place; such blocks also carry the
         * "minecraft:replaceable" tag, as in vanilla.
         */
        public Properties replaceable()
        {
            replaceable = true;
            return tags("minecraft:replaceable");
        }

        public Properties air()
        {
            air = true;
            return m_60910_().replaceable();
        }

        public Properties liquid()
        {
            liquid = true;
            return m_60910_().replaceable();
        }

        /**
         * Block tags by id, for example "minecraft:leaves".
         */
        public Properties tags(String... ids)
        {
            tags.addAll(List.of(ids));
            return this;
        }
    }
}
