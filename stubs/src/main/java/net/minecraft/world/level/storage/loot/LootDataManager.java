// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.storage.loot;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * The loot data that datapacks define. The stand-in loads no datapack loot tables, so it knows none.
 */
public class LootDataManager
{
    public Collection<ResourceLocation> m_278706_(LootDataType<?> type)
    {
        return Set.of();
    }

    @Nullable
    public <T> T m_278667_(LootDataId<T> id)
    {
        return null;
    }
}
