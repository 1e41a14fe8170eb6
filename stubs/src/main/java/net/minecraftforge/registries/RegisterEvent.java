// Stand-in for the host, written from this project's callers.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/** Posted on the mod bus once per registry; DeferredRegister adds its entries to that registry. */
public class RegisterEvent extends Event
{
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry)
    {
        this.registry = registry;
    }

    public IForgeRegistry<?> getForgeRegistry()
    {
        return registry;
    }

    /** Launcher hook: fires registration on the mod bus, blocks before items as Forge does. */
    public static void fire(IEventBus modBus)
    {
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCK_ENTITY_TYPES));
        modBus.post(new RegisterEvent(ForgeRegistries.ENTITY_TYPES));
        modBus.post(new RegisterEvent(ForgeRegistries.FEATURES));
        modBus.post(new RegisterEvent(ForgeRegistries.ATTRIBUTES));
    }
}
