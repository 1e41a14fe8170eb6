// Stand-in for the host, written from this project's callers.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.loot.LootDataManager;

/**
 * The game server: one level per dimension in the world folder, the players, the command
 * dispatcher. The launcher drives it: it ticks it and saves it; the Forge events are the launcher's.
 */
public class MinecraftServer
{
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final LootDataManager lootData = new LootDataManager();
    private int tickCount;

    /**
     * The levels are made in the map's order, each keeping its chunks and saved data in its folder
     * of the world (the overworld in the world folder, the nether in DIM-1, the end in DIM1).
     */
    public MinecraftServer(Path worldFolder, long seed, Map<ResourceKey<Level>, ChunkGenerator> dimensions)
    {
        dimensions.forEach((dimension, generator) -> {
            Path folder = dimension.equals(Level.f_46429_) ? worldFolder.resolve("DIM-1")
                    : dimension.equals(Level.f_46430_) ? worldFolder.resolve("DIM1") : worldFolder;
            levels.put(dimension, new ServerLevel(this, dimension, seed, generator, folder));
        });
    }

    // getAllLevels
    public Iterable<ServerLevel> m_129785_()
    {
        return levels.values();
    }

    // getLevel
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension)
    {
        return levels.get(dimension);
    }

    // getTickCount
    public int m_129921_()
    {
        return tickCount;
    }

    // getCommands
    public Commands m_129892_()
    {
        return commands;
    }

    // isCommandBlockEnabled: on, as in single player
    public boolean m_6993_()
    {
        return true;
    }

    // getPlayerList
    public PlayerList m_6846_()
    {
        return playerList;
    }

    // getLootData
    public LootDataManager m_278653_()
    {
        return lootData;
    }

    // tickServer: one tick of every level
    public void m_5705_()
    {
        tickCount++;
        levels.values().forEach(ServerLevel::m_8793_);
    }

    // saveAllChunks: writes every level's chunks and saved data
    public void m_129885_()
    {
        levels.values().forEach(level -> level.m_7726_().m_8419_(true));
        levels.values().forEach(level -> level.m_8895_().m_78151_());
    }
}
