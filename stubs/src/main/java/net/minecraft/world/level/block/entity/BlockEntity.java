// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Data kept with one block. A level creates it through the block's EntityBlock.m_142194_, saves
 * it with m_187480_ and loads a saved one with m_155241_.
 */
public class BlockEntity
{
    private final BlockEntityType<?> type;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /**
     * Creates the block entity a full save describes (its "id"), loaded from that save; null when
     * the id is not a registered type.
     */
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag)
    {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        BlockEntityType<?> type = id == null ? null : ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(id);
        if (type == null)
            return null;
        BlockEntity blockEntity = type.m_155264_(pos, state);
        blockEntity.m_142466_(tag);
        return blockEntity;
    }

    public BlockEntityType<?> m_58903_()
    {
        return type;
    }

    public BlockPos m_58899_()
    {
        return f_58858_;
    }

    public BlockState m_58900_()
    {
        return blockState;
    }

    /**
     * The level keeps the state up to date when the block changes to another state of itself.
     */
    public void m_155250_(BlockState state)
    {
        this.blockState = state;
    }

    public void m_142339_(Level level)
    {
        this.f_58857_ = level;
    }

    public void m_142466_(CompoundTag tag)
    {
    }

    protected void m_183515_(CompoundTag tag)
    {
    }

    /**
     * The data with the type "id" and the position as x, y, z.
     */
    public final CompoundTag m_187480_()
    {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        if (id != null)
            tag.m_128359_("id", id.toString());
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /**
     * Marks the data as changed. The stand-in's levels save every block entity they hold, so
     * there is nothing to mark.
     */
    public void m_6596_()
    {
    }

    /**
     * Called when the level drops this block entity; nothing else holds it, so nothing is left to
     * release.
     */
    public void m_7651_()
    {
    }
}
