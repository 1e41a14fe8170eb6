// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A spawner's entity, saved as vanilla does under SpawnData.entity.id. It spawns nothing.
 */
public class SpawnerBlockEntity extends BlockEntity
{
    private String entityId;

    public SpawnerBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.f_58925_, pos, state);
    }

    public void m_252803_(EntityType<?> type, RandomSource random)
    {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        entityId = id == null ? null : id.toString();
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        CompoundTag entity = tag.m_128469_("SpawnData").m_128469_("entity");
        entityId = entity.m_128425_("id", 8) ? entity.m_128461_("id") : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        // Only SpawnData.entity.id is written; Minecraft also saves the spawner's delays, counts,
        // ranges and SpawnPotentials, which loading here drops.
        super.m_183515_(tag);
        CompoundTag entity = new CompoundTag();
        if (entityId != null)
            entity.m_128359_("id", entityId);
        CompoundTag spawnData = new CompoundTag();
        spawnData.m_128365_("entity", entity);
        tag.m_128365_("SpawnData", spawnData);
    }
}
