// Stand-in for the host, written from this project's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags
{
    public static final TagKey<Biome> f_207602_ = create("is_deep_ocean");
    public static final TagKey<Biome> f_207603_ = create("is_ocean");
    public static final TagKey<Biome> f_207604_ = create("is_beach");
    public static final TagKey<Biome> f_207605_ = create("is_river");
    public static final TagKey<Biome> f_207606_ = create("is_mountain");
    public static final TagKey<Biome> f_207607_ = create("is_badlands");
    public static final TagKey<Biome> f_207608_ = create("is_hill");
    public static final TagKey<Biome> f_207609_ = create("is_taiga");
    public static final TagKey<Biome> f_207610_ = create("is_jungle");
    public static final TagKey<Biome> f_207611_ = create("is_forest");
    public static final TagKey<Biome> f_215816_ = create("is_savanna");
    public static final TagKey<Biome> f_207590_ = create("has_structure/village_desert");
    public static final TagKey<Biome> f_207591_ = create("has_structure/village_plains");
    public static final TagKey<Biome> f_207592_ = create("has_structure/village_savanna");
    public static final TagKey<Biome> f_207593_ = create("has_structure/village_snowy");
    public static final TagKey<Biome> f_207594_ = create("has_structure/village_taiga");

    private static TagKey<Biome> create(String name)
    {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(name));
    }
}
