// Stand-in for the host, written from this project's callers.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs
{
    /**
     * The "tools_and_utilities" tab.
     */
    public static final ResourceKey<CreativeModeTab> f_256869_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("creative_mode_tab")), new ResourceLocation("tools_and_utilities"));
}
