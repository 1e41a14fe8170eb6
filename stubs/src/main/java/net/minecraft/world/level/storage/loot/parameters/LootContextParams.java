// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.phys.Vec3;

public class LootContextParams
{
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>("origin");
}
