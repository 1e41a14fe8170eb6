// Stand-in for the host, written from this project's callers.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList
{
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    // getPlayers
    public List<ServerPlayer> m_11314_()
    {
        return players;
    }

    // placeNewPlayer: the player joins the list and his level
    public void m_11261_(ServerPlayer player)
    {
        players.add(player);
        player.m_284548_().m_8834_(player);
    }

    // remove: the player leaves the list and his level
    public void m_11286_(ServerPlayer player)
    {
        players.remove(player);
        player.m_146870_();
    }

    // op
    public void m_5749_(GameProfile profile)
    {
        ops.add(profile.getId());
    }

    // isOp
    public boolean m_11303_(GameProfile profile)
    {
        return ops.contains(profile.getId());
    }
}
