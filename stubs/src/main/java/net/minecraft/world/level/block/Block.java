// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour
{
    // Numeric state ids, handed out in order of first use; 0 is air.
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS_BY_STATE = new HashMap<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties)
    {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /**
     * Adds this block's properties; called once, from the constructor.
     */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
    }

    protected final void m_49959_(BlockState state)
    {
        this.defaultState = state;
    }

    public final BlockState m_49966_()
    {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> m_49965_()
    {
        return f_49792_;
    }

    public Item m_5456_()
    {
        return Item.f_41373_.getOrDefault(this, Items.f_41852_);
    }

    /**
     * A box given in sixteenths of a block.
     */
    public static VoxelShape m_49796_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
    {
        return Shapes.m_83048_(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /**
     * Minecraft fixes state ids in registration order once blocks are registered; this stub
     * numbers each state on its first call, so an id depends on call order and can differ between
     * runs.
     */
    public static synchronized int m_49956_(BlockState state)
    {
        if (STATES_BY_ID.isEmpty())
            newId(Blocks.f_50016_.m_49966_());
        Integer id = IDS_BY_STATE.get(state);
        return id != null ? id : newId(state);
    }

    private static int newId(BlockState state)
    {
        STATES_BY_ID.add(state);
        IDS_BY_STATE.put(state, STATES_BY_ID.size() - 1);
        return STATES_BY_ID.size() - 1;
    }

    public static synchronized BlockState m_49803_(int id)
    {
        return id > 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public String toString()
    {
        return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}";
    }
}
