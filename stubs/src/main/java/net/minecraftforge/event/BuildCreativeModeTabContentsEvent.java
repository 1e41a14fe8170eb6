// Stand-in for the host, written from this project's callers.
package net.minecraftforge.event;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus once per creative tab; the listeners add the tab's items. */
public class BuildCreativeModeTabContentsEvent extends Event
{
    private final ResourceKey<CreativeModeTab> tabKey;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey)
    {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey()
    {
        return tabKey;
    }

    // No creative screen shows the tab here; the item is still fetched, which fails if it was never registered.
    public void accept(Supplier<? extends Item> item)
    {
        item.get();
    }
}
