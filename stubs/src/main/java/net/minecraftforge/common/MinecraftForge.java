// Stand-in for the host, written from this project's callers.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge
{
    /** The game bus: commands, ticks, chunk loads, players, saplings, server stop. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
