// Stand-in for the host, written from this project's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags
{
    public static final TagKey<Block> f_13089_ = create("wool");
    public static final TagKey<Block> f_13090_ = create("planks");
    public static final TagKey<Block> f_13104_ = create("saplings");
    public static final TagKey<Block> f_13106_ = create("logs");
    public static final TagKey<Block> f_13035_ = create("leaves");
    public static final TagKey<Block> f_13041_ = create("flowers");
    public static final TagKey<Block> f_13073_ = create("crops");
    public static final TagKey<Block> f_278411_ = create("replaceable");
    public static final TagKey<Block> f_144274_ = create("dirt");

    private static TagKey<Block> create(String name)
    {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
    }
}
