// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/**
 * The values a loot table may read (origin, ...).
 */
public class LootParams
{
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(Map<LootContextParam<?>, Object> params)
    {
        this.params = params;
    }

    public static class Builder
    {
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level)
        {
        }

        public <T> Builder m_287286_(LootContextParam<T> param, T value)
        {
            params.put(param, value);
            return this;
        }

        /**
         * The set is ignored; the game's builder throws IllegalArgumentException for missing
         * required or disallowed parameters.
         */
        public LootParams m_287235_(LootContextParamSet paramSet)
        {
            return new LootParams(Map.copyOf(params));
        }
    }
}
