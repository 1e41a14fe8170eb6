// Stand-in for the host, written from this project's callers.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The one client, in the same process as the server. */
public class Minecraft
{
    private static final Minecraft INSTANCE = new Minecraft();

    /** The open screen, or null. */
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    /**
     * Launcher hook: in single player this client's connection leads to this player on the
     * server; the network delivers to him and sends as him.
     */
    public ServerPlayer serverPlayer;
    /** The client's player; in single player the same as the server's. */
    public Player f_91074_;

    public static Minecraft m_91087_()
    {
        return INSTANCE;
    }

    /** Opens a screen (null closes it), laid out at a fixed size: a 1920 x 1080 window at GUI scale 3. */
    public void m_91152_(Screen screen)
    {
        f_91080_ = screen;
        if (screen != null)
        {
            screen.m_6575_(this, 640, 360);
        }
    }
}
